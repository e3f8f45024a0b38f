package com.renratro.diag.engine.util;

/**
 * Single abstract method function of two arguments.
 */
public interface Function2<A, B, C> {
    /**
     * Takes a first and b second, returning a C.
     */
    C apply(A a, B b);
}
