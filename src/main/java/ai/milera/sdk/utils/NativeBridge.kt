package ai.milera.sdk.utils

import android.content.Context

import org.xbill.DNS.Lookup
import org.xbill.DNS.SimpleResolver
import org.xbill.DNS.Type

import java.time.Duration

/** DNS measurements for the health checks, on dnsjava. */
object NativeBridge {
    private val TIMEOUT: Duration = Duration.ofSeconds(5)

    /** The measurements run on dnsjava, so there is no native library to load. */
    fun loadLibraries(context: Context) {}

    /**
     * Milliseconds an A-record query for hostname takes at dnsServer, or -1 when it gets no
     * answer.
     */
    fun getDnsLatency(hostname: String, dnsServer: String): Float {
        val lookup = Lookup(hostname, Type.A)
        lookup.setResolver(SimpleResolver(dnsServer).apply { timeout = TIMEOUT })
        // With no cache, every call queries the server and times a real round trip.
        lookup.setCache(null)
        val start = System.nanoTime()
        lookup.run()
        // Nanoseconds to milliseconds, e.g. 23,400,000 ns gives 23.4.
        val elapsed = (System.nanoTime() - start) / 1_000_000f
        // Any result other than SUCCESSFUL, a missing host included, gives -1.
        return if (lookup.result == Lookup.SUCCESSFUL) elapsed else -1f
    }
}
