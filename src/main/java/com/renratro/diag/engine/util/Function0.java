package com.renratro.diag.engine.util;

/**
 * Single abstract method function of no argument, used to compute a fallback lazily.
 */
public interface Function0<A> {
    /**
     * Called only when the fallback is needed, as in getOrElse on none.
     */
    A apply();
}
