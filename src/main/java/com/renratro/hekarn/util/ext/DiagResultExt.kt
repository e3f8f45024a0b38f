package com.renratro.hekarn.util.ext

import com.renratro.diag.engine.result.DiagResult

// Maps the numeric result code to the string reported to JS; unknown codes count as skipped.
internal fun DiagResult.convertToString(): String {
    // Only code 1 passes; -2, -1, 0, 3 and 4 fail, and any other code such as 2 reports SKIP.
    return when (diagResult) {
        1 -> "PASS"
        -2, -1, 0, 3, 4 -> "FAIL"
        else -> "SKIP"
    }
}
