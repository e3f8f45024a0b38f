/*
 * Backs each shadowed ReadableNativeArray with a plain JavaOnlyArray, so reads work on the JVM
 * without React Native's native memory. Every getter forwards to the array field.
 * ShadowWritableNativeArray's push methods fill that same field. getArray and getMap are the only
 * methods that convert: a nested Java-only value is copied into a new native one, because their
 * declared return types are the native classes.
 */
package com.renratro.host;

import com.facebook.react.bridge.Dynamic;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableNativeArray;
import com.facebook.react.bridge.ReadableNativeMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import java.util.ArrayList;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** A native array held in a JavaOnlyArray. */
@Implements(ReadableNativeArray.class)
public class ShadowReadableNativeArray {
  /**
   * Package-private so the writable subclass shadow pushes into the same storage these getters
   * read; each shadowed instance starts with its own empty array.
   */
  final JavaOnlyArray array = new JavaOnlyArray();

  @Implementation protected int size() { return array.size(); }
  @Implementation protected boolean isNull(int index) { return array.isNull(index); }
  @Implementation protected boolean getBoolean(int index) { return array.getBoolean(index); }
  @Implementation protected double getDouble(int index) { return array.getDouble(index); }
  @Implementation protected int getInt(int index) { return array.getInt(index); }
  @Implementation protected String getString(int index) { return array.getString(index); }
  @Implementation protected ReadableType getType(int index) { return array.getType(index); }
  @Implementation protected Dynamic getDynamic(int index) { return array.getDynamic(index); }
  @Implementation protected ArrayList<Object> toArrayList() { return array.toArrayList(); }
  @Implementation public int hashCode() { return array.hashCode(); }
  @Implementation public boolean equals(Object other) {
    // Compares element lists against any ReadableArray, native or Java-only, so this array equals
    // a JavaOnlyArray holding the same items.
    return other instanceof ReadableArray && array.toArrayList().equals(((ReadableArray) other).toArrayList());
  }
  @Implementation public String toString() { return array.toString(); }

  @Implementation
  protected ReadableNativeArray getArray(int index) {
    ReadableArray value = array.getArray(index);
    // A null entry, or one that is already native, passes through unchanged; casting a
    // JavaOnlyArray would fail, so it is copied below.
    if (value == null || value instanceof ReadableNativeArray) return (ReadableNativeArray) value;
    WritableNativeArray copy = new WritableNativeArray();
    // Each item is pushed as its String.valueOf text, so an inner boolean true comes back as the
    // string "true" and the copy holds only strings.
    for (Object item : value.toArrayList()) copy.pushString(String.valueOf(item));
    return copy;
  }

  @Implementation
  protected ReadableNativeMap getMap(int index) {
    ReadableMap value = array.getMap(index);
    if (value == null || value instanceof ReadableNativeMap) return (ReadableNativeMap) value;
    WritableNativeMap copy = new WritableNativeMap();
    // merge puts the entries into the new native map, whose own shadow stores them in its
    // JavaOnlyMap.
    copy.merge(value);
    return copy;
  }
}
