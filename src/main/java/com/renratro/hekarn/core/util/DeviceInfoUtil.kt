/*
 * Turns the callback-based InfoGetter into a suspend call. The caller suspends until the getter
 * reports either a value or a RuntimeException.
 */
package com.renratro.hekarn.core.util

import android.content.Context
import com.renratro.diag.deviceinfo.InfoGetter
import com.renratro.diag.engine.util.Action1
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resumeWithException

object DeviceInfoUtil {
    suspend fun <T> awaitInfoGetterTransaction(context: Context, infoGetter: InfoGetter<T>): T = suspendCancellableCoroutine { cont ->
        infoGetter.subscribe(Action1<T> {
            // This passes a null onCancellation handler, so a value that arrives after
            // cancellation is simply dropped.
            cont.resume(it, null)
        }, Action1<RuntimeException> { exceptionResponse ->
            cont.resumeWithException(exceptionResponse)
        }).execute(context)
    }
}
