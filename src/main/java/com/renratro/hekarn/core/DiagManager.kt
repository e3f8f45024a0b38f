package com.renratro.hekarn.core

import com.renratro.diag.engine.DiagEngine
import com.renratro.diag.engine.contracts.DiagnosticsManagerDelegate
import com.renratro.diag.engine.result.DiagResult
import com.renratro.diag.execution.Schedulers
import com.renratro.hekarn.core.model.DiagTest
import com.renratro.hekarn.model.DiagTestInfo
import com.renratro.hekarn.util.ext.rejectTest

/**
 * Runs each launched test on its own DiagEngine and keeps it by name until it completes. The
 * engine holds both delegates only weakly; the caller keeps them alive.
 */
internal class DiagManager(
    private val managerDelegate: DiagnosticsManagerDelegate,
    private val interactionDelegate: DiagEngine.InteractionDelegate
) {
    /**
     * Keyed by test name. An entry lives from launch until setRunningTestComplete or stopTest
     * removes it.
     */
    private val runningTests = mutableMapOf<String, DiagTestInfo>()

    fun getRunningTest(test: String): DiagTestInfo? = runningTests[test]

    fun setRunningTestComplete(test: String) {
        runningTests.remove(test)
    }

    /**
     * The test is stored before the engine starts, as the engine asks for its strategy by name.
     * A test whose name is already running is refused.
     */
    fun launchTest(test: DiagTest, onFailure: (Throwable) -> Unit) {
        // Only names are compared, so two different tests that share a name cannot run together.
        if (runningTests.containsKey(test.name)) {
            onFailure(IllegalStateException("Test already running: ${test.name}"))
            return
        }
        try {
            val engine = DiagEngine(listOf(test.name), interactionDelegate, null)
            engine.setDelegate(managerDelegate)
            runningTests[test.name] = DiagTestInfo(test, engine)
            engine.startTests(Schedulers.MAIN())
        } catch (e: Exception) {
            // Dropping the entry lets a test whose engine failed to start be launched again under
            // the same name.
            runningTests.remove(test.name)
            onFailure(e)
        }
    }

    /**
     * A stopped engine reports nothing more, so each pending test is rejected here.
     */
    fun stopTest(onFailure: (Throwable) -> Unit, onSuccess: () -> Unit) {
        try {
            // The entries are copied and the map is cleared before any engine stops. The loop then
            // walks a snapshot, and the map is already empty while the engines shut down.
            val tests = runningTests.values.toList()
            runningTests.clear()
            tests.forEach {
                it.diagEngine.forceStop()
                it.diagTest.promise.rejectTest(it.diagTest.name, DiagResult(2), "stopped", "Test stopped")
            }
            onSuccess()
        } catch (e: Exception) {
            onFailure(e)
        }
    }
}
