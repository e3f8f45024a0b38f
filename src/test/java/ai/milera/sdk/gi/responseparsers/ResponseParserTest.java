/*
 * Checks that ResponseParser, given a list of GetAttrs and a response body, extracts values and
 * stores each in the static GILocalStorage.GIGlobalKeyValueCache under the attribute's map key.
 * The tests cover XPath on XML, slash-separated JSON paths with array indexes, a JavaScript
 * variable read from a script with its escapes decoded, and a login fill value whose handling
 * reads the config held by the GatewayInteraction singleton. The cache and the singleton outlive a
 * single test, so the cache is cleared before each test and the swapped config is put back in a
 * finally block.
 */
package ai.milera.sdk.gi.responseparsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import ai.milera.sdk.gi.GatewayInteraction;
import ai.milera.sdk.gi.model.config.Action;
import ai.milera.sdk.gi.model.config.Config;
import ai.milera.sdk.gi.model.config.GetAttrs;
import ai.milera.sdk.gi.model.config.JSPath;
import ai.milera.sdk.gi.model.config.SoftwareVersionMapping;
import ai.milera.sdk.gi.utils.GILocalStorage;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResponseParserTest {
  /**
   * The parser writes into this static map, so the tests read results from it directly.
   */
  private final Map<String, String> cache = GILocalStorage.GIGlobalKeyValueCache;

  @Before
  public void clear() {
    cache.clear();
  }

  private static GetAttrs attrs(String map) {
    GetAttrs attrs = new GetAttrs();
    attrs.setMap(map);
    return attrs;
  }

  @Test
  public void xpathReadsTheFirstMatchOfAnXmlResponse() {
    GetAttrs fw = attrs("firmware");
    fw.setXpaths(Collections.singletonList("/root/device/fw"));
    // Two fw elements match the path; the expected value is the first, 1.2.3, not 9.
    new ResponseParser(Collections.singletonList(fw), "<root><device><fw>1.2.3</fw><fw>9</fw></device></root>").parse();
    assertEquals("1.2.3", cache.get("firmware"));
  }

  @Test
  public void jsonPathWalksObjectsAndArrays() {
    GetAttrs model = attrs("model");
    // The index is zero-based: index 1 selects the second device, so the expected model is RAX40,
    // not A.
    model.setJsonPaths(Collections.singletonList("/devices[1]/model"));
    new ResponseParser(Collections.singletonList(model),
        "{\"devices\":[{\"model\":\"A\"},{\"model\":\"RAX40\"}]}").parse();
    assertEquals("RAX40", cache.get("model"));
  }

  @Test
  public void jsVariableIsReadUnquotedAndUnescaped() {
    GetAttrs token = attrs("token");
    JSPath path = new JSPath();
    path.setPath("sessionKey");
    path.setType("jsVariable");
    token.setJspaths(Collections.singletonList(path));
    new ResponseParser(Collections.singletonList(token),
        "<script>var other = 'x'; var sessionKey = 'ab\\x2Fc\\'d';</script>").parse();
    assertEquals("ab/c'd", cache.get("token"));
  }

  @Test
  public void huaweiLoginOfAnUnmappedVersionKeepsTheLoginMappingAndReadsOnward() throws Exception {
    SoftwareVersionMapping mapping = new SoftwareVersionMapping("formula", "admin");
    Action loginPost = new Action();
    loginPost.setMapping(mapping);
    Config config = new Config();
    config.setActionsMap(Collections.singletonMap("login_post", loginPost));
    Field field = GatewayInteraction.class.getDeclaredField("config"); // set from the cloud's classify answer
    field.setAccessible(true);
    // The previous config is saved so that the finally block can restore it on the singleton.
    Object before = field.get(GatewayInteraction.getInstance());
    field.set(GatewayInteraction.getInstance(), config);
    GetAttrs login = attrs("login");
    login.setFillValue("huawei_login");
    GetAttrs model = attrs("model");
    model.setJsonPaths(Collections.singletonList("/DeviceName"));
    try {
      new ResponseParser(Arrays.asList(login, model), "{\"DeviceName\":\"HG8245\",\"SoftwareVersion\":\"9.1\"}").parse();
    } finally {
      field.set(GatewayInteraction.getInstance(), before);
    }
    // assertSame proves that the login_post action still holds the exact mapping object, and the
    // next assertion proves that the attribute after the login one was still read.
    assertSame(mapping, loginPost.getMapping());
    assertEquals("HG8245", cache.get("model"));
  }
}
