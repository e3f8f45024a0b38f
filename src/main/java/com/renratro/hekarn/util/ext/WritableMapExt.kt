/*
 * Writes a diagnostic result as its PASS, FAIL or SKIP string; null maps are ignored.
 */
package com.renratro.hekarn.util.ext

import com.renratro.diag.engine.result.DiagResult
import com.facebook.react.bridge.WritableMap

internal fun WritableMap?.putDiagResult(key: String, diagResult: DiagResult) {
    this?.putString(key, diagResult.convertToString())
}
