package ai.milera.sdk.managementhub

import ai.milera.sdk.api.WixiApiConsumer
import android.os.Handler
import java.util.concurrent.Callable

/**
 * One part of a snap (enrollment, discovery, health), run by WixiSnap on its executor; callbacks
 * go out through the handler.
 */
abstract class ManagementDelegate<T>(protected val apiConsumer: WixiApiConsumer, private val handler: Handler) : Callable<T> {
    abstract val result: T

    abstract override fun call(): T

    abstract fun cancel()

    fun notifyCallback(runnable: Runnable) {
        // Callbacks run on the handler's thread, which is the main thread in WixiSnap.
        handler.post(runnable)
    }
}
