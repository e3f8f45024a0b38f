/*
 * Holds a locale that JS sets through setLocale and that native code reads through getString.
 * getString resolves string resources in that locale instead of the device's configuration. The
 * first context passed to of() creates the single shared instance.
 */
package com.renratro.hekarn.modules

import android.content.res.Configuration
import androidx.annotation.StringRes
import com.renratro.hekarn.util.ext.getLocale
import com.renratro.hekarn.util.ext.getStringOrDefault
import com.renratro.hekarn.util.ext.rejectWithException
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import java.util.Locale

class LocalizationModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    private val tag = LocalizationModule::class.simpleName

    /**
     * The locale starts from the context's locale and changes only through setLocale.
     */
    var locale: Locale = reactContext.getLocale()
        private set

    companion object {
        private var instance: LocalizationModule? = null

        @JvmStatic
        fun of(reactContext: ReactApplicationContext? = null): LocalizationModule {
            // Unlike HardwareButtonModule.of, a later context never replaces the first instance.
            if (instance == null && reactContext != null) {
                instance = LocalizationModule(reactContext)
            }
            return instance as LocalizationModule
        }
    }

    @ReactMethod
    fun setLocale(options: ReadableMap, promise: Promise) {
        try {
            // A missing locale gives an empty string, which splits into one empty part.
            val localeParts = options.getStringOrDefault("locale", "").split("-")
            // Only the first two parts are used: "en-US" becomes language en and country US, and
            // "de" becomes de with no country.
            locale = Locale(localeParts[0], localeParts.getOrElse(1) { "" })
            promise.resolve(null)
        } catch (exception: Exception) {
            promise.rejectWithException(tag = tag, throwable = exception)
        }
    }

    fun getString(@StringRes resId: Int): String {
        // The configuration is copied so the shared resources keep their own locale, and a new
        // configuration context is built on every call.
        val configuration = Configuration(reactContext.resources.configuration).apply {
            setLocale(this@LocalizationModule.locale)
        }
        return reactContext.createConfigurationContext(configuration).resources.getString(resId)
    }

    override fun getName() = "LocalizationModule"
}
