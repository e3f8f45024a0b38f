package com.renratro.diag.execution;

import com.renratro.diag.engine.util.Action1;

/**
 * Pairs a duration with a handler that accepts a Runnable; it only holds both values.
 */
public class Timeout {

    public final Action1<Runnable> handler;

    public final Interval duration;

    public Timeout(Interval timeout, Action1<Runnable> handler) {
        this.handler = handler;
        this.duration = timeout;
    }

}
