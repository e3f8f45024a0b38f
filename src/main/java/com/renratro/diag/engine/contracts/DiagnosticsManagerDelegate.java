package com.renratro.diag.engine.contracts;

/**
 * The calls run in order: all-start, then start and complete for each test, then all-complete.
 */
public interface DiagnosticsManagerDelegate {

    /**
     * Indicate that Device Diagnostics Tests are about to start, it can be used for the start of a progress bar
     *
     */
    void onAllDiagTestsToStart();

    /**
     * Indicate that a Diagnostics Test named 'diagName' is about to start
     *
     * @param diagName Full name of the currently running test
     */
    void onDiagTestStarting(String diagName);

    /**
     * Indicate that a Diagnostics Test named 'diagName' results updated during test run.
     *
     * @param diagName               Full name of the currently finished test
     * @param currentFinishedSubTest Current finished test number, will be used for progress bar percentage if needed
     * @param data                   Payload for calling activity to use in any way (set to null as needed).
     */
    void onDiagTestComplete(String diagName, int currentFinishedSubTest, Object data);

    /**
     * Indicate that all Device Diagnostics Tests are Complete, and results are ready to be checked
     */
    void onAllDiagTestsComplete();
}
