/*
 * Specialises the base session manager by passing its two preference stores, partner info and
 * optional environment key straight to the parent. It changes only one thing: the HTTP logging
 * interceptor it supplies records nothing.
 */
package ai.milera.sdk.api

import android.content.SharedPreferences

import okhttp3.logging.HttpLoggingInterceptor

class WixiSessionManager(
    wixiSharedPreferences: SharedPreferences, appPropSharedPreferences: SharedPreferences,
    partnerInfo: PartnerInfo,
    environmentKey: String?
) : BaseSessionManager(wixiSharedPreferences, appPropSharedPreferences, partnerInfo,environmentKey) {

    /**
     * Builds the HTTP logging interceptor with logging turned off (NONE)*/
    override fun constructLoggingInterceptor(): HttpLoggingInterceptor {
        return HttpLoggingInterceptor().apply {
            level = HttpLoggingInterceptor.Level.NONE
        }
    }
}
