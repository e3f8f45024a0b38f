/*
 * Runs the task against a loopback cloud after seeding the phone's facts through Robolectric: app
 * properties in preferences, a device name in global settings, and a Wi-Fi connection with a
 * BSSID. The first test checks each field of the single uploaded tech6 entry. The second leaves
 * those facts unset and checks the fallbacks. Robolectric resets the application between tests, so
 * the second test sees none of the first one's seeding.
 */
package ai.milera.sdk.discovery.discoveryhub.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.milera.sdk.LanHost;
import ai.milera.sdk.api.WixiApiConsumer;
import android.app.Application;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

/** The local-client task uploads this phone's facts as one tech6 entry of the discovery session. */
@RunWith(RobolectricTestRunner.class)
public class LocalClientTaskTest {
  @Test
  public void phoneFactsAreUploadedUnderTheDiscoverySession() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // The appProperties field is expected to be this stored JSON string verbatim, not a parsed
    // object.
    app.getSharedPreferences("app_properties_prefs", 0).edit().putString("appProps", "{\"jwt\":\"t\"}").commit();
    Settings.Global.putString(app.getContentResolver(), Settings.Global.DEVICE_NAME, "Kitchen phone");
    WifiInfo wifi = ShadowWifiInfo.newInstance();
    shadowOf(wifi).setBSSID("02:00:00:00:00:01");
    shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
    try (LanHost cloud = new LanHost()) {
      cloud.pages.put("/v2/discovery", new String[] {"200", ""});
      WixiApiConsumer consumer = cloud.apiConsumer(app);
      // The discovery session is set up and started before the task runs, and it is ended only
      // after the POST has been read.
      consumer.initDiscoverySession();
      consumer.onDiscoveryStarted();

      // The task's result must be true. The upload is then taken from the host's queue.
      assertTrue(new LocalClientTask(app, consumer, consumer.getNetworkTransport()).call());

      Map.Entry<Headers, String> post = cloud.requests.poll(10, TimeUnit.SECONDS);
      consumer.onDiscoveryEnded();
      assertEquals(consumer.getDiscoverId(), post.getKey().getFirst("X-WXDiscoverID"));
      JsonObject client = JsonParser.parseString(post.getValue()).getAsJsonObject().getAsJsonArray("tech6").get(0).getAsJsonObject();
      // Both addresses match the loopback overrides of the transport.
      assertEquals("127.0.0.1", client.get("ip").getAsString());
      assertEquals("127.0.0.1", client.get("localIp").getAsString());
      assertEquals("Android", client.get("operatingSystem").getAsString());
      assertEquals("Kitchen phone", client.get("name").getAsString());
      assertEquals("02:00:00:00:00:01", client.get("bssid").getAsString());
      assertEquals(Build.MODEL, client.get("model").getAsString());
      assertEquals("{\"jwt\":\"t\"}", client.get("appProperties").getAsString());
    }
  }

  @Test
  public void aPhoneWithoutDeviceNameOffWifiIsStillUploaded() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    try (LanHost cloud = new LanHost()) {
      cloud.pages.put("/v2/discovery", new String[] {"200", ""});
      WixiApiConsumer consumer = cloud.apiConsumer(app);
      consumer.initDiscoverySession();
      consumer.onDiscoveryStarted();

      assertTrue(new LocalClientTask(app, consumer, consumer.getNetworkTransport()).call());

      Map.Entry<Headers, String> post = cloud.requests.poll(10, TimeUnit.SECONDS);
      consumer.onDiscoveryEnded();
      JsonObject client = JsonParser.parseString(post.getValue()).getAsJsonObject().getAsJsonArray("tech6").get(0).getAsJsonObject();
      // With no device name set, the model stands in as the name.
      assertEquals(Build.MODEL, client.get("name").getAsString());
      // With no connection info set, the BSSID is sent as an empty string rather than left out.
      assertEquals("", client.get("bssid").getAsString());
    }
  }
}
