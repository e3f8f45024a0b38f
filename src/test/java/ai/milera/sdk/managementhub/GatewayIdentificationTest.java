/*
 * Runs gateway classification, router login, advanced discovery, UPnP traversal and WAN statistics
 * against a Router helper on a loopback address, with a LanHost serving pages or collecting
 * uploads where a test needs one. Results arrive through callbacks, so each result goes into a
 * LinkedBlockingQueue and the test polls it with a timeout; the discovery callback queues every
 * gateway list it receives. nextGateways advances the Robolectric main looper while it waits,
 * because WanInfo times its samples by that clock. The WAN tests first run the classify step, as
 * discovery would, and discard the report it produces.
 */
package ai.milera.sdk.managementhub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ai.milera.sdk.LanHost;
import ai.milera.sdk.api.MainNetworkTransport;
import ai.milera.sdk.api.PartnerInfo;
import ai.milera.sdk.api.WixiApi;
import ai.milera.sdk.api.WixiApiConsumer;
import ai.milera.sdk.api.WixiSessionManager;
import ai.milera.sdk.discovery.discoveryhub.WanInfo;
import ai.milera.sdk.gi.GatewayInteraction;
import ai.milera.sdk.gi.model.response.advanced_discovery.WixiADResponse;
import ai.milera.sdk.gi.model.response.advanced_discovery.WixiADResponseCallback;
import ai.milera.sdk.gi.model.upnp.UpnpCallBack;
import ai.milera.sdk.gi.model.upnp.UpnpCallBackResponse;
import ai.milera.sdk.gi.upnp.UPNPBuilder;
import ai.milera.sdk.wixicore.WixiDevice;
import ai.milera.sdk.wixicore.WixiDiscovery;
import ai.milera.sdk.wixicore.WixiGateway;
import ai.milera.sdk.wixicore.WixiGatewayInteraction;
import ai.milera.sdk.wixicore.WixiTip;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.renratro.host.Lan;
import com.renratro.standin.Router;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import retrofit2.Retrofit;

@RunWith(RobolectricTestRunner.class)
public class GatewayIdentificationTest {
  /**
   * The Router helper is started on this address, and the tests expect it back as the gateway IP.
   */
  private static final String GATEWAY = "127.0.0.77";
  private final Context context = RuntimeEnvironment.getApplication();
  /**
   * onGatewayDiscovery fills this queue, so the test can wait for each report in turn.
   */
  private final LinkedBlockingQueue<ArrayList<WixiGateway>> gateways = new LinkedBlockingQueue<>();
  private final WixiDiscovery.DiscoveryCallback callback = new WixiDiscovery.DiscoveryCallback() {
    @Override public void onDiscoveryStatusChange(WixiDiscovery.WixiDiscoveryStatus status) {}
    @Override public void onDeviceDiscovery(ArrayList<WixiDevice> devices) {}
    @Override public void onGatewayDiscovery(ArrayList<WixiGateway> list) { gateways.add(list); }
    @Override public void onTipFetchCompletion(ArrayList<WixiTip> tips) {}
  };
  private Router router;
  private WixiApiConsumer apiConsumer;

  @Before
  public void setUp() throws Exception {
    router = new Router(GATEWAY, "admin", "admin");
    Lan.wifi(GATEWAY);
    SharedPreferences prefs = context.getSharedPreferences("gi-test", Context.MODE_PRIVATE);
    WixiSessionManager session = new WixiSessionManager(prefs, prefs, new PartnerInfo(), null);
    MainNetworkTransport transport = new MainNetworkTransport(context.getSystemService(ConnectivityManager.class), session);
    // Retrofit client with a loopback base URL; the upload test builds its own consumer from a
    // LanHost instead.
    WixiApi api = new Retrofit.Builder().baseUrl("http://127.0.0.1/").build().create(WixiApi.class);
    // The error listener ignores every report, so a failure shows up only as a missing or wrong
    // result.
    apiConsumer = new WixiApiConsumer(api, transport, session, (code, category, message) -> {}, context);
  }

  @After
  public void tearDown() {
    router.stop();
  }

  private ArrayList<WixiGateway> nextGateways() throws InterruptedException {
    // Up to 200 rounds of 50 ms of looper time plus 50 ms of real sleep, about 10 s of wall time,
    // stopping as soon as a list arrives.
    for (int i = 0; i < 200 && gateways.isEmpty(); i++) {
      ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS); // the clock WanInfo times its samples by
      Thread.sleep(50);
    }
    // If nothing has arrived, poll waits one more second and returns null, and the caller's get(0)
    // then throws.
    return gateways.poll(1, TimeUnit.SECONDS);
  }

  private boolean login(String password) throws InterruptedException {
    LinkedBlockingQueue<Boolean> result = new LinkedBlockingQueue<>();
    // The login callback hands its boolean back through the queue.
    WixiGatewayInteraction.getInstance().loginToRouter("admin", password, (ok, gateway) -> result.add(ok));
    // Returns null if no answer comes within 10 s, and unboxing that null to boolean throws.
    return result.poll(10, TimeUnit.SECONDS);
  }

  @Test
  public void classifiesTheRouterAsSupportedThenLogsInAndRunsAdvancedDiscovery() throws Exception {
    // Classification reports its gateway through callback, not through a return value.
    new GiCommunicatorTasks(apiConsumer).checkIfSupportedGateway(context, callback);

    WixiGateway gateway = nextGateways().get(0);
    assertTrue(gateway.isSupportedGateway());
    assertEquals("linksys", gateway.getMake());
    assertEquals(GATEWAY, gateway.getIp());
    // The wrong password goes first, which also shows that a failed login does not block a later
    // correct one.
    assertFalse(login("wrong"));
    assertTrue(login("admin"));

    LinkedBlockingQueue<String> pages = new LinkedBlockingQueue<>();
    // Runs after the successful login; success queues the first response's text and error queues
    // the status code, so one poll sees either outcome.
    GatewayInteraction.getInstance().executeAdvancedDiscoveryUrls("", new WixiADResponseCallback() {
      @Override public void onSuccess(List<WixiADResponse> responses) { pages.add(responses.get(0).getResponseText()); }
      @Override public void onError(WixiADResponse response) { pages.add("error " + response.getStatusCode()); }
    }, context);
    // A poll that times out returns null, which fails with a NullPointerException rather than an
    // assertion error.
    assertTrue(pages.poll(10, TimeUnit.SECONDS).contains("wan=up"));
  }

  @Test
  public void wanInfoReadsTheLinkFiguresFromTheGatewaysIgd() throws Exception {
    new GiCommunicatorTasks(apiConsumer).checkIfSupportedGateway(context, callback); // as discovery starts
    // The report from classification is discarded, so the next one polled is WanInfo's.
    nextGateways();

    new WanInfo(GATEWAY, "linksys", "smart wi-fi", apiConsumer, callback)
        .performAdvancedUpnpActions("http://" + GATEWAY + "/rootDesc.xml");

    WixiGateway gateway = nextGateways().get(0);
    // The link figures are stored as strings formatted from doubles, hence the "100.0" form.
    assertEquals("100.0", gateway.getBroadbandHealth().get("BroadbandLinkMaxDown"));
    assertEquals("20.0", gateway.getBroadbandHealth().get("BroadbandLinkMaxUp"));
    double mbps = Double.parseDouble(gateway.getBroadbandHealth().get("BroadbandUtilization"));
    // Utilization is compared with the router's constant byte rate converted to megabits per
    // second (bytes times 8, divided by 1e6), with a tolerance of 5.0 for sampling.
    assertEquals(Router.BYTES_PER_SECOND * 8 / 1e6, mbps, 5.0);
  }

  @Test
  public void upnpRunAnswersWhenAServiceHasNoControlUrl() throws Exception {
    try (LanHost host = new LanHost()) {
      GatewayInteraction.wixiNetworkTransport = host.transport(context);
      // The description lists one service with an SCPD URL and no controlURL element, which is the
      // case named in the test.
      host.pages.put("/rootDesc.xml", new String[] {"200", "<?xml version=\"1.0\"?><root><device><serviceList><service>"
          + "<serviceType>urn:t</serviceType><serviceId>urn:x</serviceId><SCPDURL>/scpd.xml</SCPDURL></service></serviceList></device></root>"});
      // The SCPD declares a single action that has an empty argument list.
      host.pages.put("/scpd.xml", new String[] {"200", "<scpd><actionList><action><name>GetStatusInfo</name><argumentList/></action></actionList></scpd>"});
      LinkedBlockingQueue<String> answers = new LinkedBlockingQueue<>();
      UPNPBuilder.getInstance().run("http://" + host.address + "/rootDesc.xml", new UpnpCallBack() {
        @Override public void onSuccess(UpnpCallBackResponse r) { answers.add(String.valueOf(r)); }
        @Override public void onFetchAllRawXmlFiles(List<String> xmlFiles) { }
      });
      // The test only requires that onSuccess is called within 10 s; the content of the answer is
      // not checked.
      assertNotNull(answers.poll(10, TimeUnit.SECONDS));
    }
  }

  @Test
  public void wanInfoUploadsTheIgdsRawXmlWithItsTimeMetadataAsJson() throws Exception {
    new GiCommunicatorTasks(apiConsumer).checkIfSupportedGateway(context, callback); // as discovery starts
    nextGateways();
    try (LanHost cloud = new LanHost()) {
      // The upload path answers 200 with an empty body, and the host records each request it
      // receives in cloud.requests.
      cloud.pages.put("/v2/discovery", new String[] {"200", ""});
      WixiApiConsumer uploader = cloud.apiConsumer(context);
      // The calls follow a session's order: the session opens, WAN data is gathered, discovery
      // starts, and the upload is awaited before discovery and health end.
      uploader.initDiscoverySession();

      new WanInfo(GATEWAY, "linksys", "smart wi-fi", uploader, callback)
          .performAdvancedUpnpActions("http://" + GATEWAY + "/rootDesc.xml");
      nextGateways();
      uploader.onDiscoveryStarted();

      // If the poll times out it returns null, and post.getValue() then throws.
      Map.Entry<Headers, String> post = cloud.requests.poll(10, TimeUnit.SECONDS);
      uploader.onDiscoveryEnded();
      uploader.onHealthEnded();
      // The uploaded body is JSON whose tech8 array holds the WAN entry; that entry's controlData
      // is itself a JSON string and is parsed a second time.
      JsonObject wan = JsonParser.parseString(post.getValue()).getAsJsonObject().getAsJsonArray("tech8").get(0).getAsJsonObject();
      JsonObject metadata = JsonParser.parseString(wan.get("controlData").getAsString()).getAsJsonObject();
      assertEquals(TimeZone.getDefault().getID(), metadata.get("localTimeZoneName").getAsString());
      // The data field carries the raw IGD XML, which a UPnP counter name inside it confirms.
      assertTrue(wan.get("data").getAsString().contains("NewTotalBytesReceived"));
    }
  }
}
