/*
 * Shadows ReadableNativeMap so its reads run against a JavaOnlyMap held by the shadow instead of
 * native memory. ShadowWritableNativeMap extends it and fills the same map field, so values put
 * through the writable API are read back here. getMap is the only method that converts: a nested
 * map stored as a Java-only map is copied into a new native map so the declared return type holds.
 */
package com.renratro.host;

import com.facebook.react.bridge.Dynamic;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableNativeMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableNativeMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** A native map held in a JavaOnlyMap. */
@Implements(ReadableNativeMap.class)
public class ShadowReadableNativeMap {
  /**
   * Shared with the writable subclass; each shadowed map instance starts with its own empty
   * JavaOnlyMap.
   */
  final JavaOnlyMap map = new JavaOnlyMap();

  @Implementation protected boolean hasKey(String name) { return map.hasKey(name); }
  @Implementation protected boolean isNull(String name) { return map.isNull(name); }
  @Implementation protected boolean getBoolean(String name) { return map.getBoolean(name); }
  @Implementation protected double getDouble(String name) { return map.getDouble(name); }
  @Implementation protected int getInt(String name) { return map.getInt(name); }
  @Implementation protected String getString(String name) { return map.getString(name); }
  /**
   * Unlike getMap, a nested array comes back exactly as stored, since the declared return type is
   * the ReadableArray interface.
   */
  @Implementation protected ReadableArray getArray(String name) { return map.getArray(name); }
  @Implementation protected ReadableType getType(String name) { return map.getType(name); }
  @Implementation protected Dynamic getDynamic(String name) { return map.getDynamic(name); }
  @Implementation protected Iterator<Map.Entry<String, Object>> getEntryIterator() { return map.getEntryIterator(); }
  @Implementation protected ReadableMapKeySetIterator keySetIterator() { return map.keySetIterator(); }
  @Implementation protected HashMap<String, Object> toHashMap() { return map.toHashMap(); }
  @Implementation public int hashCode() { return map.hashCode(); }
  @Implementation public boolean equals(Object other) {
    // Compares contents through toHashMap with any ReadableMap, so a native map and a JavaOnlyMap
    // holding the same entries are equal.
    return other instanceof ReadableMap && map.toHashMap().equals(((ReadableMap) other).toHashMap());
  }
  @Implementation public String toString() { return map.toString(); }

  @Implementation
  protected ReadableNativeMap getMap(String name) {
    ReadableMap value = map.getMap(name);
    // Null or already-native values pass straight through; casting a JavaOnlyMap would fail, so it
    // is merged into a new native map instead.
    if (value == null || value instanceof ReadableNativeMap) return (ReadableNativeMap) value;
    WritableNativeMap copy = new WritableNativeMap();
    copy.merge(value);
    return copy;
  }
}
