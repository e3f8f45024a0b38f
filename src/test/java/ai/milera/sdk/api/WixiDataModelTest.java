package ai.milera.sdk.api;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import org.junit.Test;

public class WixiDataModelTest {
  private static BatchDiscoveryRequest health(DnsLatencyRequest dns, NetworkSpeedRequest speed, DiscoveryRequestClass cls) {
    return new BatchDiscoveryRequest(null, null, null, null, null, null, null, null, null, null, null,
        null, null, dns == null ? null : Collections.singletonList(dns), null,
        speed == null ? null : Collections.singletonList(speed), cls);
  }

  @Test
  public void healthBatchesMergeEveryListInOrder() {
    DnsLatencyRequest dns = new DnsLatencyRequest("a.example", Arrays.asList(1f));
    NetworkSpeedRequest first = new NetworkSpeedRequest("{\"down\":1}");
    NetworkSpeedRequest second = new NetworkSpeedRequest("{\"down\":2}");
    BatchDiscoveryRequest a = health(dns, first, DiscoveryRequestClass.DNSLATENCY);
    BatchDiscoveryRequest b = health(null, second, DiscoveryRequestClass.NETWORKSPEED);

    assertEquals(DiscoveryRequestClass.MERGED_HEALTH, WixiDataModelKt.mergedClass(b));
    BatchDiscoveryRequest merged = WixiDataModelKt.merge(a, b, DiscoveryRequestClass.MERGED_HEALTH);

    assertEquals(Arrays.asList(first, second), merged.getHealthTech5List());
    assertEquals(Collections.singletonList(dns), merged.getHealthTech3List());
    assertEquals("healthtech3[1]healthtech5[2]", WixiDataModelKt.summary(merged));
    assertEquals(DiscoveryRequestClass.MERGED_HEALTH, merged.requestClass());
  }
}
