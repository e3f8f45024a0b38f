/*
 * Drives a ReactHost from script lines, printing each line and then the events, returns and
 * promise outcomes that follow. run dispatches on the first word. The action words act on the
 * activity or the Phone; anything else is a Module.method call made by reflection with JSON
 * arguments. After each step runLoopers advances the main looper, ticks the Phone and answers
 * permission dialogs. For a call it waits until the promise settles or the timeout passes. The
 * promise callbacks and the loop share the settled flag. A resolved filePath is kept and
 * substituted into later lines.
 */
package com.renratro.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSpeechRecognizer;

/**
 * Runs calls as a user types them, against a ReactHost, and prints what comes back:
 * <pre>
 *   BatteryModule.getProperties
 *   AutonomousModule.startTest {"name":"accelerometer"}
 *   view PhantomTouchView {"message":"Hold still","timeout":2}
 *   Camera.takePicture 1
 *   wait 2000
 *   screenshot target/screen.png
 *   key VOLUME_UP
 *   touch 10,10 300,10
 *   sensor light 5
 *   say hello
 * </pre>
 * The text after a call is its JavaScript arguments, comma-separated JSON. They are converted to the @ReactMethod's
 * parameter types as React Native does; a Promise or Callback parameter prints what it is given. The other lines are
 * what the user does with the example's Phone: press and release a key through the activity, put fingers down
 * together on the screen and lift them, set what a sensor reads from then on, say something to a listening recognizer.
 */
public final class ExampleSession {
  private final ReactHost host;
  private final PrintStream out;
  private final long timeoutMillis;
  /**
   * View tags start at 1 and rise by one for each view line; they are never reused.
   */
  private int nextTag = 1;
  /**
   * Reset before each call and set by either promise callback; runLoopers stops early on it.
   */
  private boolean settled;
  /**
   * The last permission request already answered. The shadow keeps returning the same request, so
   * it is remembered and not answered again on every pass.
   */
  private ShadowActivity.PermissionsRequest answered;
  /** The filePath the last call resolved with, which a later line names as $filePath (as JavaScript passes it on). */
  private String filePath = "";

  public ExampleSession(ReactHost host, PrintStream out, long timeoutMillis) {
    this.host = host;
    this.out = out;
    this.timeoutMillis = timeoutMillis;
    // Events tied to a view carry its tag, so they print with a "view <tag>" prefix.
    host.onEvent(event -> out.println("  " + (event.viewTag == null ? "" : "view " + event.viewTag + " ")
        + "event " + event.name + " " + json(event.payload)));
  }

  public void run(List<String> lines) throws Exception {
    for (String line : lines) run(line);
  }

  public void run(String line) throws Exception {
    // $filePath is replaced as plain text before parsing, so it works anywhere in the line, JSON
    // included.
    line = line.trim().replace("$filePath", filePath);
    if (line.isEmpty() || line.startsWith("#")) return;
    out.println("> " + line);
    // Splits the line into the command word and everything after it. A bare call gets an empty
    // rest and so an empty argument array.
    String[] parts = line.split("\\s+", 2);
    String rest = parts.length > 1 ? parts[1] : "";
    switch (parts[0]) {
      case "wait":
        // wait always runs for the full time, as no promise is being awaited.
        runLoopers(Long.parseLong(rest.trim()), false);
        return;
      case "view":
        // The view's name comes first, then optional JSON props, defaulting to none.
        String[] view = rest.split("\\s+", 2);
        int tag = nextTag++;
        host.createView(view[0], tag, toMap(new JSONObject(view.length > 1 ? view[1] : "{}")));
        out.println("  view " + view[0] + " has tag " + tag);
        // One 16 ms frame lets the new view lay out before a single pass of the loopers.
        ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS); // a frame: the view is laid out
        runLoopers(0, false);
        return;
      case "key":
        // Key names are KeyEvent suffixes, for example VOLUME_UP becomes KEYCODE_VOLUME_UP. Down
        // and up are both sent through the activity.
        int code = KeyEvent.keyCodeFromString("KEYCODE_" + rest.trim());
        host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        runLoopers(0, false);
        return;
      case "touch":
        touch(rest.trim().split("\\s+"));
        runLoopers(0, false);
        return;
      case "sensor":
        String[] reading = rest.trim().split("\\s+");
        // The first word names the sensor and the rest are its floats, so "sensor light 5" sets
        // light to [5.0].
        float[] values = new float[reading.length - 1];
        for (int i = 0; i < values.length; i++) values[i] = Float.parseFloat(reading[i + 1]);
        if (!Phone.set(reading[0], values)) out.println("  no sensor " + reading[0] + "; sensors: " + Phone.sensorNames());
        return;
      case "say":
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        // Speech goes only to the newest recognizer, and only if it is not destroyed and was
        // started with a recognizer intent.
        if (recognizer == null || shadowOf(recognizer).isDestroyed() || shadowOf(recognizer).getLastRecognizerIntent() == null) {
          out.println("  no recognizer is listening");
          return;
        }
        Bundle said = new Bundle();
        // The whole rest of the line becomes the single recognized candidate.
        said.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(rest.trim())));
        shadowOf(recognizer).triggerOnResults(said);
        runLoopers(0, false);
        return;
      case "screenshot":
        View root = host.activity.getWindow().getDecorView();
        // The bitmap takes the decor view's current size. Bitmap.createBitmap rejects a zero width
        // or height, so the window must already be laid out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream file = new FileOutputStream(rest.trim())) {
          bitmap.compress(Bitmap.CompressFormat.PNG, 100, file);
        }
        out.println("  saved " + rest.trim());
        return;
      default:
        // The rest is wrapped in brackets, so "Camera.takePicture 1" passes the JSON array [1].
        call(parts[0], new JSONArray("[" + rest + "]"));
    }
  }

  /** Fingers down together at these x,y points of the screen, then lifted. */
  private void touch(String[] points) {
    int count = points.length;
    float[] xy = new float[2 * count];
    for (int i = 0; i < count; i++) {
      // Each point is written "x,y"; xy holds them interleaved as x0, y0, x1, y1 and so on.
      xy[2 * i] = Float.parseFloat(points[i].split(",")[0]);
      xy[2 * i + 1] = Float.parseFloat(points[i].split(",")[1]);
    }
    for (int i = 0; i < 2 * count; i++) {
      // Fingers go down in the order given and lift in reverse. For two points the steps are DOWN
      // with 1 pointer, then POINTER_DOWN with 2, then POINTER_UP with 2, then UP with 1.
      int fingers = i < count ? i + 1 : 2 * count - i;
      // Only the first and last steps are plain DOWN and UP. The others name the changing pointer,
      // the newest one, by shifting fingers - 1 into the pointer index bits.
      int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 2 * count - 1 ? MotionEvent.ACTION_UP
          : (i < count ? MotionEvent.ACTION_POINTER_DOWN : MotionEvent.ACTION_POINTER_UP)
              | ((fingers - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
      // copyOf keeps the first "fingers" points, so each event carries exactly the fingers down at
      // that step.
      host.activity.dispatchTouchEvent(Phone.touchEvent(action, Arrays.copyOf(xy, 2 * fingers)));
    }
  }

  private void call(String target, JSONArray jsArgs) throws Exception {
    // The module name is everything before the last dot and the method is what follows. A target
    // with no dot finds no module.
    int dot = target.lastIndexOf('.');
    NativeModule module = dot < 0 ? null : host.module(target.substring(0, dot));
    if (module == null) {
      out.println("  no module " + (dot < 0 ? target : target.substring(0, dot)) + "; modules: " + host.modules().keySet());
      return;
    }
    Method method = null;
    // Only @ReactMethod methods of that name count. If several share the name, the last one in
    // getMethods order is used.
    for (Method candidate : module.getClass().getMethods()) {
      if (candidate.getName().equals(target.substring(dot + 1)) && candidate.isAnnotationPresent(ReactMethod.class)) {
        method = candidate;
      }
    }
    if (method == null) {
      out.println("  " + module.getName() + " has no @ReactMethod " + target.substring(dot + 1));
      return;
    }
    Class<?>[] types = method.getParameterTypes();
    Object[] args = new Object[types.length];
    boolean promised = false;
    // Cleared before invoking, so a settle from an earlier call is not taken for this one.
    settled = false;
    // next counts only the JSON arguments. Promise and Callback parameters take none, and a
    // missing argument is treated as JSON null.
    int next = 0;
    for (int i = 0; i < types.length; i++) {
      if (types[i] == Promise.class) {
        promised = true;
        args[i] = new PromiseImpl(
            values -> {
              // A map that resolves with a filePath key is remembered, so later lines can pass it
              // on as $filePath.
              if (values.length > 0 && values[0] instanceof ReadableMap && ((ReadableMap) values[0]).hasKey("filePath")) {
                filePath = ((ReadableMap) values[0]).getString("filePath");
              }
              settle("resolved " + json(values.length > 0 ? values[0] : null));
            },
            values -> settle("rejected " + ((ReadableMap) values[0]).getString("code") + ": " + ((ReadableMap) values[0]).getString("message")));
      } else if (types[i] == Callback.class) {
        args[i] = (Callback) values -> out.println("  callback " + json(JavaOnlyArray.of(values)));
      } else {
        args[i] = convert(next < jsArgs.length() ? jsArgs.get(next) : JSONObject.NULL, types[i]);
        next++;
      }
    }
    try {
      // A non-void result is printed too. A module's exception is unwrapped from
      // InvocationTargetException and printed, and the session goes on.
      Object returned = method.invoke(module, args);
      if (method.getReturnType() != void.class) out.println("  returned " + json(returned));
    } catch (InvocationTargetException e) {
      out.println("  threw " + e.getCause());
    }
    // Without a promise, the loopers run the whole timeout so that events can still arrive.
    runLoopers(timeoutMillis, promised);
    if (promised && !settled) out.println("  (promise not settled after " + timeoutMillis + " ms)");
  }

  private void settle(String what) {
    settled = true;
    out.println("  " + what);
  }

  /**
   * Lets the main looper (and the clock) run for this long, or until the promise settles; the phone goes on too
   * (Phone.tick), and the user answers each permission dialog with Allow.
   */
  private void runLoopers(long millis, boolean untilSettled) throws InterruptedException {
    // The deadline is wall-clock time. The do-while always makes at least one pass, which
    // zero-length runs rely on.
    long end = System.currentTimeMillis() + millis;
    do {
      ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
      Phone.tick(host.activity.getWindow().getDecorView());
      allow(shadowOf(host.activity).getLastRequestedPermission());
      // The check follows the tick and the dialog answer, so a settle caused by this pass ends it
      // at once.
      if (untilSettled && settled) break;
      // Sleeping gives real time to work done off the main thread between passes.
      Thread.sleep(10);
    } while (System.currentTimeMillis() < end);
  }

  private void allow(ShadowActivity.PermissionsRequest dialog) {
    // Only a new request is answered; the same request seen again is skipped.
    if (dialog == null || dialog == answered) return;
    answered = dialog;
    // Granting in the application before delivering the result means a module's permission check
    // on the result sees the grant.
    shadowOf(host.activity.getApplication()).grantPermissions(dialog.requestedPermissions);
    int[] granted = new int[dialog.requestedPermissions.length];
    Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
    host.activity.onRequestPermissionsResult(dialog.requestCode, dialog.requestedPermissions, granted);
  }

  private static Object convert(Object value, Class<?> type) throws Exception {
    // A missing or null argument becomes a primitive's default value, or null for any object type.
    if (value == JSONObject.NULL) return type.isPrimitive() ? ReactHost.defaultValue(type) : null;
    if (type == String.class) return String.valueOf(value);
    // JSON numbers are narrowed to the parameter type, so 2.7 passed to an int becomes 2.
    if (type == int.class || type == Integer.class) return ((Number) value).intValue();
    if (type == double.class || type == Double.class) return ((Number) value).doubleValue();
    if (type == float.class || type == Float.class) return ((Number) value).floatValue();
    if (type == long.class || type == Long.class) return ((Number) value).longValue();
    if (type == boolean.class || type == Boolean.class) return value;
    // Nested maps and arrays go through fromJson, so the numbers inside them become doubles
    // whatever the parameter type.
    if (type == ReadableMap.class) return toMap((JSONObject) value);
    if (type == ReadableArray.class) return toArray((JSONArray) value);
    throw new IllegalArgumentException("can't pass " + value + " as " + type.getSimpleName());
  }

  private static JavaOnlyMap toMap(JSONObject json) throws Exception {
    List<Object> keysAndValues = new ArrayList<>();
    // Keys follow the JSONObject's iteration order. JavaOnlyMap.of takes alternating keys and
    // values.
    for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
      String key = keys.next();
      keysAndValues.add(key);
      keysAndValues.add(fromJson(json.get(key)));
    }
    return JavaOnlyMap.of(keysAndValues.toArray());
  }

  private static JavaOnlyArray toArray(JSONArray json) throws Exception {
    List<Object> values = new ArrayList<>();
    for (int i = 0; i < json.length(); i++) values.add(fromJson(json.get(i)));
    return JavaOnlyArray.from(values);
  }

  /** JSON numbers reach native code as doubles, as from JavaScript. */
  private static Object fromJson(Object value) throws Exception {
    if (value instanceof JSONObject) return toMap((JSONObject) value);
    if (value instanceof JSONArray) return toArray((JSONArray) value);
    // Only numbers nested in maps and arrays pass through here. Top-level arguments are converted
    // by parameter type in convert.
    if (value instanceof Number) return ((Number) value).doubleValue();
    return value == JSONObject.NULL ? null : value;
  }

  /** What JavaScript would see, as JSON. */
  static String json(Object value) {
    // String.valueOf on a JSONObject or JSONArray gives compact JSON, and JSONObject.NULL prints
    // as null.
    return String.valueOf(plain(value));
  }

  /** What React Native would hand JavaScript, as org.json values (nested maps and arrays included). */
  private static Object plain(Object value) {
    // React maps and arrays become Java collections first, then are rebuilt recursively as
    // org.json objects and arrays.
    if (value instanceof ReadableMap) value = ((ReadableMap) value).toHashMap();
    if (value instanceof ReadableArray) value = ((ReadableArray) value).toArrayList();
    if (value instanceof Map) {
      JSONObject object = new JSONObject();
      for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
        try {
          object.put(String.valueOf(entry.getKey()), plain(entry.getValue()));
        } catch (org.json.JSONException e) {
          throw new IllegalArgumentException(e);
        }
      }
      return object;
    }
    if (value instanceof List) {
      JSONArray array = new JSONArray();
      for (Object item : (List<?>) value) array.put(plain(item));
      return array;
    }
    // Java null becomes JSONObject.NULL, so it prints and nests as JSON null.
    return value == null ? JSONObject.NULL : value;
  }
}
