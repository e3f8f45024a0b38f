/*
 * Lets React Native run autonomous diagnostics through a DiagManager that takes this module as
 * both its diagnostics delegate and its engine interaction delegate. startTest turns the options
 * map into a DiagTest that carries the caller's promise and hands it to the manager. The engine
 * then calls getStrategy, which picks a strategy from the test name, permissions and timeout. The
 * engine's completion callback finds the running test again, settles its stored promise and marks
 * it complete, so each start promise is settled from the engine side rather than inside startTest.
 */
package com.renratro.hekarn.modules

import com.renratro.diag.engine.DiagEngine
import com.renratro.diag.engine.contracts.DiagnosticExecutionStrategy
import com.renratro.diag.engine.contracts.DiagnosticsManagerDelegate
import com.renratro.diag.engine.result.DiagResult
import com.renratro.diag.engine.util.Action1
import com.renratro.diag.execution.AutonomousStrategyDelegate
import com.renratro.diag.execution.Interval
import com.renratro.diag.execution.Strategies
import com.renratro.hekarn.constants.permission.autonomousPermissions
import com.renratro.hekarn.core.DiagManager
import com.renratro.hekarn.core.autonomous.AutonomousDiagnostics
import com.renratro.hekarn.core.model.DiagTest
import com.renratro.hekarn.model.DiagTestInfo
import com.renratro.hekarn.util.PermissionUtil
import com.renratro.hekarn.util.ext.getIntOrDefault
import com.renratro.hekarn.util.ext.getStringOrDefault
import com.renratro.hekarn.util.ext.rejectTest
import com.renratro.hekarn.util.ext.rejectWithException
import com.renratro.hekarn.util.ext.resolveTest
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.fullstory.instrumentation.InstrumentInjector

class AutonomousModule(private val reactContext: ReactApplicationContext) :
  HekaNativeModule(reactContext, "AutonomousModule"),
  DiagnosticsManagerDelegate,
  DiagEngine.InteractionDelegate,
  AutonomousStrategyDelegate {

  /**
   * Built with this module for both delegate roles, so manager and engine callbacks all arrive in
   * the overrides below.
   */
  private val diagManager: DiagManager = DiagManager(this, this)
  private val tag = AutonomousModule::class.simpleName

  override fun onAllDiagTestsToStart() {
    InstrumentInjector.log_d(tag, "onAllDiagTestsToStart")
  }

  override fun onDiagTestStarting(test: String?) {
    InstrumentInjector.log_d(tag, "onDiagTestStarting: $test")
  }

  override fun onDiagTestComplete(test: String, result: Int, extraData: Any?) {
    InstrumentInjector.log_d(tag, "onDiagTestComplete: $test result: $result extraData: $extraData")
    // Looked up by name; a test the manager no longer tracks gets no promise settled, but it is
    // still marked complete below.
    val runningTest: DiagTestInfo? = diagManager.getRunningTest(test)
    runningTest?.run {
      // A result of 0 that carries a RuntimeException rejects with that exception; every other
      // combination resolves with the result and its extra data.
      if (result == 0) {
        when (extraData) {
          is RuntimeException ->
            diagTest.promise.rejectTest(test, DiagResult(result), error = extraData)

          else -> diagTest.promise.resolveTest(test, DiagResult(result), extraData)
        }
      } else {
        diagTest.promise.resolveTest(test, DiagResult(result), extraData)
      }
    }
    diagManager.setRunningTestComplete(test = test)
  }

  override fun onAllDiagTestsComplete() {
    InstrumentInjector.log_d(tag, "onAllDiagTestsComplete")
  }

  override fun didStart(test: String, decisionHandler: Action1<DiagResult?>) {
    InstrumentInjector.log_d(tag, "didStart: $test")
  }

  override fun didComplete(
    test: String,
    proposedResult: DiagResult,
    decisionHandler: Action1<DiagResult>
  ) {
    InstrumentInjector.log_d(tag, "didComplete: $test proposedResult: $proposedResult")
    // The engine's proposed result is accepted unchanged.
    decisionHandler.execute(proposedResult)
  }

  override fun didTimeout(test: String, decisionHandler: Action1<DiagResult>) {
    InstrumentInjector.log_d(tag, "didComplete: $test")
    // A timeout is reported to the engine as result 0, which onDiagTestComplete then handles like
    // any other result of 0.
    decisionHandler.execute(DiagResult(0))
  }

  override fun getStrategy(
    diagEngine: DiagEngine,
    test: String,
    strategyDecision: Action1<DiagnosticExecutionStrategy>
  ) {
    InstrumentInjector.log_d(tag, "getStrategy: $test diagEngine: $diagEngine")
    val runningTest: DiagTestInfo? = diagManager.getRunningTest(test)
    // A strategy is handed to the engine only for a test the manager has registered as running.
    runningTest?.run {
      val strategy =
        selectStrategy(test = diagTest, context = reactContext)
      strategyDecision.execute(strategy)
    }
  }

  @ReactMethod
  fun startTest(options: ReadableMap, promise: Promise) {
    // A missing timeout falls back to 0, which selectStrategy turns into its default interval.
    val diagTest =
      DiagTest(
        name = options.getStringOrDefault(key = "name", default = ""),
        timeout = options.getIntOrDefault(key = "timeout", defaultValue = 0),
        configuration = options.getMap("configuration"),
        promise = promise
      )
    diagManager.launchTest(
      test = diagTest,
      onFailure = { error ->
        promise.rejectWithException(tag, error)
      }
    )
  }

  @ReactMethod
  fun stopTest(promise: Promise) {
    // The promise resolves with null on success, or is rejected with the manager's error.
    diagManager.stopTest(
      onFailure = { error ->
        promise.rejectWithException(tag, error)
      },
      onSuccess = { promise.resolve(null) })
  }

  private fun selectStrategy(
    test: DiagTest,
    context: ReactApplicationContext
  ): DiagnosticExecutionStrategy {
    val name = test.name
    val interval: Interval
    // Found by test name; a name with no known strategy ends with a hardcoded result instead of
    // running.
    val strategy = AutonomousDiagnostics.getStrategy(testName = name)

    if (strategy == null) {
      InstrumentInjector.log_e(tag, "Invalid Autonomous Test: $name")
      return Strategies.hardcodedResult(DiagResult(2))
    }

    // A test with no listed permissions skips the check; one whose permissions fail
    // checkPermission gets the same hardcoded result as an unknown name.
    val permissions = autonomousPermissions[name]
    if (!permissions.isNullOrEmpty() && !PermissionUtil.checkPermission(context, permissions)) {
      InstrumentInjector.log_e(tag, "Permission/s not granted for :$name")
      return Strategies.hardcodedResult(DiagResult(2))
    }

    // Fall back to 15 seconds when no positive timeout is configured.
    val timeout = test.timeout
    // For example, a timeout of 30 gives Interval.seconds(30), while 0 or -5 gives 15 seconds.
    interval = if (timeout != null && timeout > 0) Interval.seconds(timeout.toLong()) else Interval.seconds(15L)

    // The strategy found above is a factory called with the context and the test's configuration
    // map, and this module is passed as the autonomous strategy delegate.
    return Strategies.autonomouslyExecute(name, strategy(context, test.configuration), interval, this)
  }
}
