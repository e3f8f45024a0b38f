/*
 * Supplies the base transport's three OkHttp clients, each built lazily once from a builder the
 * base class provides. Only the main client adds authentication, answering digest or basic
 * challenges with router admin credentials read from the global key-value cache, and "default" for
 * both when either is missing. Its getter re-reads the cache on every access.
 */
package ai.milera.sdk.api

import ai.milera.sdk.gi.model.RouterParameters
import ai.milera.sdk.gi.utils.GILocalStorage.GIGlobalKeyValueCache

import android.net.ConnectivityManager

import com.burgstaller.okhttp.AuthenticationCacheInterceptor
import com.burgstaller.okhttp.CachingAuthenticatorDecorator
import com.burgstaller.okhttp.DispatchingAuthenticator
import com.burgstaller.okhttp.basic.BasicAuthenticator
import com.burgstaller.okhttp.digest.CachingAuthenticator
import com.burgstaller.okhttp.digest.Credentials
import com.burgstaller.okhttp.digest.DigestAuthenticator

import java.util.concurrent.ConcurrentHashMap

import okhttp3.Authenticator
import okhttp3.OkHttpClient

class MainNetworkTransport(connectivityManager: ConnectivityManager, sessionManager: WixiSessionManager) : BaseMainNetworkTransport(connectivityManager, sessionManager) {

    /**
     * Runs on the first read of okHttpClient; the same map goes to both the caching decorator and
     * the interceptor, so they share one authenticator cache.
     */
    private val client: OkHttpClient by lazy {
        val authCache: MutableMap<String, CachingAuthenticator> = ConcurrentHashMap()
        credentials = Credentials(
            GIGlobalKeyValueCache.get(RouterParameters.admin_name.name) ?: "",
            GIGlobalKeyValueCache.get(RouterParameters.admin_password.name) ?: "",
        )

        // Fall back to default credentials when none are stored
        if (credentials?.userName.isNullOrEmpty() || credentials?.password.isNullOrEmpty()) {
            credentials = Credentials("default", "default")
        }

        val basicAuthenticator = BasicAuthenticator(credentials!!)
        val digestAuthenticator = DigestAuthenticator(credentials!!)

        // Chooses the authenticator by the scheme named in the server's challenge.
        val authenticator: Authenticator = DispatchingAuthenticator.Builder()
            .with("digest", digestAuthenticator)
            .with("basic", basicAuthenticator)
            .build()

        val builder = this.clientBuilder()
            .authenticator(CachingAuthenticatorDecorator(authenticator, authCache))
            .addInterceptor(AuthenticationCacheInterceptor(authCache))

        builder.build()
    }

    /**
     * Stays null until the client is first built, so on the first okHttpClient read the getter's
     * updates are skipped and the values set during the build apply.
     */
    private var credentials: Credentials? = null

    override val okHttpClient: OkHttpClient
        get() {
            val storedName = GIGlobalKeyValueCache.get(RouterParameters.admin_name.name)
            val storedPassword = GIGlobalKeyValueCache.get(RouterParameters.admin_password.name)
            // When either stored value is empty, the "default" fallback is kept, matching the
            // empty check used when the client is built.
            val useDefault = storedName.isNullOrEmpty() || storedPassword.isNullOrEmpty()
            // Changes the object both authenticators were built with instead of rebuilding the
            // client; for example, stored name admin with an empty password gives default/default.
            credentials?.userName = if (useDefault) "default" else storedName
            credentials?.password = if (useDefault) "default" else storedPassword
            return client
        }

    /**
     * Built without any authenticator, like apiClient below.
     */
    private val binaryClient: OkHttpClient by lazy {
        val builder = this.binaryClientBuilder()
        builder.build()
    }

    override val binaryOkHttpClient: OkHttpClient
        get() = binaryClient

    private val apiClient: OkHttpClient by lazy {
        val builder = this.apiClientBuilder()
        builder.build()
    }

    override val apiOkHttpClient: OkHttpClient
        get() = apiClient
}
