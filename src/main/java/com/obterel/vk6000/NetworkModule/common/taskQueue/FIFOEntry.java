package com.obterel.vk6000.NetworkModule.common.taskQueue;

import java.util.concurrent.atomic.AtomicLong;

/**
 * This class makes two task that has same priority can be executed in fifo order
 * @param <E>: element has to be comparable
 */
class FIFOEntry<E extends Comparable<? super E>> implements Comparable<FIFOEntry<E>> {
    /**
     * The counter is shared by all entries. For example, entries numbered 4 and 7 with equal
     * priority run 4 first.
     */
    final static AtomicLong seq = new AtomicLong(0);
    final long seqNum;
    final E entry;

    public FIFOEntry(E entry) {
        seqNum = seq.getAndIncrement();
        this.entry = entry;
    }

    public E getEntry() { return entry;}

    @Override
    public int compareTo(FIFOEntry<E> other) {
        int res = entry.compareTo(other.entry);
        // Only the very same element compares equal to itself. Any other tie is broken by sequence
        // number and never returns 0.
        if (res == 0 && other.entry != this.entry)
            res = (this.seqNum < other.seqNum ? -1 : 1);
        return res;
    }
}
