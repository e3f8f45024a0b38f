/*
 * Holds one diagnostic test's name and optional settings, with a mutable integer result and an
 * optional React Native promise and result callback.
 */
package com.renratro.hekarn.core.model

import com.renratro.diag.engine.result.DiagResult
import com.renratro.diag.engine.util.Action1
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableMap

data class DiagTest(val name: String,
                    var result: Int = -2,
                    val timeout: Int? = null,
                    val extras: Any? = null,
                    val promise: Promise? = null,
                    val configuration: ReadableMap? = null,
                    val decisionHandler: Action1<DiagResult>? = null)
