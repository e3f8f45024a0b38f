/*
 * End-to-end tests of NetworkScanModule against a WixiCloud instance. Before each test, system
 * properties point the SDK's base URL and the ndt7 locate lookup at that instance. Lan sets the
 * network the device appears to have. Each test then enrolls with a token, runs a scan and polls
 * the host's emitted events by name. A full run ends with isCompleteEvent true plus client id,
 * devices and health events, and a cancel ends it with false. Missing Wi-Fi or missing internet
 * yields its own event. The last test checks that a second host reuses the stored session, so the
 * instance counts a single enrollment.
 */
package com.renratro.hubapp.networkscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renratro.host.Lan;
import com.renratro.host.ReactHost;
import com.renratro.standin.WixiCloud;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class NetworkScanModuleTest {
  private WixiCloud cloud;

  @Before
  public void startCloud() throws Exception {
    cloud = new WixiCloud();
    // Set before any host is built in the test, so the scan's first requests already go to this
    // instance.
    System.setProperty("ai.milera.sdk.baseUrl", cloud.baseUrl());
    System.setProperty("ndt7.locate.url", cloud.baseUrl() + "ndt7/locate");
  }

  @After
  public void stopCloud() throws Exception {
    cloud.stop();
  }

  private static ReactHost host() {
    return new ReactHost().add(new NetworkScanPackage());
  }

  /** Idles the main looper until an event of this name arrives or the time is up. */
  private static List<Object> await(ReactHost host, String name, long millis) throws InterruptedException {
    // The loop stops once at least one event of that name exists or the deadline passes. Each turn
    // advances the main looper 50 ms, running tasks due by then, and sleeps 50 ms so background
    // threads can post more. On timeout the possibly empty list is returned and the caller's
    // assertion decides.
    long end = System.currentTimeMillis() + millis;
    while (host.emitted(name).isEmpty() && System.currentTimeMillis() < end) {
      ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
      Thread.sleep(50);
    }
    return host.emitted(name);
  }

  @Test
  public void enrollThenRunScanReportsDevicesHealthAndCompletion() throws Exception {
    Lan.wifi("127.0.0.66");
    ReactHost host = host();
    NetworkScanModule scan = host.module("NetworkScan");

    scan.enroll("token");
    scan.runScan();

    // A complete scan is given 150 s; List.of(true) also requires that isCompleteEvent fired
    // exactly once.
    assertEquals(List.of(true), await(host, "isCompleteEvent", 150_000));
    assertEquals(1, host.emitted("clientIdEvent").size());
    // devicesEvent and healthEvent carry JSON text. devices must be a non-empty array, and
    // internetHealth.downloadMbps must be positive; optDouble gives NaN when the field is absent,
    // which fails the check.
    JSONArray devices = new JSONArray((String) host.emitted("devicesEvent").get(0));
    assertTrue(devices.length() > 0);
    JSONObject health = new JSONObject((String) host.emitted("healthEvent").get(0));
    assertTrue(health.toString(), health.getJSONObject("internetHealth").optDouble("downloadMbps") > 0);
  }

  @Test
  public void cancelScanReportsIncompleteAndDropsLaterEvents() throws Exception {
    Lan.wifi("127.0.0.66");
    ReactHost host = host();
    NetworkScanModule scan = host.module("NetworkScan");
    scan.enroll("token");
    scan.runScan();
    // Cancelling only after the client id arrives means enrollment has finished and the scan is
    // under way.
    await(host, "clientIdEvent", 10_000);

    scan.cancelScan();
    // Waits the full 8 s for a devicesEvent that must not come, giving a late event time to appear
    // before the emptiness checks.
    await(host, "devicesEvent", 8_000);

    assertEquals(List.of(false), host.emitted("isCompleteEvent"));
    assertTrue(host.emitted("devicesEvent").isEmpty());
    assertTrue(host.emitted("healthEvent").isEmpty());
  }

  @Test
  public void withoutWifiOrInternetTheScanSaysWhichIsMissing() throws Exception {
    // With no Wi-Fi only noWifiEvent is expected, and the scan still ends with a single
    // isCompleteEvent of false.
    Lan.none();
    ReactHost noWifi = host();
    noWifi.<NetworkScanModule>module("NetworkScan").enroll("token");
    noWifi.<NetworkScanModule>module("NetworkScan").runScan();
    assertEquals(1, await(noWifi, "noWifiEvent", 10_000).size());
    assertEquals(List.of(false), noWifi.emitted("isCompleteEvent"));

    // The false argument gives Wi-Fi without internet; requiring noWifiEvent to stay empty tells
    // this case apart from the first.
    Lan.wifi("127.0.0.66", false);
    ReactHost noInternet = host();
    noInternet.<NetworkScanModule>module("NetworkScan").enroll("token");
    noInternet.<NetworkScanModule>module("NetworkScan").runScan();
    assertEquals(1, await(noInternet, "noInternetEvent", 10_000).size());
    assertTrue(noInternet.emitted("noWifiEvent").isEmpty());
  }

  @Test
  public void enrollmentReusesTheStoredSession() throws Exception {
    Lan.wifi("127.0.0.66");
    ReactHost first = host();
    NetworkScanModule scan = first.module("NetworkScan");
    scan.enroll("token");
    scan.runScan();
    Object clientId = await(first, "clientIdEvent", 10_000).get(0);
    scan.cancelScan();

    ReactHost second = host();
    NetworkScanModule again = second.module("NetworkScan");
    again.enroll("token");
    again.runScan();
    // The second host must report the first one's client id while cloud.enrollments stays at 1, so
    // the session stored by the first enroll is read back instead of enrolling again.
    assertEquals(clientId, await(second, "clientIdEvent", 10_000).get(0));
    again.cancelScan();
    assertEquals(1, cloud.enrollments.get());
  }
}
