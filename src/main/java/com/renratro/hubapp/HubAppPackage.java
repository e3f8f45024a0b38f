/*
 * Supplies React Native with this app's native modules, each built on the given context, and with
 * no view managers.
 */
package com.renratro.hubapp;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.renratro.hubapp.carrierinfo.CarrierInfoModule;
import com.renratro.hubapp.inappupdate.InAppUpdatesModule;
import com.renratro.hubapp.securestorage.SecureStorageModule;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class HubAppPackage implements ReactPackage {

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    // The explicit type argument makes the fixed-size list a List<NativeModule> rather than a list
    // of the concrete module types.
    return Arrays.<NativeModule>asList(
        new CarrierInfoModule(reactContext),
        new InAppUpdatesModule(reactContext),
        new SecureStorageModule(reactContext)
    );
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }
}
