/*
 * Holds either a success value or a failure exception, with two private subclasses implementing
 * each operation. On success, map and flatMap apply the function and onSuccess runs its action. On
 * failure, these pass the same exception along untouched, while onFailure, recover and
 * throwOnFailure act on it. Every callback method returns a Result, so calls chain.
 */
package com.renratro.diag.engine.util;

/**
 * Either a success value or a failure exception
 * @param <A> result value type
 * 
 */
@SuppressWarnings("ALL")
public abstract class Result<A> {
    public abstract <B> Result<B> map(Function<A, B> f);
    public abstract <B> Result<B> flatMap(Function<A, Result<B>> f);
    public abstract Result<A> onSuccess(Action1<A> a);
    public abstract Result<A> onFailure(Action1<RuntimeException> e);
    public abstract Result<A> recover(Function<RuntimeException, Result<A>> f);
    public abstract Result<A> throwOnFailure();
    public abstract A getOrDefault(A defaultValue);
    
    public static <A> Result<A> success(A a) {
        return new Success<>(a);
    }
    
    public static <A> Result<A> failure(String message) {
        return new Failure<>(message);
    }
    
    public static <A> Result<A> failure(RuntimeException e) {
        return new Failure<>(e);
    }
    
    /**
     * Checked exceptions are wrapped in a RuntimeException, so every failure holds one.
     */
    public static <A> Result<A> failure(Exception e) {
        return new Failure<>(new RuntimeException(e));
    }
        
    /**
     * Success sub-type of Result
     * @param <A> result value type
     */
    private static class Success<A> extends Result<A> {
        private final A a;
     
        Success(A a) {
            this.a = a;
        }

        @Override public <B> Result<B> map(Function<A, B> f) {
            // An exception thrown by f escapes the call rather than becoming a Failure.
            return new Success<>(f.apply(a));
        }

        @Override public <B> Result<B> flatMap(Function<A, Result<B>> f) {
            // The function's own Result is returned as is, so it may itself be a failure.
            return f.apply(a);
        }

        @Override public Result<A> onSuccess(Action1<A> a) {
            a.execute(this.a);
            return this;
        }

        @Override
        public A getOrDefault(A defaultValue) {
            return a;
        }

        @Override public Result<A> onFailure(Action1<RuntimeException> e) {
            // no failure, nothing to do
            return this;
        }

        @Override public Result<A> recover(Function<RuntimeException, Result<A>> f) {
            // no failure, nothing to do
            return this;
        }

        @Override public Result<A> throwOnFailure() {
            // no failure, nothing to do
            return this;
        }
    }
    
    /**
     * Failure sub-type of Result
     * @param <A> result value type
     */
    private static class Failure<A> extends Result<A> {
        final RuntimeException e;
        
        Failure(RuntimeException e) { this.e = e; }
        /**
         * A message alone is wrapped in a new RuntimeException.
         */
        Failure(String msg) { this.e = new RuntimeException(msg); }
        
        /**
         * Builds a new Failure around the same exception, since the value type changes.
         */
        @Override public <B> Result<B> map(Function<A, B> f)         { return new Failure<>(e); }
        @Override public <B> Result<B> flatMap(Function<A, Result<B>> f) { return new Failure<>(e); }
        @Override public Result<A> onFailure(Action1<RuntimeException> e)   { e.execute(this.e); return this; }

        @Override public Result<A> throwOnFailure() {
            // Rethrows the stored exception, which is why every failure keeps a RuntimeException.
            throw e;
        }

        @Override public Result<A> recover(Function<RuntimeException, Result<A>> f) {
            // The function decides the replacement, which can be a success or another failure.
            return f.apply(e);
        }
        
        @Override public A getOrDefault(A defaultValue) {
            return defaultValue;
        }
        
        @Override public Result<A> onSuccess(Action1<A> a)   { return this; }
    }
}
