package ai.milera.sdk.gi.upnp;

import static org.junit.Assert.assertEquals;

import ai.milera.sdk.LanHost;
import ai.milera.sdk.gi.GatewayInteraction;
import ai.milera.sdk.gi.model.upnp.UpnpCallBack;
import ai.milera.sdk.gi.model.upnp.UpnpCallBackResponse;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An IGD on loopback: its description and SCPD become actions, and each Get action is called. */
@RunWith(RobolectricTestRunner.class)
public class UPNPBuilderTest {
  @Test
  public void getActionsOfEveryServiceAreCalledAndTheirOutArgumentsRead() throws Exception {
    try (LanHost igd = new LanHost()) {
      GatewayInteraction.wixiNetworkTransport = igd.transport(RuntimeEnvironment.getApplication());
      igd.pages.put("/desc.xml", new String[] {"200", "<root><device><serviceList><service>"
          + "<serviceType>urn:schemas-upnp-org:service:WANIPConnection:1</serviceType>"
          + "<serviceId>urn:upnp-org:serviceId:WANIPConn1</serviceId>"
          + "<controlURL>/ctl/IPConn</controlURL><eventSubURL>/evt</eventSubURL><SCPDURL>/scpd.xml</SCPDURL>"
          + "</service></serviceList></device></root>"});
      igd.pages.put("/scpd.xml", new String[] {"200", "<scpd><actionList>"
          + "<action><name>GetExternalIPAddress</name><argumentList><argument><name>NewExternalIPAddress</name>"
          + "<direction>out</direction><relatedStateVariable>ExternalIPAddress</relatedStateVariable></argument>"
          + "</argumentList></action>"
          + "<action><name>ForceTermination</name></action>"
          + "</actionList></scpd>"});
      String soap = "<s:Envelope><s:Body><u:GetExternalIPAddressResponse>"
          + "<NewExternalIPAddress>203.0.113.7</NewExternalIPAddress></u:GetExternalIPAddressResponse></s:Body></s:Envelope>";
      igd.pages.put("/ctl/IPConn", new String[] {"200", soap});

      CompletableFuture<List<JSONObject>> actions = new CompletableFuture<>();
      CompletableFuture<List<String>> raw = new CompletableFuture<>();
      UPNPBuilder.getInstance().run("http://" + igd.address + "/desc.xml", new UpnpCallBack() {
        @Override public void onSuccess(UpnpCallBackResponse response) { actions.complete(response.getResponse()); }
        @Override public void onFetchAllRawXmlFiles(List<String> xmlFiles) { raw.complete(xmlFiles); }
      });

      List<JSONObject> results = actions.get(10, TimeUnit.SECONDS);
      assertEquals(1, results.size());
      assertEquals("GetExternalIPAddress", results.get(0).getString("name"));
      assertEquals("203.0.113.7", results.get(0).getJSONObject("response").getString("NewExternalIPAddress"));
      assertEquals(List.of(soap), raw.get(10, TimeUnit.SECONDS));
    }
  }
}
