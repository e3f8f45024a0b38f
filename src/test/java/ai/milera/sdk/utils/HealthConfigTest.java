/*
 * Loads the configuration bundled with the app through JsonLoader. It checks that the resolver
 * name and both site lists are non-empty, and that at least one DNS sample is configured. The
 * native DNS latency probe is expected to report -1 when the queried server never answers.
 */
package ai.milera.sdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ai.milera.sdk.api.TestConfiguration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HealthConfigTest {
  @Test
  public void bundledConfigurationNamesSitesForEveryCheck() {
    TestConfiguration config = JsonLoader.INSTANCE.loadTestConfiguration(RuntimeEnvironment.getApplication());
    assertFalse(config.getIsp().getDnsResolverName().isEmpty());
    assertFalse(config.getDnsLatencyConfig().getSitesDescription().isEmpty());
    assertTrue(config.getDnsLatencyConfig().getNumSamples() > 0);
    assertFalse(config.getTcpConnectionConfig().getSitesDescription().isEmpty());
  }

  @Test
  public void dnsLatencyIsNegativeWhenTheServerDoesNotAnswer() throws Exception {
    // Nothing serves DNS on this machine's loopback address.
    assertEquals(-1f, NativeBridge.INSTANCE.getDnsLatency("example.com", "127.0.0.1"), 0f);
  }
}
