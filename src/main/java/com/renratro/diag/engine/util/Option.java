/*
 * Immutable optional value with two private variants. Some holds one value, and None is a single
 * shared instance cast to whatever type is asked for. On Some each operation applies or returns
 * the value. On None each returns none or runs the fallback, so fallbacks are computed only when
 * the value is empty.
 */
package com.renratro.diag.engine.util;

/**
 * Either a value or nothing; the Maybe counterpart of Result.
 * @param <A> value type
 */
public abstract class Option<A> {
    /**
     * On Some a null result from f still gives Some, not None. Wrap the result with fromNullable
     * to collapse it.
     */
    public abstract <B> Option<B> map(Function<A, B> f);
    public abstract A getOrElse(Function0<A> fallback);
    public abstract Option<A> orElse(Function0<Option<A>> fallback);
    /**
     * Runs the action only on Some and returns the same Option, so calls can keep chaining.
     */
    public abstract Option<A> also(Action1<A> action);

    /**
     * No null check, so some(null) yields a Some holding null, unlike fromNullable.
     */
    public static <A> Option<A> some(A a) {
        return new Some<>(a);
    }

    @SuppressWarnings("unchecked")
    public static <A> Option<A> none() {
        // The cast holds for any A because None stores no value.
        return (Option<A>) None.INSTANCE;
    }

    public static <A> Option<A> fromNullable(A a) {
        return a == null ? none() : some(a);
    }

    private static final class Some<A> extends Option<A> {
        private final A a;

        Some(A a) { this.a = a; }

        @Override public <B> Option<B> map(Function<A, B> f) { return new Some<>(f.apply(a)); }
        @Override public A getOrElse(Function0<A> fallback) { return a; }
        @Override public Option<A> orElse(Function0<Option<A>> fallback) { return this; }
        @Override public Option<A> also(Action1<A> action) { action.execute(a); return this; }
    }

    private static final class None<A> extends Option<A> {
        static final None<Object> INSTANCE = new None<>();

        @Override public <B> Option<B> map(Function<A, B> f) { return none(); }
        @Override public A getOrElse(Function0<A> fallback) { return fallback.apply(); }
        @Override public Option<A> orElse(Function0<Option<A>> fallback) { return fallback.apply(); }
        @Override public Option<A> also(Action1<A> action) { return this; }
    }
}
