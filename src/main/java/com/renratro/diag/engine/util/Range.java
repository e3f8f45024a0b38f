/*
 * Closed interval over Comparable values, built through make, which rejects a lower bound above
 * the upper.
 */
package com.renratro.diag.engine.util;

public final class Range<A extends Comparable<? super A>> {
    public final A lowerBound;
    public final A upperBound;
    
    private Range(A lowerBound, A upperBound) {
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
    }
    
    @SuppressWarnings("ConstantConditions")
    public boolean contains(A a) {
        // Both ends are inclusive: Range.make(1, 5) contains 1 and 5 but not 6.
        return a.compareTo(lowerBound) >= 0 && a.compareTo(upperBound) <= 0;
    }
    
    public static <A extends Comparable<? super A>> Range<A> make(A lowerBound, A upperBound) {
        // Equal bounds are allowed and give a one-value range.
        if (lowerBound.compareTo(upperBound) > 0) {
            throw new RuntimeException("Range lower bound ("+lowerBound+") must be less than or equal to upper bound ("+upperBound+")");
        }
        
        return new Range<A>(lowerBound, upperBound);
    }
}
