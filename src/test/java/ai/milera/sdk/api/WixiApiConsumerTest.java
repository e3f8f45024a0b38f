/*
 * Drives the consumer against a loopback cloud. The app token is seeded in preferences, two
 * batches are queued and the session is started. The first recorded request is then checked for
 * its headers and body, and a quiet period afterwards shows that no second request followed.
 */
package ai.milera.sdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ai.milera.sdk.LanHost;
import android.app.Application;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Health results queued within one tick reach the cloud as one merged, headed POST. */
@RunWith(RobolectricTestRunner.class)
public class WixiApiConsumerTest {
  @Test
  public void queuedHealthBatchesArePostedMergedWithSessionHeaders() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    try (LanHost cloud = new LanHost()) {
      cloud.pages.put("/v2/discovery", new String[] {"200", ""});
      // The consumer's session reads these preferences, and this is where the expected
      // X-WXAppToken value comes from.
      app.getSharedPreferences("lan-host", 0).edit().putString("appProps", "{\"jwt\":\"app-token\"}").commit();
      WixiApiConsumer consumer = cloud.apiConsumer(app);

      consumer.initHealthSession();
      consumer.batch(new BatchDiscoveryRequest(null, null, null, null, null, null, null, null, null, null, null,
          null, null, Collections.singletonList(new DnsLatencyRequest("a.example", Arrays.asList(3f))), null, null,
          DiscoveryRequestClass.DNSLATENCY));
      consumer.batch(new BatchDiscoveryRequest(null, null, null, null, null, null, null, null, null, null, null,
          null, null, null, null, Collections.singletonList(new NetworkSpeedRequest("{}")),
          DiscoveryRequestClass.NETWORKSPEED));
      Thread.sleep(300); // both queued before the first tick
      consumer.onHealthStarted();

      Map.Entry<Headers, String> post = cloud.requests.poll(10, TimeUnit.SECONDS);
      // The session is ended only after the POST has arrived.
      consumer.onHealthEnded();
      assertEquals(consumer.getHealthId(), post.getKey().getFirst("X-WXDiscoverID"));
      assertEquals("app-token", post.getKey().getFirst("X-WXAppToken"));
      assertTrue(post.getKey().getFirst("User-Agent").startsWith("Wixi SDK Android"));
      JsonObject body = JsonParser.parseString(post.getValue()).getAsJsonObject();
      // Each array holds one entry, one per queued batch, so the two batches went out in the same
      // body.
      assertEquals(1, body.getAsJsonArray("healthtech3").size());
      assertEquals(1, body.getAsJsonArray("healthtech5").size());
      // No further request within 1.5 seconds shows that the batches were not also sent on their
      // own.
      assertNull(cloud.requests.poll(1500, TimeUnit.MILLISECONDS));
    }
  }
}
