/*
 * Lets JavaScript ask the Play Core update service whether a newer app version exists and, if one
 * does, start the update flow on the current activity. checkForUpdate creates a fresh
 * AppUpdateManager on each call and fetches update info asynchronously. It settles the promise
 * from the failure or success listener. It resolves false when no update is available or no
 * activity is on screen, and true once the flow has started. It rejects when the lookup fails or
 * when neither update type is allowed.
 */
package com.renratro.hubapp.inappupdate;

import android.app.Activity;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.module.annotations.ReactModule;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.Task;

@ReactModule(name = InAppUpdatesModule.NAME)
public class InAppUpdatesModule extends ReactContextBaseJavaModule {
  public static final String NAME = "InAppUpdates";

  /**
   * Request code sent with the update flow, so the activity's result callback can tell this result
   * apart from other activity results.
   */
  public static int IN_APP_UPDATE_REQUEST_CODE = 42139;

  public InAppUpdatesModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public void checkForUpdate(boolean preferImmediate, Promise promise) {
    AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(getReactApplicationContext());
    Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
    appUpdateInfoTask.addOnFailureListener(promise::reject);

    appUpdateInfoTask.addOnSuccessListener(appUpdateInfo -> {
      // Any other availability value, such as an update already in progress, resolves false
      // without starting anything.
      if (appUpdateInfo.updateAvailability() != UpdateAvailability.UPDATE_AVAILABLE) {
        promise.resolve(false);
        return;
      }

      Activity currentActivity = getCurrentActivity();

      if (currentActivity == null) {
        promise.resolve(false);
        return;
      }

      int updateType;

      // Immediate is chosen only when it is both requested and allowed, and flexible is the
      // fallback. For example, preferImmediate=false with only immediate allowed ends in the
      // rejection below.
      if (preferImmediate && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
        updateType = AppUpdateType.IMMEDIATE;
      } else if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
        updateType = AppUpdateType.FLEXIBLE;
      } else {
        promise.reject("Exception", "App update is not allowed");
        return;
      }

      try {
        appUpdateManager.startUpdateFlowForResult(appUpdateInfo, updateType, currentActivity, IN_APP_UPDATE_REQUEST_CODE);
        // True means the flow was launched, not that the user accepted or installed the update.
        promise.resolve(true);
      } catch (Throwable e) {
        promise.reject(e);
      }
    });
  }
}
