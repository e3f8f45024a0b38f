package com.renratro.diag.engine.util;

/**
 * Single abstract method Function interface that denotes a Function from A to B
 * @param <A> Function argument type
 * @param <B> Function return type
 */
public interface Function<A, B> {
    B apply(A a);
    /**
     * Applies f first, then this: compose(f).apply(x) equals apply(f.apply(x)).
     */
    default <C> Function<C, B> compose(Function<C, A> f) {
        return x -> apply(f.apply(x));
    }
}
