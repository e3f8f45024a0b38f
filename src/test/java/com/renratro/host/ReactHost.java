/*
 * Builds a ReactApplicationContext on a dynamic-proxy CatalystInstance. JS module lookups return
 * proxies that turn emit and receiveEvent calls into Event records, native module lookups search
 * the modules map, and every queue the configuration hands out is one main-looper queue. The
 * constructor pauses Robolectric's choreographer, starts a HostActivity, resumes the context on
 * it, and stores a NativeViewHierarchyManager over the viewManagers map before creating
 * UIManagerModule. Packages then arrive through add. Events go both to the events list, in order,
 * and to the single onEvent listener.
 */
package com.renratro.host;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.queue.MessageQueueThread;
import com.facebook.react.bridge.queue.ReactQueueConfiguration;
import com.facebook.react.modules.core.ReactChoreographer;
import com.facebook.react.uimanager.NativeViewHierarchyManager;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.uimanager.ViewManagerRegistry;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.function.Consumer;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * Plays React Native's host on the JVM: a ReactApplicationContext whose bridge stand-in (a CatalystInstance) records
 * each event the modules emit, finds the modules the packages created, and runs the JS/native/UI queues on the main
 * looper; a HostActivity is the current activity, and UIManagerModule's UI blocks reach the views created here.
 */
public final class ReactHost {
  /** An event sent to JavaScript: RCTDeviceEventEmitter.emit(name, payload) or RCTEventEmitter.receiveEvent. */
  public static final class Event {
    public final String name;
    public final Object payload;
    /**
     * Null for RCTDeviceEventEmitter emits; for receiveEvent it is the target view's tag.
     */
    public final Integer viewTag;

    Event(String name, Object payload, Integer viewTag) {
      this.name = name;
      this.payload = payload;
      this.viewTag = viewTag;
    }

    @Override
    public String toString() {
      // For example, "event HardwareButtonChanged {...}", or "view 5 event multiTouchScreenDone
      // {...}" when a tag is present; both still contain "event name payload".
      return (viewTag == null ? "" : "view " + viewTag + " ") + "event " + name + " " + payload;
    }
  }

  public final ReactApplicationContext context;
  public final HostActivity activity;
  /**
   * Copy-on-write, so emitted can iterate while modules add events from other threads without a
   * ConcurrentModificationException.
   */
  public final List<Event> events = new CopyOnWriteArrayList<>();
  /**
   * Insertion order: UIManagerModule comes first, then modules in add order. A later module with
   * the same name replaces the earlier one.
   */
  private final Map<String, NativeModule> modules = new LinkedHashMap<>();
  private final Map<String, ViewManager> viewManagers = new LinkedHashMap<>();
  private Consumer<Event> onEvent = event -> {};
  private final NativeViewHierarchyManager hierarchy;

  public ReactHost() {
    this(RuntimeEnvironment.getApplication());
  }

  public ReactHost(Context application) {
    context = new ReactApplicationContext(application);
    // Any CatalystInstance method the switch does not name returns false, zero or null, according
    // to its return type.
    context.initializeWithInstance(proxy(CatalystInstance.class, (p, method, args) -> {
      switch (method.getName()) {
        case "getJSModule":
          return proxy((Class<?>) args[0], (jp, jsMethod, jsArgs) -> {
            if (jsMethod.getName().equals("emit")) {
              // An emit with only a name records a null payload.
              record(new Event((String) jsArgs[0], jsArgs.length > 1 ? jsArgs[1] : null, null));
            } else if (jsMethod.getName().equals("receiveEvent")) {
              // receiveEvent's arguments are the target tag, the event name and the params.
              record(new Event((String) jsArgs[1], jsArgs[2], (Integer) jsArgs[0]));
            }
            return null;
          });
        case "getNativeModule":
          return findModule(args[0]);
        case "hasNativeModule":
          return findModule(args[0]) != null;
        case "getNativeModules":
          return new ArrayList<>(modules.values());
        case "getReactQueueConfiguration":
          MessageQueueThread queue = mainLooperQueue();
          // JS, native and UI work all land on the same main-looper queue; destroy does nothing.
          return proxy(ReactQueueConfiguration.class, (qp, qm, qa) -> qm.getName().equals("destroy") ? null : queue);
        default:
          return defaultValue(method.getReturnType());
      }
    }));
    // React's UI queue re-posts its frame callback each frame: frames come only as the looper's clock passes 16 ms
    ShadowChoreographer.setPaused(true);
    ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
    ReactChoreographer.initialize();
    // setup() brings the activity to resumed, and onHostResume then makes it the context's current
    // activity.
    activity = Robolectric.buildActivity(HostActivity.class).setup().get();
    context.onHostResume(activity);
    hierarchy = new NativeViewHierarchyManager(new ViewManagerRegistry(viewManagers));
    // A static field, so the most recently constructed ReactHost supplies the hierarchy for every
    // UIManagerModule.
    ShadowUIManagerModule.hierarchy = hierarchy;
    UIManagerModule uiManager = new UIManagerModule(context, new ArrayList<>(), 0);
    modules.put(uiManager.getName(), uiManager);
  }

  /** Registers what a package creates, as the host's package list does. */
  public ReactHost add(ReactPackage reactPackage) {
    // A module whose name is already registered replaces the earlier entry.
    for (NativeModule module : reactPackage.createNativeModules(context)) {
      modules.put(module.getName(), module);
    }
    for (ViewManager manager : reactPackage.createViewManagers(context)) {
      viewManagers.put(manager.getName(), manager);
    }
    return this;
  }

  @SuppressWarnings("unchecked")
  public <T extends NativeModule> T module(String name) {
    // An unknown name returns null. A wrong T surfaces as a ClassCastException where the caller
    // assigns the result.
    return (T) modules.get(name);
  }

  public Map<String, NativeModule> modules() {
    return modules;
  }

  public Map<String, ViewManager> viewManagers() {
    return viewManagers;
  }

  /** Creates a view through its manager with these props, gives it a React tag and puts it on the activity's screen. */
  @SuppressWarnings("unchecked")
  public View createView(String managerName, int tag, ReadableMap props) {
    ViewManager manager = viewManagers.get(managerName);
    ReactStylesDiffMap diffMap = new ReactStylesDiffMap(props);
    // An unregistered manager name leaves manager null, and this call then throws a
    // NullPointerException.
    View view = manager.createView(tag, new ThemedReactContext(context, activity), diffMap, null, null);
    hierarchy.addRootView(tag, view);
    // The view replaces any earlier content, so the activity's screen holds one React root at a
    // time.
    activity.setContentView(view);
    return view;
  }

  public void onEvent(Consumer<Event> listener) {
    // Replaces any earlier listener; only one is called.
    onEvent = listener;
  }

  /** The payloads of the events of this name, in order. */
  public List<Object> emitted(String name) {
    // Empty when no event has the name.
    List<Object> payloads = new ArrayList<>();
    for (Event event : events) {
      if (event.name.equals(name)) payloads.add(event.payload);
    }
    return payloads;
  }

  private void record(Event event) {
    events.add(event);
    // Called on whichever thread the module emitted from, after the event is stored.
    onEvent.accept(event);
  }

  private NativeModule findModule(Object key) {
    for (NativeModule module : modules.values()) {
      // A String key matches getName exactly; any other key is taken as a Class and matches the
      // first instance, so getNativeModule(UIManagerModule.class) finds the module put in the
      // constructor.
      if (key instanceof String ? module.getName().equals(key) : ((Class<?>) key).isInstance(module)) return module;
    }
    return null;
  }

  private static MessageQueueThread mainLooperQueue() {
    Handler main = new Handler(Looper.getMainLooper());
    return proxy(MessageQueueThread.class, (p, method, args) -> {
      switch (method.getName()) {
        case "runOnQueue":
          // Posted work runs only when the main looper is idled, as PromiseRecorder.await does.
          return main.post((Runnable) args[0]);
        case "callOnQueue":
          FutureTask<?> task = new FutureTask<>((java.util.concurrent.Callable<?>) args[0]);
          main.post(task);
          // The caller's Future completes only once the main looper runs the posted task.
          return task;
        case "isOnThread":
          return Looper.myLooper() == Looper.getMainLooper();
        default:
          return defaultValue(method.getReturnType());
      }
    });
  }

  @SuppressWarnings("unchecked")
  static <T> T proxy(Class<T> type, InvocationHandler handler) {
    return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, method, args) -> {
      // Object methods are answered here, so proxies compare by identity, hash and print without
      // reaching the handler.
      if (method.getDeclaringClass() == Object.class) {
        switch (method.getName()) {
          case "equals": return p == args[0];
          case "hashCode": return System.identityHashCode(p);
          default: return type.getSimpleName() + " stand-in";
        }
      }
      return handler.invoke(p, method, args);
    });
  }

  /**
   * Primitive return types get a zero, because returning null there would throw a
   * NullPointerException on unboxing; objects and void get null.
   */
  static Object defaultValue(Class<?> type) {
    if (type == boolean.class) return false;
    if (type == int.class) return 0;
    if (type == long.class) return 0L;
    if (type == double.class) return 0.0;
    if (type == float.class) return 0f;
    if (type == short.class) return (short) 0;
    if (type == byte.class) return (byte) 0;
    if (type == char.class) return '\0';
    return null;
  }
}
