/*
 * React Native module that exposes the shared token settings to JavaScript, looked up by
 * UnifiedSsoSetting constant name. Construction registers SsoProvider as the provider bean,
 * initializes the library and passes the configured API key to UnifiedProvisioning. getSecureValue
 * first refreshes tokens from partner packages through SsoProvider.apply and then reads the
 * requested setting. setSecureValue and removeSecureValue write the setting directly.
 */
package com.renratro.hubapp.securestorage;

import com.renratro.android.lib.common.Common;
import com.renratro.android.lib.common.configuration.BeanFactory;
import com.renratro.android.lib.common.configuration.ConfigurationManager;
import com.renratro.android.lib.provisioning.UnifiedProvisioning;
import com.renratro.android.lib.provisioning.UnifiedSsoSetting;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.module.annotations.ReactModule;
import com.fullstory.instrumentation.InstrumentInjector;

@ReactModule(name = SecureStorageModule.NAME)
public class SecureStorageModule extends ReactContextBaseJavaModule {
  public static final String NAME = "SecureStorage";

  public SecureStorageModule(ReactApplicationContext reactContext) {
    super(reactContext);

    // SingleSignOnService registers the base provider only when this name is unset, so with this
    // registration requests answered in this process go through SsoProvider.
    BeanFactory.getInstance()
        .put("UnifiedSingleSignOnProvider", SsoProvider.class);
    Common.initialize(reactContext);

    String key = ConfigurationManager.getInstance().get("UnifiedSsoApiKey", String.class, null);
    // Logs only whether the key is present, never its value.
    InstrumentInjector.log_v(this.getName(), "apiKey " + (key == null ? "missing" : "set"));
    UnifiedProvisioning.setSsoApiKey(key);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public void getSecureValue(String key, Callback callback) {
    InstrumentInjector.log_v(this.getName(), "getSecureValue " + key);
    SsoProvider provider = new SsoProvider();
    try {
      // apply binds and waits once for each partner tried, so this call blocks its thread. A
      // failed refresh is logged, and the stored value is still returned.
      provider.apply(this.getReactApplicationContext());
    } catch (Exception e) {
      InstrumentInjector.log_e(this.getName(), "getSecureValue failed to apply", e);
    }
    try {
      // valueOf throws for a name that is not a UnifiedSsoSetting constant. That lands in the
      // catch, which invokes the callback with no arguments.
      UnifiedSsoSetting setting = UnifiedSsoSetting.valueOf(key);
      String value = (String) setting.getValue();
      callback.invoke(value);
    } catch (Exception e) {
      InstrumentInjector.log_e(this.getName(), "getSecureValue failed to get value", e);
      callback.invoke();
    }
  }

  @ReactMethod
  public void setSecureValue(String key, String value) {
    InstrumentInjector.log_v(this.getName(), "setSecureValue " + key);
    try {
      // Unknown names are logged and ignored rather than reported back to JavaScript.
      UnifiedSsoSetting setting = UnifiedSsoSetting.valueOf(key);
      setting.setValue(value);
    } catch (Exception e) {
      InstrumentInjector.log_e(this.getName(), "setSecureValue failed to set value", e);
    }
  }

  @ReactMethod
  public void removeSecureValue(String key) {
    // Removal stores null in the setting.
    setSecureValue(key, null);
  }
}
