/*
 * Exercises request building and action execution against the shared static key-value cache, which
 * is cleared before each test. The placeholder tests build attributes with attr and check
 * substitution, generation and what gets stored. The fallback test serves a failing login page and
 * a working status page on a loopback host, then runs the same login action twice.
 */
package ai.milera.sdk.gi.requesthandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ai.milera.sdk.LanHost;
import ai.milera.sdk.gi.GatewayInteraction;
import ai.milera.sdk.gi.model.RouterParameters;
import ai.milera.sdk.gi.model.config.Action;
import ai.milera.sdk.gi.model.config.Config;
import ai.milera.sdk.gi.model.config.Failure;
import ai.milera.sdk.gi.model.config.PostData;
import ai.milera.sdk.gi.model.config.UpdateAttrs;
import ai.milera.sdk.gi.model.config.Url;
import ai.milera.sdk.gi.model.response.config.WixiConfigResponse;
import ai.milera.sdk.gi.model.response.config.WixiConfigResponseCallback;
import ai.milera.sdk.gi.utils.GILocalStorage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RequestBuilderTest {
  private final Map<String, String> cache = GILocalStorage.GIGlobalKeyValueCache;

  @Before
  public void clear() {
    cache.clear();
  }

  private static UpdateAttrs attr(String name, String map, String type, boolean generate) {
    UpdateAttrs attrs = new UpdateAttrs();
    attrs.setName(name);
    attrs.setMap(map);
    attrs.setType(type);
    attrs.setGenerate(generate);
    return attrs;
  }

  @Test
  public void postBodyTakesStoredValuesAndGeneratesMissingOnes() {
    cache.put(RouterParameters.admin_name.name(), "admin");
    PostData postData = new PostData();
    // Each placeholder in the body is replaced by the value found under its attribute's map key.
    postData.setBody("user=$USER&nonce=$NONCE");
    postData.setUpdateAttrs(Arrays.asList(
        attr("$USER", RouterParameters.admin_name.name(), "string", false),
        attr("$NONCE", "nonce", "hex16", true)));
    Url url = new Url();
    url.setPostData(postData);

    // $USER comes from the stored admin name. $NONCE has nothing stored, so a 16-digit lowercase
    // hex value is generated and saved under "nonce".
    String body = RequestBuilder.buildPostBody(new Action(), url);

    String nonce = cache.get("nonce");
    assertTrue(nonce.matches("[0-9a-f]{16}"));
    assertEquals("user=admin&nonce=" + nonce, body);
    // a second body reuses the stored nonce
    assertEquals("user=admin&nonce=" + nonce, RequestBuilder.buildPostBody(new Action(), url));
  }

  @Test
  public void generatedValuesNeverReplaceStoredCredentials() {
    cache.put(RouterParameters.admin_password.name(), "secret");
    // generate is false but generateNew is true, so a fresh value is made even though one is
    // stored.
    UpdateAttrs pass = attr("$P", RouterParameters.admin_password.name(), "hex16", false);
    pass.setGenerateNew(true);

    String content = RequestBuilder.updateAttrs(new Action(), pass, "p=$P", null);

    assertTrue(content.matches("p=[0-9a-f]{16}"));
    // The fresh value goes only into the content, and the stored password stays as it was.
    assertEquals("secret", cache.get(RouterParameters.admin_password.name()));
  }

  private static Action action(String name, String path, int port) {
    Url url = new Url();
    url.setUrl(path);
    Action action = new Action();
    action.setAction(name);
    action.setUrls(Collections.singletonList(url));
    // The ports are a mutable list, so whatever executeAction does to them carries over into the
    // second run.
    action.setPorts(new ArrayList<>(Collections.singletonList(port)));
    return action;
  }

  @Test
  public void fallbackActionKeepsItsPortsForTheNextRun() throws Exception {
    try (LanHost host = new LanHost()) {
      GatewayInteraction.wixiNetworkTransport = host.transport(RuntimeEnvironment.getApplication());
      host.pages.put("/login", new String[] {"401", "denied"});
      host.pages.put("/status", new String[] {"200", "ok"});
      int port = host.server.getAddress().getPort();
      // The stored IP has no port, so the request only reaches the host through the port listed on
      // the action.
      cache.put(RouterParameters.router_ip.name(), "http://127.0.0.1");
      Action login = action("login", "/login", port);
      // 401 is listed as a failure status, so the login page's 401 sends execution on to the
      // status action.
      login.setFailure(new Failure(Collections.singletonList(401), null));
      login.setIfFailExecuteNext("status");
      Config config = new Config();
      HashMap<String, Action> map = new HashMap<>();
      map.put("login", login);
      map.put("status", action("status", "/status", port));
      config.setActionsMap(map);
      // Two runs check that the fallback still works after the first run has used the login
      // action.
      for (int run = 0; run < 2; run++) {
        CompletableFuture<String> result = new CompletableFuture<>();
        HttpExecutor.getInstance().executeAction(config, "login", new WixiConfigResponseCallback() {
          @Override public void onSuccess(WixiConfigResponse r) { result.complete(r.getResponseText()); }
          // The error prefix makes a failed run show up as a mismatch against "ok" and not as a
          // timeout.
          @Override public void onError(WixiConfigResponse r) { result.complete("error " + r.getResponseText()); }
        });
        assertEquals("ok", result.get(5, TimeUnit.SECONDS));
      }
    }
  }
}
