package com.renratro.diag.engine.util;

/**
 * Single abstract method action that consumes a value of type A.
 */
public interface Action1<A> {
    /**
     * Returns nothing, so outcomes reach the caller only through side effects.
     */
    void execute(A a);
}
