package com.renratro.host;

import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.RouteInfo;
import java.net.InetAddress;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Sets what Robolectric's ConnectivityManager reports: no network, or one Wi-Fi network with internet and this gateway. */
public final class Lan {
  private Lan() {}

  /**
   * Clears every network and returns the shadow, so wifi can add its own network to an empty list.
   */
  public static ShadowConnectivityManager none() {
    ShadowConnectivityManager cm = shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class));
    cm.clearAllNetworks();
    return cm;
  }

  public static void wifi(String gateway) throws Exception {
    // The one-argument form asks for a validated network.
    wifi(gateway, true);
  }

  public static void wifi(String gateway, boolean internet) throws Exception {
    ShadowConnectivityManager cm = none();
    Network network = ShadowNetwork.newInstance(7);
    cm.addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
    shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    // The network always has the INTERNET capability; VALIDATED is added only when internet is
    // true, so wifi(gateway, false) gives a network that claims internet without being validated.
    if (internet) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    cm.setNetworkCapabilities(network, caps);
    LinkProperties link = new LinkProperties();
    link.setInterfaceName("wlan0");
    // A null destination makes this the default route, with the gateway as its next hop.
    link.addRoute(new RouteInfo(null, InetAddress.getByName(gateway), "wlan0", RouteInfo.RTN_UNICAST));
    link.addDnsServer(InetAddress.getByName(gateway));
    cm.setLinkProperties(network, link);
  }
}
