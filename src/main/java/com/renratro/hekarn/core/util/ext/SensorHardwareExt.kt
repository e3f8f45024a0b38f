/*
 * Turns a sensor's start/stop callbacks into a Flow, so each collector starts the sensor and
 * ending collection stops it.
 */
package com.renratro.hekarn.core.util.ext

import com.renratro.diag.hardware.sensors.SensorHardware

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

@ExperimentalCoroutinesApi
internal fun <T> SensorHardware<T>.startFlow(): Flow<T> = callbackFlow {
    val callback: (T) -> Unit = { value ->
        runCatching { offer(value) }
    }
    try {
        this@startFlow.start(callback)
    } catch (e: Exception) {
        close(e)
    }
    // Suspends until cancelled or closed, so stop runs even after a failed start.
    awaitClose { this@startFlow.stop() }
}
