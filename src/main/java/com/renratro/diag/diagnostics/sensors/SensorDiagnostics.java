/*
 * Factory methods for sensor diagnostics. Every method except sendsSignals builds a
 * SensorFilterBoolean, and they differ only in the predicate that ends the run. allValues first
 * folds the readings into a growing set through hardware.scan and then filters on that set.
 */
package com.renratro.diag.diagnostics.sensors;

import com.renratro.diag.diagnostics.InterruptibleDiagnostic;
import com.renratro.diag.engine.util.Function;
import com.renratro.diag.engine.util.Range;
import com.renratro.diag.hardware.sensors.SensorHardware;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public interface SensorDiagnostics {

    static <A> InterruptibleDiagnostic filter(SensorHardware<A> hardware, Function<A, Boolean> filter) {
        return new SensorFilterBoolean<>(hardware, filter);
    }

    static <A> InterruptibleDiagnostic isAlive(SensorHardware<A> hardware) {
        // Every reading passes, so the first reading from existing hardware gives 1.
        return new SensorFilterBoolean<>(hardware, val -> true);
    }

    static <A> InterruptibleDiagnostic sendsSignals(SensorHardware<A> hardware, int numberOfSignals) {
        return new MultipleSignalDiagnostic<>(hardware, numberOfSignals);
    }

    static <A extends Comparable<? super A>> InterruptibleDiagnostic outOfRange(SensorHardware<A> hardware, Range<A> range) {
        // Passes on the first reading outside the range; readings inside it are ignored.
        return new SensorFilterBoolean<>(hardware, val -> !range.contains(val));
    }

    static <A extends Comparable<? super A>> InterruptibleDiagnostic allValues(SensorHardware<A> hardware, Set<A> values) {
        // Readings {1, 3, 2} against values {1, 2} give states {1}, {1}, {1, 2}, and the last
        // state satisfies containsAll.
        return filter(hardware.scan(
                Collections.<A>emptySet(),
                state -> curr -> {
                    // A reading outside the wanted set returns the same state object unchanged.
                    if (!values.contains(curr)) {
                        return state;
                    }

                    // Copies the state instead of adding to it, so earlier states are never
                    // altered.
                    Set<A> result = new HashSet<>(state);
                    result.add(curr);
                    return result;
                }
        ), found -> found.containsAll(values));
    }
}
