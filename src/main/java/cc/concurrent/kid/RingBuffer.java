/*
 * A fixed-size circular buffer guarded by a fair read-write lock; add overwrites the oldest slot
 * once the buffer is full. get returns the newest element, and getAll returns the held elements
 * from newest to oldest.
 */
package cc.concurrent.kid;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.annotation.concurrent.GuardedBy;

public class RingBuffer<E> {

    private final int size;

    private final ReentrantReadWriteLock lock;

    @GuardedBy(value = "lock")
    private int index;

    @GuardedBy(value = "lock")
    private final Object[] buffer;

    public RingBuffer(int size, boolean fair) {
        if (size <= 0) {
            throw new IllegalArgumentException("size must larger than 0 but " + size);
        }
        this.buffer = new Object[size];
        this.size = size;
        this.lock = new ReentrantReadWriteLock(fair);
        // Starting at the last slot makes the first add land in slot 0.
        this.index = size - 1;
    }

    public void add(E e) {
        if (e == null) {
            throw new NullPointerException();
        }
        lock.writeLock().lock();
        try {
            // The write lock covers both the advance and the store, so readers never see the index
            // ahead of its element.
            index = inc(index);
            buffer[index] = e;
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Only the slots are nulled and index keeps its value, so get returns null until the next add.
     */
    public void clear() {
        lock.writeLock().lock();
        try {
            for (int i = 0; i < buffer.length; i++) {
                buffer[i] = null;
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    @SuppressWarnings("unchecked")
    public E get() {
        lock.readLock().lock();
        try {
            return (E) buffer[index];
        } finally {
            lock.readLock().unlock();
        }
    }

    @SuppressWarnings("unchecked")
    public List<E> getAll() {
        lock.readLock().lock();
        try {
            List<E> list = new ArrayList<>(size);
            E e;
            int j = index;
            for (int i = 0; i < size; i++) {
                j = inc(j);
                e = (E) buffer[j];
                if (e != null) {
                    list.add(e);
                }
            }
            if (list.size() > 1) {
                Collections.reverse(list);
            }
            return list;
        } finally {
            lock.readLock().unlock();
        }
    }

    private int inc(int i) {
        return (i + 1) % size;
    }

}
