/*
 * Drives DiagEngine end to end on Robolectric's main looper, with a stub manager that records each
 * finished test as "name:result" plus a final "done". The private run helper builds an engine for
 * the given test names and InteractionDelegate, which picks a strategy per test. It starts the
 * engine on the main scheduler and drains the looper, so the assertions see every event that was
 * posted. The tests cover three cases: a Bluetooth support test driven by adapter state
 * broadcasts, result code 4 re-running a test, and timeouts with and without an
 * AutonomousStrategyDelegate.
 */
package com.renratro.diag.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import com.renratro.diag.diagnostics.InterruptibleDiagnostic;
import com.renratro.diag.diagnostics.bluetooth.BtDiagnostics;
import com.renratro.diag.engine.contracts.DiagnosticsManagerDelegate;
import com.renratro.diag.engine.result.DiagResult;
import com.renratro.diag.engine.util.Action1;
import com.renratro.diag.execution.AutonomousStrategyDelegate;
import com.renratro.diag.execution.Interval;
import com.renratro.diag.execution.Scheduler;
import com.renratro.diag.execution.Schedulers;
import com.renratro.diag.execution.Strategies;
import com.renratro.diag.hardware.bluetooth.BtHardware;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DiagEngineTest {
    /**
     * Ordered record of manager callbacks, which each test compares against an exact list, so an
     * extra or missing callback fails it.
     */
    private final List<String> events = new ArrayList<>();
    private final DiagnosticsManagerDelegate manager = new DiagnosticsManagerDelegate() {
        @Override public void onAllDiagTestsToStart() { }
        @Override public void onDiagTestStarting(String diagName) { }
        // Only completion callbacks are recorded; start notifications are ignored so the expected
        // lists stay short.
        @Override public void onDiagTestComplete(String diagName, int result, Object data) {
            events.add(diagName + ":" + result);
        }
        @Override public void onAllDiagTestsComplete() { events.add("done"); }
    };
    /**
     * Kept in a field so the delegate passed to the most recent run stays referenced for the whole
     * test.
     */
    private DiagEngine.InteractionDelegate interaction;

    private void run(DiagEngine.InteractionDelegate delegate, String... tests) {
        interaction = delegate;
        DiagEngine engine = new DiagEngine(Arrays.asList(tests), interaction, new DiagConfig());
        engine.setDelegate(manager);
        // Engine work is posted to the main scheduler, so nothing runs until the looper is idled
        // on the next line.
        engine.startTests(Schedulers.MAIN());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void sendBluetoothState(Intent intent) {
        // Delivers the broadcast, then idles the main looper so receivers and any callbacks they
        // post have finished before asserting.
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bluetoothSupportTurnsTheRadioOnReportsAndRestoresIt() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter starts off, so restoring it afterwards means turning it back off, which the
        // assertion on adapter.isEnabled checks.
        shadowOf(adapter).setEnabled(false);
        DiagEngine.InteractionDelegate bluetooth = (engine, test, decide) -> decide.execute(Strategies.autonomouslyExecute(test,
                BtDiagnostics.hardwareSupportDiagnostic(BtHardware.with(RuntimeEnvironment.getApplication())),
                Interval.seconds(10)));
        run(bluetooth, "bt");

        // the run switched the radio on; the ON broadcast passes the test and switches it back off
        sendBluetoothState(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        assertEquals(Arrays.asList("bt:1", "done"), events);
        assertFalse(adapter.isEnabled());

        // an adapter state broadcast without a state is an error, which fails the test
        events.clear();
        // A second run on the same adapter; events were cleared so only this run's outcome is
        // compared.
        run(bluetooth, "bt");
        sendBluetoothState(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        assertEquals(Arrays.asList("bt:0", "done"), events);
    }

    @Test
    public void resultCodeFourRunsTheTestAgain() {
        // One-element array used as a counter that the lambda can change: the first strategy
        // returns code 4, and every later one returns 1.
        int[] asked = {0};
        run((engine, test, decide) -> decide.execute(
                Strategies.hardcodedResult(new DiagResult(asked[0]++ == 0 ? 4 : 1))), "a");

        // Code 4 is reported and then the same test runs again; the second run's code 1 ends it.
        assertEquals(Arrays.asList("a:4", "a:1", "done"), events);
    }

    @Test
    public void timeoutFailsTheTestUnlessTheDelegateDecides() {
        // Diagnostic that never calls its completion handler, so only the strategy timeout can end
        // either test.
        InterruptibleDiagnostic silent = new InterruptibleDiagnostic() {
            @Override public Action1<Scheduler> start(Action1<DiagResult> completionHandler) { return s -> { }; }
            @Override public void stop() { }
        };
        AutonomousStrategyDelegate skipOnTimeout = new AutonomousStrategyDelegate() {
            @Override public void didStart(String test, Action1<DiagResult> interruptHandler) { }
            @Override public void didComplete(String test, DiagResult proposed, Action1<DiagResult> decision) { }
            // On timeout this delegate decides result 2 instead of letting the strategy fail the
            // test.
            @Override public void didTimeout(String test, Action1<DiagResult> decision) { decision.execute(new DiagResult(2)); }
        };
        run((engine, test, decide) -> decide.execute(test.equals("plain")
                ? Strategies.autonomouslyExecute(test, silent, Interval.seconds(1))
                : Strategies.autonomouslyExecute(test, silent, Interval.seconds(1), skipOnTimeout)), "plain", "delegated");

        // Each test has a 1-second interval and they run one after another, so 3 seconds of fake
        // time covers both timeouts (1 s + 1 s) with a margin.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Without a delegate the timeout yields 0; with one, the delegate's 2 is reported.
        assertEquals(Arrays.asList("plain:0", "delegated:2", "done"), events);
    }
}
