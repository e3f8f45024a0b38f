/*
 * Serves as the base for the app's React native modules. It supplies the module name, a
 * main-dispatcher coroutine scope that is cancelled on host destroy, and the shared
 * LocalizationModule.
 */
package com.renratro.hekarn.modules

import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.fullstory.instrumentation.InstrumentInjector
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

abstract class HekaNativeModule(
    val context: ReactApplicationContext,
    private val moduleName: String,
) : ReactContextBaseJavaModule(context), LifecycleEventListener {
    private val tag = moduleName
    val moduleScope = CoroutineScope(Job() + Dispatchers.Main)
    /**
     * LocalizationModule.of() without a context throws unless that module was created first, so it
     * must be built before any subclass.
     */
    val l10n = LocalizationModule.of()

    init {
        // The module is registered for host lifecycle callbacks through moduleScope, on the main
        // dispatcher.
        moduleScope.launch {
            context.addLifecycleEventListener(this@HekaNativeModule)
        }
    }

    override fun getName(): String = moduleName

    override fun onHostResume() {}

    override fun onHostPause() {}

    override fun onHostDestroy() {
        InstrumentInjector.log_d(tag, "onHostDestroy")
        // Cancelling ends the coroutines running in moduleScope, and the scope cannot start new
        // ones afterward.
        moduleScope.cancel()
    }
}
