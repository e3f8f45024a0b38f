/*
 * Wraps an InfoGetter as an InterruptibleDiagnostic. start returns an action that, once given a
 * scheduler, subscribes to the getter and runs it with the stored context. Each outcome is
 * rescheduled onto that scheduler before it reaches the completion handler.
 */
package com.renratro.hekarn.core.interruptible

import android.content.Context

import com.renratro.diag.deviceinfo.InfoGetter
import com.renratro.diag.diagnostics.InterruptibleDiagnostic
import com.renratro.diag.engine.result.DiagResult
import com.renratro.diag.engine.util.Action1
import com.renratro.diag.execution.Scheduler

class DeviceInfoGetterInterruptibleDiagnostic(
    val context: Context,
    val getter: InfoGetter<DiagResult>,
    val transformFailure: (RuntimeException) -> DiagResult = {DiagResult(0,it)}) : InterruptibleDiagnostic {
  override fun start(completionHandler: Action1<DiagResult>): Action1<Scheduler> = Action1 { scheduler ->
    getter
        .subscribe(
            { value ->
              scheduler.schedule {
                completionHandler.execute(value)
              }
            },
            { value ->
              scheduler.schedule {
                // Failures reach the handler as the result built by transformFailure, which
                // defaults to DiagResult(0, exception).
                completionHandler.execute(transformFailure(value))
              }
            }
        ).execute(context)
  }

  override fun stop() {}
}
