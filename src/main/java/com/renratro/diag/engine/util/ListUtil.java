/*
 * Eager list helpers that build new ArrayLists in input order: mapping, mapping with nulls
 * dropped, filtering, finding the first match, iterating, and making integer ranges.
 */
package com.renratro.diag.engine.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Map/Filter utilities for java.util.List
 */
public class ListUtil {

    public static <A,B> List<B> map(List<A> as, Function<A,B> fn) {
        List<B> bs = new ArrayList<B>(as.size());
        for(A a : as) {
            bs.add(fn.apply(a));
        }
        return bs;
    }
    
    /**
     * Results that are null are left out, so the output can be shorter than the input.
     */
    public static <A,B> List<B> compactMap(List<A> as, Function<A, B> fn) {
        List<B> bs = new ArrayList<B>(as.size());
        for(A a : as) {
            B b = fn.apply(a);
            if (b != null) {
                bs.add(b);
            }
        }
        return bs;        
    }
    
    public static <A> List<A> filter(List<A> as, Function<A,Boolean> predicate) {
        List<A> result = new ArrayList<>(as.size());

        for(A a : as) {
            if (predicate.apply(a)) {
                result.add(a);
            }
        }

        return result;
    }

    /**
     * Stops at the first element the predicate accepts and wraps it; no match gives an empty
     * Option.
     */
    public static <A> Option<A> first(List<A> as, Function<A,Boolean> predicate) {
        for(A a : as) {
            if (predicate.apply(a)) {
                return Option.some(a);
            }
        }

        return Option.none();
    }
    
    public static <A> void forEach(List<A> as, Action1<A> action) {
        for (A a : as) {
            action.execute(a);
        }
    }
    
    /**
     * Gives count consecutive integers from start, e.g. range(5, 3) is [5, 6, 7]; a count of 0
     * gives an empty list.
     */
    public static List<Integer> range(int start, int count) {
        final ArrayList<Integer> list = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            list.add(start + i);
        }
        return list;
    }
    
}
