// Stand-in for com.github.druk.rx2dnssd.Rx2DnssdBindable (rx2dnssd, not served): the Android flavour of
// Rx2Dnssd. Holds a Wi-Fi multicast lock while JmDNS runs, since Wi-Fi drops multicast without one.
package com.github.druk.rx2dnssd

import android.content.Context
import android.net.wifi.WifiManager

class Rx2DnssdBindable(context: Context) : Rx2Dnssd() {
    private val lock = (context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager)
        ?.createMulticastLock("rx2dnssd")?.apply { setReferenceCounted(false) }

    override fun onStart() {
        lock?.acquire()
    }

    override fun onStop() {
        lock?.release()
    }
}
