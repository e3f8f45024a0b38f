/*
 * Wraps a block's value or thrown Exception in Result; Errors still propagate.
 */
package com.renratro.hekarn.core.util.ext

import com.renratro.diag.engine.util.Result

internal inline fun <A> runResult(block: () -> A): Result<A> =
    try {
        Result.success(block())
    } catch (e: Exception) {
        Result.failure(e)
    }
