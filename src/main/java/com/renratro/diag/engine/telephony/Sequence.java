/*
 * Ordered sequences compared from their tail end, with a bounded first-in-first-out variant that
 * keeps only the newest elements, so a fixed pattern can be tested against recent history.
 */
package com.renratro.diag.engine.telephony;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Iterator;

public class Sequence<T> {
    
    protected ArrayDeque<T> data;
    
    private Sequence() {
    }
    
    @SafeVarargs
    public Sequence(T... data) {
        this.data = new ArrayDeque<>(Arrays.asList(data));
    }
    
    public int size() {
        return data.size();
    }
    
    public boolean equals(Sequence<T> other) {
        return this.isSuffixOf(other) && this.size() == other.size();
    }
    
    /**
     * Walks both sequences backwards and succeeds once this sequence runs out without a mismatch;
     * for example [B, C] against [A, B, C] is true, and against [C] is false.
     */
    public boolean isSuffixOf(Sequence<T> other) {
        Iterator<T> i1 = data.descendingIterator();
        Iterator<T> i2 = other.data.descendingIterator();
        
        while (i1.hasNext() && i2.hasNext()) {
            if (i1.next() != i2.next()) {
                return false;
            }
        }
        
        return !i1.hasNext();
    }
    
    public static class Fifo<T> extends Sequence<T> {
        int maxElements;
        
        public Fifo(int maxElements) {
            this.maxElements = maxElements;
            this.data = new ArrayDeque<>();
        }
        
        public void add(T value) {
            // When full, the oldest element is dropped before appending, so size never exceeds
            // maxElements.
            if (this.size() >= maxElements) {
                data.removeFirst();
            }
            data.add(value);
        }
    }
}
