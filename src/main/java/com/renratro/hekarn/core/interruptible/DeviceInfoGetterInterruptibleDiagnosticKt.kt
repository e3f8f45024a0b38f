/*
 * Extension helpers: one wraps an InfoGetter with the default failure mapping, and the other maps
 * true to DiagResult(1) and false to DiagResult(0).
 */
package com.renratro.hekarn.core.interruptible

import android.content.Context

import com.renratro.diag.deviceinfo.InfoGetter
import com.renratro.diag.diagnostics.InterruptibleDiagnostic
import com.renratro.diag.engine.result.DiagResult

fun InfoGetter<DiagResult>.asInterruptibleDiagnostic(context: Context): InterruptibleDiagnostic {
  return DeviceInfoGetterInterruptibleDiagnostic(context, this)
}

fun Boolean.boolToResultPassFail(): DiagResult = if (this) DiagResult(1) else DiagResult(0)
