/*
 * A single-slot hand-off between threads. put replaces the slot's value and wakes one waiter, take
 * blocks until a value is present and then empties the slot, and tryTake does the same with a
 * timeout on each wait. peek reads the volatile field without locking or clearing it.
 */
package com.dianping.util;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BlockingItem<T> {
    final Lock lock = new ReentrantLock();
    final Condition notEmpty = lock.newCondition();

    private volatile T item;

    public T peek() {
        return item;
    }

    public void put(T item) {
        lock.lock();
        try {
            this.item = item;
            // Putting null clears the slot without waking anyone, and a value not yet taken is
            // overwritten.
            if (item != null) {
                notEmpty.signal();
            }
        } finally {
            lock.unlock();
        }
    }

    public T take() throws InterruptedException {
        lock.lock();
        T tmp;
        try {
            while (item == null) {
                notEmpty.await();
            }
            tmp = item;
            item = null;
        } finally {
            lock.unlock();
        }

        return tmp;
    }

    public T tryTake(long ms) throws InterruptedException {
        lock.lock();
        try {
            while (true) {
                if (item != null) {
                    T tmp = item;
                    item = null;
                    return tmp;
                }

                // The timeout restarts after each wakeup that finds the slot still empty, so the
                // total wait can exceed ms.
                if (!notEmpty.await(ms, TimeUnit.MILLISECONDS)) {
                    return null;
                }
            }
        } finally {
            lock.unlock();
        }
    }
}
