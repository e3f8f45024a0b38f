/*
 * Reports fingerprint hardware presence as a DiagResult. start returns an action that ignores its
 * scheduler and calls the completion handler synchronously with the check's result, and stop does
 * nothing.
 */
package com.renratro.hekarn.core.interruptible

import android.content.Context
import android.content.pm.PackageManager
import android.hardware.fingerprint.FingerprintManager
import android.os.Build

import com.renratro.diag.diagnostics.InterruptibleDiagnostic
import com.renratro.diag.engine.result.DiagResult
import com.renratro.diag.engine.util.Action1
import com.renratro.diag.execution.Scheduler

class FingerprintDiagnostic constructor(val context: Context): InterruptibleDiagnostic {

  override fun start(completionHandler: Action1<DiagResult>): Action1<Scheduler> = Action1 {
    completionHandler.execute(checkFingerPrintAvailability(context))
  }

  override fun stop() {

  }

  private fun checkFingerPrintAvailability(context: Context): DiagResult {
    // Below API 23, or without the fingerprint feature, the result is DiagResult(-1). Otherwise it
    // is 1 when FingerprintManager reports hardware, and 0 when it doesn't or the service is
    // absent.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context.packageManager.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)) {
      ((context.getSystemService(Context.FINGERPRINT_SERVICE) as? FingerprintManager)?.isHardwareDetected == true).boolToResultPassFail()
    } else {
      DiagResult(-1)
    }
  }

}
