/*
 * Immutable duration in milliseconds, or a special never value. The unit factories chain down to
 * millis; for example, minutes(2) becomes seconds(120), then millis(120000).
 */
package com.renratro.diag.execution;

public class Interval {

    private final long ms;
    /**
     * Schedulers check this flag rather than the millisecond count, so never stays distinct from a
     * zero-length interval.
     */
    private final boolean never;

    /**
     * Only reachable through never(); the zero here is not a real delay.
     */
    private Interval() {
        this.ms = 0;
        this.never = true;
    }

    private Interval(long ms) {
        this.ms = ms;
        this.never = false;
    }

    boolean isNever() {
        return this.never;
    }

    public long milliseconds() {
        return this.ms;
    }

    public static Interval millis(long millis) {
        return new Interval(millis);
    }

    public static Interval seconds(long seconds) {
        return Interval.millis(1000 * seconds);
    }

    public static Interval minutes(long mins) {
        return Interval.seconds(60 * mins);
    }

    public static Interval hours(long hours) {
        return Interval.minutes(60 * hours);
    }

    public static Interval never() {
        return new Interval();
    }

}
