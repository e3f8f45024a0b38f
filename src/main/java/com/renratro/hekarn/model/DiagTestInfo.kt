/*
 * Immutable pair of a DiagTest and a DiagEngine; equality compares both.
 */
package com.renratro.hekarn.model

import com.renratro.diag.engine.DiagEngine
import com.renratro.hekarn.core.model.DiagTest

internal data class DiagTestInfo(val diagTest: DiagTest, val diagEngine: DiagEngine)
