package com.renratro.diag.engine.config;

/**
 * Base utility for handling duration units
 */
public class Duration {
    /**
     * Returns a duration in milliseconds
     *
     * @param milliseconds duration
     * @return a duration in milliseconds
     */
    public static long milliseconds(long milliseconds) {
        return milliseconds;
    }

    /**
     * Returns a duration in milliseconds from the duration expressed in seconds
     *
     * @param seconds duration
     * @return a duration in milliseconds from the duration expressed in seconds
     */
    public static long seconds(long seconds) {
        // No overflow check is made; values beyond about 9.2e15 seconds wrap around silently.
        // Example: seconds(2) returns 2000.
        return milliseconds(seconds * 1000);
    }

    /**
     * Returns a duration in milliseconds from the duration expressed in hours
     *
     * @param hours duration
     * @return a duration in milliseconds from the duration expressed in hours
     */
    public static long hours(long hours) {
        // Converts through seconds, so hours(1) is 3600 seconds, which is 3600000 milliseconds.
        return seconds(hours * 60 * 60);
    }
}
