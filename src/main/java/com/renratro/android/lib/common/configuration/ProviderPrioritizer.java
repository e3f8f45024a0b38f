/*
 * Orders providers for ProviderManager.get by ascending priority taken from a class-to-integer
 * map. A provider that matches no key counts as 0.
 */
package com.renratro.android.lib.common.configuration;

import java.util.Comparator;
import java.util.Map;

/**
 * Understands how to prioritize items before being consumed.
 */
@SuppressWarnings("unused")
public class ProviderPrioritizer<T> implements Comparator<T> {
    private final Map<Class, Integer> mPriorities;

    /**
     * Creates a prioritizer with the provided priorities.
     *
     * @param priorities - priorities
     */
    public ProviderPrioritizer(Map<Class, Integer> priorities) {
        this.mPriorities = priorities;
    }

    @Override
    public int compare(T lhs, T rhs) {
        if (mPriorities == null) {
            return 0;
        }

        // For priorities 1 and 3 this returns -2, which places lhs first.
        return getPriority(lhs) - getPriority(rhs);
    }

    private int getPriority(T val) {
        Class<?> valClass = val.getClass();
        // The first entry whose key is the provider's class or a supertype wins, so with
        // overlapping keys the result depends on the map's iteration order.
        for (Map.Entry<Class, Integer> pair : mPriorities.entrySet()) {
            if (pair.getKey().isAssignableFrom(valClass)) {
                return pair.getValue();
            }
        }

        return 0;
    }
}
