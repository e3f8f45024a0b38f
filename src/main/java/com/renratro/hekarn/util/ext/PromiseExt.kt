/*
 * Settles React promises for diagnostic tests with a bridge map holding the test name and its
 * result string; a null promise is never settled.
 */
package com.renratro.hekarn.util.ext

import com.renratro.diag.engine.result.DiagResult
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.fullstory.instrumentation.InstrumentInjector

internal fun Promise?.resolveTest(test: String, result: DiagResult, extraData: Any? = null) {
    val map = Arguments.createMap().apply {
        putString("test", test)
        putDiagResult("result", result)
        // Extras travel as toString text, and the key is omitted when extraData is null.
        extraData?.let { putString("extras", it.toString()) }
    }
    this?.resolve(map)
}

internal fun Promise?.rejectTest(
    test: String,
    result: DiagResult,
    errorCode: String? = null,
    errorMessage: String? = null,
    error: Throwable? = null
) {
    val map = Arguments.createMap().apply {
        // Rejections use the key name, where resolveTest uses test.
        putString("name", test)
        putDiagResult("result", result)
    }
    this?.reject(errorCode, errorMessage, error, map)
}

internal fun Promise?.rejectWithException(tag: String?, throwable: Throwable) {
    // The error is logged even if the promise is null.
    InstrumentInjector.log_e(tag, throwable.message, throwable)
    this?.reject(throwable)
}
