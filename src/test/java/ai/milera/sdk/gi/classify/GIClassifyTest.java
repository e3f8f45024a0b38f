/*
 * Serves a router homepage from a loopback host and checks what classification makes of it. Setup
 * clears the shared storage, stores the host's address with scheme and port as the router IP, and
 * points the static gateway transport at the host. Both are static, so each test replaces them.
 * The cases cover a title that names make and model, a 401 page whose realm header names them, and
 * a page matched only by a model token.
 */
package ai.milera.sdk.gi.classify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ai.milera.sdk.LanHost;
import ai.milera.sdk.api.WixiApiConsumer;
import ai.milera.sdk.gi.model.RouterParameters;
import ai.milera.sdk.gi.model.response.classify.WixiClassifyResponse;
import ai.milera.sdk.gi.model.response.classify.WixiClassifyResponseCallback;
import ai.milera.sdk.gi.GatewayInteraction;
import ai.milera.sdk.gi.utils.GILocalStorage;
import android.app.Application;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Router homepages, served on loopback, classified to make, model and bundled config. */
@RunWith(RobolectricTestRunner.class)
public class GIClassifyTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private LanHost router;
  private WixiApiConsumer apiConsumer;

  @Before
  public void setUp() throws Exception {
    router = new LanHost();
    GILocalStorage.clear();
    GILocalStorage.GIGlobalKeyValueCache.put(RouterParameters.router_ip.name(), "http://" + router.address);
    GatewayInteraction.wixiNetworkTransport = router.transport(app);
    apiConsumer = router.apiConsumer(app);
  }

  @After
  public void tearDown() {
    router.close();
  }

  /**
   * The page is served at the root path. Success and error both complete the future, so an
   * unsupported page fails on the assertions and not by timing out.
   */
  private WixiClassifyResponse classify(String... page) throws Exception {
    router.pages.put("/", page);
    CompletableFuture<WixiClassifyResponse> result = new CompletableFuture<>();
    new GIClassify(app).classify(app, apiConsumer, new WixiClassifyResponseCallback() {
      @Override public void onSuccess(WixiClassifyResponse response) { result.complete(response); }
      @Override public void onError(WixiClassifyResponse response) { result.complete(response); }
    });
    return result.get(10, TimeUnit.SECONDS);
  }

  @Test
  public void titleNamesMakeAndModel() throws Exception {
    WixiClassifyResponse r = classify("200", "<html><head><title>TP-LINK TL-WR841N</title></head><body/></html>");
    assertEquals("TP-LINK", r.getMake());
    // The model comes back in lower case while the make keeps its case, and the cached node slug
    // joins the two.
    assertEquals("tl-wr841n", r.getModel());
    assertTrue(r.isSupported());
    assertEquals("tp-link_tl-wr841n", GILocalStorage.GIGlobalKeyValueCache.get(RouterParameters.node_slug.name()));
  }

  @Test
  public void netgearLoginPageIsReadFromTheAuthenticateRealm() throws Exception {
    WixiClassifyResponse r = classify("401",
        "<html><body>401 Unauthorized Access to this resource is denied, your client has not supplied the correct authentication.</body></html>",
        "WWW-Authenticate", "Basic realm=\"NETGEAR R7000\"");
    assertEquals("netgear", r.getMake());
    assertEquals("R7000", r.getModel());
    assertTrue(r.isSupported());
    // Here the node slug is the make alone, with no model part.
    assertEquals("netgear", r.getNode_slug());
  }

  @Test
  public void tokenTableFindsTheModelInThePage() throws Exception {
    WixiClassifyResponse r = classify("200", "<html><body><p>Welcome to F@ST3864AC</p></body></html>");
    assertEquals("Sagemcom", r.getMake());
    // The slug's model part is lower case and has no @, unlike the token in the page.
    assertEquals("sagemcom_fast3864ac", r.getNode_slug());
    assertTrue(r.isSupported());
  }
}
