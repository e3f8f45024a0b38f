/*
 * Bridges a network discovery and health-check SDK to React Native JavaScript and reports results
 * as device events. JavaScript may rename the events with initializeEventNames, must call enroll
 * to build the snap object, and then calls runScan to start a scan. The SDK calls back into this
 * module, which serializes devices, tips and health items to JSON strings and emits them. It
 * reports missing Wi-Fi or internet by emitting an event and cancelling. The shared canceled flag
 * gates emitEvent, so after a cancellation no events reach JavaScript until runScan clears it.
 */
package com.renratro.hubapp.networkscan;

import ai.milera.sdk.wixicore.WixiCore;
import ai.milera.sdk.wixicore.WixiDevice;
import ai.milera.sdk.wixicore.WixiDiscovery;
import ai.milera.sdk.wixicore.WixiGateway;
import ai.milera.sdk.wixicore.WixiHealthCheck;
import ai.milera.sdk.wixicore.WixiHealthItem;
import ai.milera.sdk.wixicore.WixiScope;
import ai.milera.sdk.wixicore.WixiSnap;
import ai.milera.sdk.wixicore.WixiSnapCompletionCallback;
import ai.milera.sdk.wixicore.WixiTip;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;

/**
 * The module implements the SDK's enrollment, discovery, health and snap-completion callbacks
 * itself, so one instance receives all of them, and they share the fields below.
 */
public class NetworkScanModule extends ReactContextBaseJavaModule implements
        WixiCore.EnrollmentCompleteCallbackWithStatus,
        WixiDiscovery.DiscoveryCallback,
        WixiHealthCheck.HealthCallback,
        WixiSnapCompletionCallback {


  /**
   * Null until enroll runs; runScan and cancelSnap do nothing while it is null.
   */
  private WixiSnap snap;

  private final ReactApplicationContext reactContext;
  private String clientId = null;
  /**
   * Set by cancelSnap and cleared only by runScan; while it is true, emitEvent drops every event.
   */
  private boolean canceled = false;
  private String healthEventName = "healthEvent";
  private String tipsEventName = "tipsEvent";
  private String devicesEventName = "devicesEvent";
  private String isCompleteEventName = "isCompleteEvent";
  private String noWifiEventName = "noWifiEvent";
  private String noInternetEventName = "noInternetEvent";
  private String clientIdEventName = "clientIdEvent";

  public NetworkScanModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
  }

  @Override
  public String getName() {
    return "NetworkScan";
  }

  @ReactMethod
  public void initializeEventNames(String tipsEvent,
                                   String devicesEvent,
                                   String healthEvent,
                                   String isCompleteEvent,
                                   String noWifiEvent,
                                   String noInternetEvent,
                                   String clientIdEvent) {
    // A null argument keeps the current name, so passing null for everything except tipsEvent
    // renames only the tips event.
    if (tipsEvent != null) { tipsEventName = tipsEvent; }
    if (devicesEvent != null) { devicesEventName = devicesEvent; }
    if (healthEvent != null) { healthEventName = healthEvent; }
    if (isCompleteEvent != null) { isCompleteEventName = isCompleteEvent; }
    if (noWifiEvent != null) { noWifiEventName = noWifiEvent; }
    if (noInternetEvent != null) { noInternetEventName = noInternetEvent; }
    if (clientIdEvent != null) { clientIdEventName = clientIdEvent; }
  }

  @ReactMethod
  public void enroll(String jwt) {
    String strAppPropertiesJSONString = "{\"jwt\": \"" + jwt + "\"}";

    WixiSnap.Builder builder = new WixiSnap.Builder(reactContext);
    HashSet<WixiScope> scopes = new HashSet<>();
    scopes.add(WixiScope.Discovery);
    scopes.add(WixiScope.Health);
    // Registers this module as the health and discovery callback for both requested scopes;
    // calling enroll again replaces the earlier snap.
    builder
        .withScope(scopes)
        .withHealth(this, null)
        .withDiscovery(this)
        .withAppProperties(strAppPropertiesJSONString);
    snap = builder.build();
  }

  @ReactMethod
  public void runScan() {
    if (snap != null) {
      // Clearing the flag first lets events from the new scan through after an earlier
      // cancellation.
      canceled = false;
      snap.snap(this);
    }
  }

  @ReactMethod
  public void cancelScan() {
    cancelSnap();
  }

  /**
   * Cancels the snap and emits the completion event with false, so JavaScript learns the scan
   * ended without success.
   */
  private void cancelSnap() {
    if (snap != null) {
      snap.cancel();
      // Emit before marking canceled, since emitEvent drops events once canceled
      emitEvent(isCompleteEventName, false);
      canceled = true;
    }
  }

  /**
   * The payload is a JSON string, a boolean, the client id or null, depending on the event.
   */
  private void emitEvent(String eventName, Object params) {
    if (!canceled) {
      reactContext
              .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
              .emit(eventName, params);
    }
  }

  @ReactMethod
  public void addListener(String eventName) {
    // No setup required as emitEvent is used
    // Keep: Required for RN built in Event Emitter Calls.
  }

  @ReactMethod
  public void removeListeners(Integer count) {
    // Keep: Required for RN built in Event Emitter Calls.
  }

  @ReactMethod
  public void sampleMethod(String stringArgument, int numberArgument, Callback callback) {
      callback.invoke("Received numberArgument: " + numberArgument + " stringArgument: " + stringArgument);
  }

  @Override
  public void onCliendIdFetchCompletion(String clientId) {
    this.clientId = clientId;
    emitEvent(clientIdEventName, clientId);
  }

  @Override
  public void onEnrollmentStatusChange(WixiCore.WixiEnrollmentStatus wixiEnrollmentStatus) {
    // Each failure event is emitted before cancelSnap because cancelSnap sets the flag that would
    // drop it; cancelSnap then adds completion with false.
    if (wixiEnrollmentStatus.compareTo(WixiCore.WixiEnrollmentStatus.NO_WIFI) == 0) {
      emitEvent(noWifiEventName, null);
      cancelSnap();
    }
    if (wixiEnrollmentStatus.compareTo(WixiCore.WixiEnrollmentStatus.NO_INTERNET) == 0) {
      emitEvent(noInternetEventName, null);
      cancelSnap();
    }
  }

  @Override
  public void onDiscoveryStatusChange(WixiDiscovery.WixiDiscoveryStatus wixiDiscoveryStatus) {}

  @Override
  public void onDeviceDiscovery(ArrayList<WixiDevice> devices) {
    // A null or empty list emits nothing, so such a callback produces no devices event.
    if (devices != null && !devices.isEmpty()) {
      loadDevices(devices);
    }
  }

  @Override
  public void onGatewayDiscovery(ArrayList<WixiGateway> gateway) {}

  @Override
  public void onTipFetchCompletion(ArrayList<WixiTip> tips) {
    if (tips != null && !tips.isEmpty()) {
      loadTips(tips);
    }
  }

  @Override
  public void onFetch(WixiHealthCheck.WixiHealthCheckStatus wixiHealthCheckFetchStatus, WixiHealthItem wixiHealthItem, ArrayList<WixiTip> tips) {
    if (wixiHealthItem != null) {
      loadHealthItem(wixiHealthItem);
    }
  }

  @Override
  public void onCompleted(WixiDiscovery.WixiDiscoveryStatus wixiDiscoveryResultsFetchStatus,
                          WixiHealthCheck.WixiHealthCheckStatus wixiHealthCheckFetchStatus,
                          String snapId, String xSnapFilename,
                          String xHealthFilename) {
    // A not-enrolled status is reported to JavaScript the same way as missing Wi-Fi.
    if (wixiDiscoveryResultsFetchStatus == WixiDiscovery.WixiDiscoveryStatus.NOT_ENROLLED ||
        wixiHealthCheckFetchStatus == WixiHealthCheck.WixiHealthCheckStatus.NOT_ENROLLED) {
      emitEvent(noWifiEventName, null);
      cancelSnap();
    }
    // If several conditions match, only the first emits. Its cancelSnap sets canceled, so later
    // events, including a second completion-false, are dropped.
    if (wixiDiscoveryResultsFetchStatus == WixiDiscovery.WixiDiscoveryStatus.NO_WIFI ||
        wixiHealthCheckFetchStatus == WixiHealthCheck.WixiHealthCheckStatus.NO_WIFI) {
      emitEvent(noWifiEventName, null);
      cancelSnap();
    }
    if (wixiDiscoveryResultsFetchStatus == WixiDiscovery.WixiDiscoveryStatus.NO_INTERNET ||
        wixiHealthCheckFetchStatus == WixiHealthCheck.WixiHealthCheckStatus.NO_INTERNET) {
      emitEvent(noInternetEventName, null);
      cancelSnap();
    }
    // Completion true is sent only if no branch above and no earlier cancelScan set the flag;
    // otherwise JavaScript has already received completion false.
    if (!canceled) {
      emitEvent(isCompleteEventName, true);
    }
  }

  /**
   * Null tips are skipped and the rest go out as one JSON array string, so three tips with one
   * null yield two elements.
   */
  private void loadTips(ArrayList<WixiTip> wixiTips) {
    JSONArray jsonTips = new JSONArray();
    for (WixiTip t : wixiTips) {
      if (t != null) {
        jsonTips.put(t.getWixiTipJson());
      }
    }
    emitEvent(tipsEventName, jsonTips.toString());
  }

  private void loadDevices(ArrayList<WixiDevice> wixiDevices) {
    JSONArray jsonDevices = new JSONArray();
    for (WixiDevice d : wixiDevices) {
      if (d != null) {
        jsonDevices.put(d.getWixiDeviceJson());
      }
    }
    emitEvent(devicesEventName, jsonDevices.toString());
  }

  private void loadHealthItem(WixiHealthItem wixiHealthItem) {
    emitEvent(healthEventName, wixiHealthItem.getWixiHealthItemJson().toString());
  }
}
