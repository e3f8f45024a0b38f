package ai.milera.sdk.gi.requesthandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ai.milera.sdk.gi.model.RouterParameters;
import ai.milera.sdk.gi.model.config.Action;
import ai.milera.sdk.gi.model.config.PostData;
import ai.milera.sdk.gi.model.config.UpdateAttrs;
import ai.milera.sdk.gi.model.config.Url;
import ai.milera.sdk.gi.utils.GILocalStorage;
import java.util.Arrays;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
    postData.setBody("user=$USER&nonce=$NONCE");
    postData.setUpdateAttrs(Arrays.asList(
        attr("$USER", RouterParameters.admin_name.name(), "string", false),
        attr("$NONCE", "nonce", "hex16", true)));
    Url url = new Url();
    url.setPostData(postData);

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
    UpdateAttrs pass = attr("$P", RouterParameters.admin_password.name(), "hex16", false);
    pass.setGenerateNew(true);

    String content = RequestBuilder.updateAttrs(new Action(), pass, "p=$P", null);

    assertTrue(content.matches("p=[0-9a-f]{16}"));
    assertEquals("secret", cache.get(RouterParameters.admin_password.name()));
  }
}
