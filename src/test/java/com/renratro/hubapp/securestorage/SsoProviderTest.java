package com.renratro.hubapp.securestorage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Base64;
import com.renratro.android.lib.common.configuration.BeanFactory;
import com.renratro.android.lib.provisioning.UnifiedSsoSetting;
import com.renratro.android.lib.provisioning.sso.ISingleSignOnInterface;
import com.renratro.android.lib.provisioning.sso.SingleSignOn;
import com.renratro.android.lib.provisioning.sso.SingleSignOnProvider;
import com.renratro.android.lib.provisioning.sso.SingleSignOnService;
import com.renratro.host.ReactHost;
import com.renratro.hubapp.HubAppPackage;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** SecureStorage's sync from a partner app (same signature) through that app's SingleSignOnService. */
@RunWith(RobolectricTestRunner.class)
public class SsoProviderTest {
  private static final String PARTNER = "com.renratro.partner";
  /** The tokens the partner app holds: its own SingleSignOnService answers with these. */
  public static SingleSignOn partnerTokens;

  public static class PartnerStore extends SingleSignOnProvider {
    @Override
    public SingleSignOn create(String apiKey) {
      return partnerTokens;
    }
  }

  private final Application app = RuntimeEnvironment.getApplication();
  private SecureStorageModule storage;

  @Before
  public void setUp() {
    Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0c2a9b7d4e31");
    storage = new ReactHost().add(new HubAppPackage()).module("SecureStorage");
  }

  static String jwt(String principal, long issuedAt) {
    String payload = "{\"principal_identifier\":\"" + principal + "\",\"iat\":" + issuedAt + "}";
    int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
    return Base64.encodeToString("{\"alg\":\"none\"}".getBytes(), flags) + "." + Base64.encodeToString(payload.getBytes(), flags) + ".s";
  }

  private void installPartner() {
    Signature signature = new Signature("cafe");
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] {signature};
    PackageInfo partner = new PackageInfo();
    partner.packageName = PARTNER;
    partner.signatures = new Signature[] {signature};
    shadowOf(app.getPackageManager()).installPackage(partner);
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
        new Intent().setClassName(PARTNER, SingleSignOnService.class.getName()),
        new ComponentName(PARTNER, SingleSignOnService.class.getName()),
        Robolectric.setupService(SingleSignOnService.class).onBind(null));
    BeanFactory.getInstance().put("UnifiedSingleSignOnProvider", PartnerStore.class);
  }

  /** getSecureValue binds and waits for the partner, so it runs off the main thread while the main looper turns. */
  private Object[] getOffMainThread(String key) throws InterruptedException {
    Object[][] answer = new Object[1][];
    Thread thread = new Thread(() -> storage.getSecureValue(key, args -> answer[0] = args));
    thread.start();
    while (thread.isAlive()) {
      ShadowLooper.idleMainLooper();
      thread.join(10);
    }
    return answer[0];
  }

  private static SingleSignOn partner(String accessToken) {
    SingleSignOn sso = new SingleSignOn();
    sso.accessToken = accessToken;
    sso.refreshToken = "partner-refresh";
    sso.PHOTOS_accessToken = "photos";
    return sso;
  }

  @Test
  public void takesThePartnersSharedTokenOfTheSamePrincipalIssuedLater() throws InterruptedException {
    installPartner();
    UnifiedSsoSetting.HUB_accessToken.setValue(jwt("p1", 1000));
    partnerTokens = partner(jwt("P1", 2000));

    assertArrayEquals(new Object[] {partnerTokens.accessToken}, getOffMainThread("accessToken"));
    assertEquals("partner-refresh", UnifiedSsoSetting.refreshToken.getValue());
    assertEquals("photos", UnifiedSsoSetting.PHOTOS_accessToken.getValue());
  }

  @Test
  public void keepsItsSharedTokenWhenThePartnersIsOlderOrOfAnotherPrincipal() throws InterruptedException {
    installPartner();
    UnifiedSsoSetting.HUB_accessToken.setValue(jwt("p1", 2000));
    UnifiedSsoSetting.accessToken.setValue("mine");

    partnerTokens = partner(jwt("p1", 1000));
    assertArrayEquals(new Object[] {"mine"}, getOffMainThread("accessToken"));
    partnerTokens = partner(jwt("p2", 3000));
    assertArrayEquals(new Object[] {"mine"}, getOffMainThread("accessToken"));
    assertEquals("photos", UnifiedSsoSetting.PHOTOS_accessToken.getValue());
  }

  @Test
  public void clearsTheSharedTokensWithoutAPartner() {
    UnifiedSsoSetting.accessToken.setValue("mine");
    Object[][] answer = new Object[1][];
    storage.getSecureValue("accessToken", args -> answer[0] = args);
    assertArrayEquals(new Object[] {null}, answer[0]);
  }

  @Test
  public void answersNothingForAnUnknownKey() {
    Object[][] answer = new Object[1][];
    storage.getSecureValue("password", args -> answer[0] = args);
    assertEquals(0, answer[0].length);
  }

  @Test
  public void singleSignOnServiceAnswersOnlyTheRightApiKey() throws Exception {
    UnifiedSsoSetting.HUB_accessToken.setValue("hub");
    IBinder binder = Robolectric.setupService(SingleSignOnService.class).onBind(null);

    assertEquals("hub", ISingleSignOnInterface.Stub.asInterface(binder).create("HUBAPP-SSO").HUB_accessToken);
    assertNull(ISingleSignOnInterface.Stub.asInterface(binder).create("another-key"));
  }
}
