/*
 * Extends the library provider to persist what partners return. From any answer it copies the
 * photos token pair. It copies the shared access/refresh pair only when shouldSetShared allows it,
 * and it clears all four settings when no partner answered. shouldSetShared decodes the stored hub
 * token and the incoming shared token as JWTs and accepts the shared pair only for the same
 * principal with a later issue time.
 */
package com.renratro.hubapp.securestorage;

import android.content.Context;
import android.text.TextUtils;

import com.renratro.android.lib.provisioning.UnifiedSsoSetting;
import com.renratro.android.lib.provisioning.sso.SingleSignOn;
import com.renratro.android.lib.provisioning.sso.SingleSignOnProvider;
import com.auth0.android.jwt.JWT;
import com.fullstory.instrumentation.InstrumentInjector;

import java.util.Date;
import java.util.HashMap;

public class SsoProvider extends SingleSignOnProvider {
  final static String TAG = "SsoProvider";
  final static String PID = "principal_identifier";

  @Override
  public SingleSignOn apply(Context context) {
    SingleSignOn sso = super.apply(context);
    if (sso != null) {
      UnifiedSsoSetting.PHOTOS_accessToken.setValue(
          sso.PHOTOS_accessToken);
      UnifiedSsoSetting.PHOTOS_refreshToken.setValue(
          sso.PHOTOS_refreshToken);
      if (shouldSetShared(sso)) {
        UnifiedSsoSetting.accessToken.setValue(
            sso.accessToken);
        UnifiedSsoSetting.refreshToken.setValue(
            sso.refreshToken);
      }
    } else {
      // With no partner answer these four settings are cleared, and the hub pair is left
      // untouched.
      UnifiedSsoSetting.PHOTOS_accessToken.setValue(null);
      UnifiedSsoSetting.PHOTOS_refreshToken.setValue(null);
      UnifiedSsoSetting.accessToken.setValue(null);
      UnifiedSsoSetting.refreshToken.setValue(null);
    }
    return sso;
  }

  private String getPID(JWT tokenJwt) {
    // The principal id is read from the "ext" claim object when that object is present, otherwise
    // from a top-level claim of the same name.
    HashMap<String, String> ext = tokenJwt.getClaim("ext").asObject(HashMap.class);
    if (ext == null) {
      return tokenJwt.getClaim(PID).asString();
    }
    return ext.get(PID);
  }

  private boolean shouldSetShared(SingleSignOn sso) {
    // A missing shared token, or no stored hub token to compare against, lets the shared pair be
    // written. A null incoming token therefore also clears the stored one.
    if (sso.accessToken == null) {
      return true;
    }
    String hubTokenString = (String) UnifiedSsoSetting.HUB_accessToken.getValue();
    if (TextUtils.isEmpty(hubTokenString)) {
      return true;
    }

    JWT hubToken = new JWT(hubTokenString);
    JWT sharedToken = new JWT(sso.accessToken);

    String hubPID = getPID(hubToken);
    InstrumentInjector.log_v(TAG, "HUB PID " + hubPID);
    String sharedPID = getPID(sharedToken);
    InstrumentInjector.log_v(TAG, "SHARED PID " + sharedPID);

    // For example, hub PID "A1" and shared PID "a1" match ignoring case and go on to the date
    // check, while shared PID "A2" rejects the shared pair.
    if (!hubPID.equalsIgnoreCase(sharedPID)) {
      // the PIDs don't match, they are different
      return false;
    }

    Date hubIssued = hubToken.getIssuedAt();
    InstrumentInjector.log_v(TAG, "HUB IssuedAt " + hubIssued);
    Date sharedIssued = sharedToken.getIssuedAt();
    InstrumentInjector.log_v(TAG, "SHARED IssuedAt " + sharedIssued);

    // Only a strictly newer shared token wins; equal issue times keep the existing pair.
    return sharedIssued.after(hubIssued);
  }
}
