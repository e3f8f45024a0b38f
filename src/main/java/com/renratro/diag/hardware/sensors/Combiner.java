/*
 * Joins two value streams. Each push stores the latest value for its side, and once both sides
 * hold a value it applies the curried function to the pair and passes the result to the action.
 * From then on, every push emits again, paired with the other side's last value.
 */
package com.renratro.diag.hardware.sensors;

import com.renratro.diag.engine.util.Action1;
import com.renratro.diag.engine.util.Function;

class Combiner<T1, T2, U> {
    private final Function<T1, Function<T2, U>> f;
    private final Action1<U> action;
    private T1 t1 = null;
    private T2 t2 = null;

    Combiner(Function<T1, Function<T2, U>> f, Action1<U> action) {
        this.f = f;
        this.action = action;
    }

    // Emits only once both inputs have received at least one value.
    private void emitIfNeeded() {
        if (t1 != null && t2 != null) {
            action.execute(f.apply(t1).apply(t2));
        }
    }

    void push1(T1 t1) {
        this.t1 = t1;
        emitIfNeeded();
    }

    void push2(T2 t2) {
        this.t2 = t2;
        emitIfNeeded();
    }
}
