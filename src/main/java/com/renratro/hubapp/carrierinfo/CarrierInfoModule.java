/*
 * Exposes the SIM operator name and SIM country code to React Native JavaScript as the
 * "CarrierInfo" module. The constructor caches the telephony service, and carrierInfo reads it on
 * each call. It resolves a promise with a one-element array holding a map of those two values.
 */
package com.renratro.hubapp.carrierinfo;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.module.annotations.ReactModule;

@ReactModule(name = CarrierInfoModule.NAME)
public class CarrierInfoModule extends ReactContextBaseJavaModule {
  public static final String NAME = "CarrierInfo";

  private final TelephonyManager mTelephonyManager;

  public CarrierInfoModule(ReactApplicationContext reactContext) {
    super(reactContext);
    mTelephonyManager = (TelephonyManager) reactContext.getSystemService(Context.TELEPHONY_SERVICE);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public void carrierInfo(Promise promise) {
    try {
      WritableMap carrier = new WritableNativeMap();
      // The operator name has surrounding whitespace trimmed; the country code is passed on
      // exactly as returned.
      carrier.putString("name", mTelephonyManager.getSimOperatorName().trim());
      carrier.putString("country", mTelephonyManager.getSimCountryIso());
      WritableArray result = Arguments.createArray();
      result.pushMap(carrier);
      promise.resolve(result);
    } catch (Exception e) {
      // Any exception thrown while reading or trimming the telephony values becomes a promise
      // rejection instead of escaping to the bridge.
      promise.reject(e);
    }
  }
}
