package ai.milera.sdk.api

import ai.milera.sdk.discovery.utils.SdkLogs
import android.content.SharedPreferences
import java.util.Stack
import java.util.UUID
import okhttp3.Interceptor
import okhttp3.Request
import org.json.JSONException
import org.json.JSONObject

/**
 * Class that manages Wixi user sessions. It saves and clears the session of your
 * Wixi Account, and provides the endpoint for your Wixi Module Client.
 *
 * @param wixiSharedPreferences Preferences where the session data is persisted
 * @param appPropSharedPreferences Preferences holding the app properties
 * @param partnerInfo Information about the partner using the SDK
 * @param environmentKey API Key associated with your model; when missing or unknown, the partner's default environment is used
 */
abstract class BaseSessionManager constructor(private val wixiSharedPreferences: SharedPreferences,
                                       private val appPropSharedPreferences: SharedPreferences,
                                       val partnerInfo:PartnerInfo,
                                       environmentKey: String?) {


    private val partnerId:String = partnerInfo.partnerId

    /**
     * The [WixiEnvironment] to be used based on the environmentKey.
     */
    private val environment = environmentKey?.let { environmentKeys[it] } ?: defaultEnv()

    /**
     * Base API endpoint URL for the current environment.
     */
    private val baseUrl = environment.url

    /**
     * Base API endpoint for the current environment.
     */
    val endpoint = "https://${baseUrl}"

    /**
     * Prefixes each hash with "sha256/", the pin format OkHttp's CertificatePinner expects.
     */
    private fun sha256Certs(): Array<String> = environment.certHashes.map { "sha256/$it" }.toTypedArray()

    /**
     * This is a fresh random ID for each manager instance. It is sent as X-WXGoID and logged with
     * each discovery and health ID so they can be correlated.
     */
    val goId: String = UUID.randomUUID().toString()
    /**
     * Discovery and health IDs are kept on stacks so that a cancel pops the most recent session
     * pushed.
     */
    private val discoveryIdStack: Stack<String> = Stack()
    private val healthIdStack: Stack<String> = Stack()
    var discoverId: String? = null
        private set
    var advancedDiscoveryId: String? = null
        private set
    var healthId: String? = null
        private set

    /**
     * Unique Wixi-assigned ID of the client. This will be present once a session has been saved
     * with [saveSession].
     */
    var clientId: String? = null
        get() {
            field?.let { return it }
            // The two Prod environments use the bare "clientId" key. Every other environment gets
            // an environment-suffixed key, so sessions from different environments never overwrite
            // each other. A null read is not cached, so preferences are read again on every access
            // until a value exists.
            val id = if (environment == WixiEnvironment.CatalinaProd || environment == WixiEnvironment.RenratroProd) {
                wixiSharedPreferences.getString("clientId", null)
            } else {
                wixiSharedPreferences.getString("clientId.${environment}", null)
            }
            field = id
            return id
        }
        private set

    /**
     * Auth token associated with the current logged in client. This will be present once a session
     * has been saved with [saveSession].
     */
    var authToken: String? = null
        get() {
            // This uses the same key scheme as clientId and must stay in step with saveSession and
            // destroySession.
            field?.let { return it }
            val token = if (environment == WixiEnvironment.CatalinaProd || environment == WixiEnvironment.RenratroProd) {
                wixiSharedPreferences.getString("authToken", null)
            } else {
                wixiSharedPreferences.getString("authToken.${environment}", null)
            }
            field = token
            return token
        }
        private set

    /**
     * JWT associated with the current logged in client, read from the stored app properties.
     * It is empty when the app properties hold no JWT or cannot be decoded.
     */
    var jwtToken: String? = null
        get() {
            // Any non-null result is cached, including the empty string used for "no JWT". The
            // preferences are therefore parsed at most once until destroySession resets the field
            // to null.
            field?.let { return it }
            var jwtToken: String?
            try {
                val appProps = appPropSharedPreferences.getString("appProps", "")!!
                if (!appProps.isBlank()) {
                    val appPropsJson = JSONObject(appProps)
                    val jwtPresent = appPropsJson.optString("jwt")
                    if (!jwtPresent.isNullOrBlank()) {
                        // optString turns non-string values into text, so this strict cast is what
                        // rejects a non-string "jwt". The exception below then turns that into "".
                        jwtToken = appPropsJson.get("jwt") as? String
                        if (jwtToken == null) throw JSONException("JWT value not in String format")
                        SdkLogs.s("SessionManager", "JWT included in app properties.")
                        field = jwtToken

                    } else {
                        SdkLogs.s("SessionManager", "JWT not included in app properties.")
                        jwtToken = ""
                        field = jwtToken
                    }
                } else {
                    SdkLogs.s("SessionManager", "JWT not included in app properties.")
                    jwtToken = ""
                    field = jwtToken
                }
            } catch (e: JSONException) {
                jwtToken = ""
                field = jwtToken
                SdkLogs.s("SessionManager", "JWT not decoded in app properties.")
            }
            return jwtToken
        }
        private set

    /**
     * Constructor-time log of the resolved endpoint. It runs after the property initialisers, so
     * environment is already set.
     */
    init {
        SdkLogs.s("SessionManager", endpoint)
    }

    /**
     * Method used to save session data for endpoint access. This will generally be data that needs
     * to be persisted across app restarts.
     */
    @Synchronized
    fun saveSession(enrollment: Enrollment) {
        // The fields are set first because apply() writes to disk asynchronously. Reads through
        // the getters see the new values immediately.
        clientId = enrollment.clientId
        authToken = enrollment.authToken
        val editor = wixiSharedPreferences.edit()
        if (environment == WixiEnvironment.CatalinaProd || environment == WixiEnvironment.RenratroProd) {
            editor.putString("clientId", enrollment.clientId)
            editor.putString("authToken", enrollment.authToken)
        } else {
            editor.putString("clientId.${environment}", enrollment.clientId)
            editor.putString("authToken.${environment}", enrollment.authToken)
        }
        editor.apply()
    }

    /**
     * Method used to clear the stored session data and end the open discovery and health sessions
     */
    @Synchronized
    fun destroySession() {
        val editor = wixiSharedPreferences.edit()
        if (environment == WixiEnvironment.CatalinaProd || environment == WixiEnvironment.RenratroProd) {
            editor.remove("clientId")
            editor.remove("authToken")
        } else {
            editor.remove("clientId.${environment}")
            editor.remove("authToken.${environment}")
        }
        editor.apply()
        // The fields are nulled after the removal, so the next getter call falls through to
        // preferences. Those no longer hold the keys, so it returns null.
        clientId = null
        authToken = null
        jwtToken = null
        // Each cancel pops only one ID from its stack, not all of them.
        cancelDiscoverySession()
        cancelHealthSession()
    }

    /**
     * Method used to initiate a discovery session
     */
    fun initDiscoverySession() {
        // The null check sits outside the lock. discoverId is only ever assigned here, so only the
        // first call on an instance creates and pushes an ID. Later calls do nothing.
        if (discoverId == null) {
            synchronized(discoveryIdStack) {
                val newDiscoverId = UUID.randomUUID().toString()
                discoverId = newDiscoverId
                discoveryIdStack.push(newDiscoverId)
                // advancedDiscoveryId starts out equal to the new discovery ID. A successful
                // cancel may later change it.
                advancedDiscoveryId = discoverId
            }
            SdkLogs.s("SessionManager", "GoID: $goId DiscoverID: $discoverId")
        }
    }

    /**
     * Cancels previous discovery session
     */
    fun cancelDiscoverySession(discoveryCompletedSuccessfully: Boolean = false) {
        // An empty stack makes this a no-op. On success, the top ID is recorded as
        // advancedDiscoveryId before it is popped.
        if (discoveryIdStack.isNotEmpty()) {
            if (discoveryCompletedSuccessfully) {
                advancedDiscoveryId = discoveryIdStack.peek()
            }
            discoveryIdStack.pop()
        }
    }

    /**
     * Method used to initiate a health session
     */
    fun initHealthSession() {
        // As with discovery, healthId is only assigned here, so a single ID is created per
        // instance.
        if (healthId == null) {
            synchronized(healthIdStack) {
                val newHealthId = UUID.randomUUID().toString()
                healthId = newHealthId
                healthIdStack.push(newHealthId)
            }
            SdkLogs.s("SessionManager", "GoID: $goId HealthID: $healthId")
        }
    }

    /**
     * Cancels previous health session ID
     */
    fun cancelHealthSession() {
        if (healthIdStack.isNotEmpty()) {
            healthIdStack.pop()
        }
    }

    /**
     * Applies the user agent and SDK version headers to the request, plus the client, auth token
     * and GO ID headers when authed
     *
     * @param request Request to add headers to
     *
     * @return Request with new headers applied
     */
    fun setHeaders(request: Request): Request {
        val builder = request.newBuilder()
        // addHeader keeps any existing value. header() below replaces one, so the auth headers
        // never appear twice.
        builder.addHeader("User-Agent", userAgent)
        builder.addHeader("X-WXSdkVersion", sdkVersion)
        // The client, auth token and GoID headers are sent only when a non-empty auth token
        // exists.
        if (isAuthed()) {
            clientId?.let {
                builder.header("X-WXClientID", it)
            }
            authToken?.let {
                builder.header("X-WXAuthToken", it)
            }
            builder.header("X-WXGoID", goId)
        }
        return builder.build()
    }

    /**
     * "ping" is appended directly to endpoint with no separator added.
     */
    fun  getPingEndpoint()  = "${endpoint}ping"

    /**
     * Checks whether user has an authToken associated with them
     *
     * @return true if token exists, false otherwise
     */
    fun isAuthed() = authToken?.let {
        // An empty stored token counts as not authed, the same as a missing one.
        it.isNotEmpty()
    } ?: false

    /**
     * Creates the interceptor used to log API traffic
     */
    abstract fun constructLoggingInterceptor(): Interceptor

    private fun defaultEnv() : WixiEnvironment {
      // partnerId is matched exactly and case-sensitively. Any other value, including an empty
      // one, maps to CatalinaProd.
      return when (partnerId) {
            verizonPartnerId -> {
                WixiEnvironment.RenratroProd
            }
            verizonTechCoachPartnerId -> {//Override techcoach env to renratro prod env
                WixiEnvironment.RenratroProd
            }
            renratroPartnerId -> {
                WixiEnvironment.RenratroProd
            }
            id8PartnerId -> {
                WixiEnvironment.RenratroProd
            }
            attProTechPartnerId -> {
                WixiEnvironment.RenratroProd
            }

            else -> {
                WixiEnvironment.CatalinaProd
            }
        }
    }

    companion object {

        private const val renratroPartnerId = "renratro"
        private const val id8PartnerId = "id8"
        private const val verizonPartnerId = "verizon"
        private const val verizonTechCoachPartnerId = "verizontechcoach"
        private const val attProTechPartnerId = "attprotech"
        private const val userAgent = "Wixi SDK Android 2.24.5 release"
        private const val sdkVersion = "2.24.5"
        /**
         * The keys are matched exactly against environmentKey. This map is the only way to select
         * a non-default environment.
         */
        private val environmentKeys = mapOf(
                "f89b206c524811e8a646dac000236451" to WixiEnvironment.CatalinaTst,
                "99a9440e94d24309aa4037adb8e01bd4" to WixiEnvironment.CatalinaDev,
                "a4307e6c62f24799b5abe632fad37fa5" to WixiEnvironment.CatalinaQa,
                "9aaa7f5c7a574f05a08f5bd1833d183f" to WixiEnvironment.CatalinaStg,
                "a6eda62c58784a56bc9cf85c2ba1d470" to WixiEnvironment.CatalinaProd,
                "5b5ec09a2e854759ae1bbaa4c49b9c32" to WixiEnvironment.RenratroProd,
                "d10907655d5f4c2cbc4a925c6af6c436" to WixiEnvironment.RenratroDev,
                "d32cd98c46b311e9a6f506bbe9c50a86" to WixiEnvironment.RenratroQa,
                "u37cd11e56f872g8t4s782ggw7r60c42" to WixiEnvironment.RenratroStaging,
                "fd5d78e5b2b837f2a48d068385e3f7f1" to WixiEnvironment.KDDIDev,
                "cc7619c7309c6b7674a89b006d9c2c81" to WixiEnvironment.KDDISQA,
                "1698992042c1f5058a779dff9c8d3c61" to WixiEnvironment.KDDIUAT,
                "dafb24992d6d908c85ac79641de7efd1" to WixiEnvironment.KDDISTG,
                "bb63ca48a62d3f824868a609d3ce08e1" to WixiEnvironment.KDDIProd
        )
    }
}
