package ai.milera.sdk.gi.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GiUtilsTest {
  @Test
  public void makesAndModelsMapToTheBundledConfigNames() {
    assertEquals("tp_link_tl_wr841n", GiUtils.getResourceName("tp-link", "tl-wr841n"));
    assertEquals("dlink", GiUtils.getResourceName("D-Link"));
    assertEquals("ad_dlink", GiUtils.getResourceName("ad_d-link"));
    assertEquals("sagemcom_fast5366 tn", GiUtils.getResourceName("sagemcom", "fast5366 tn"));
    assertEquals(GiUtils.UNKNOWN, GiUtils.getResourceName("d-link", "dir-850l"));
  }

  @Test
  public void upnpBaseKeepsSchemeHostAndPort() {
    assertEquals("http://192.0.2.1:5000", GiUtils.getUrlPartForUpnp("http://192.0.2.1:5000/rootDesc.xml"));
    assertEquals("http://192.0.2.1", GiUtils.getUrlPartForUpnp("http://192.0.2.1/desc.xml"));
  }
}
