// Stand-in for the maker's framework library: written from its callers, not the original.
package com.renrofen.tan.closablelock;

import java.util.concurrent.locks.ReentrantLock;

/**
 * A reentrant lock usable in try-with-resources:
 * {@code try (IClosableLock held = lock.acquire()) { ... }}. It may be shared by a parent context
 * and its children.
 */
public interface IClosableLock extends AutoCloseable {

    /**
     * Blocks until the calling thread holds the lock, then returns this.
     */
    IClosableLock acquire();

    /**
     * Releases one hold taken by {@link #acquire()}.
     */
    @Override
    void close();

    /**
     * A new lock backed by a {@link ReentrantLock}.
     */
    static IClosableLock newReentrant() {
        ReentrantLock lock = new ReentrantLock();
        return new IClosableLock() {
            @Override
            public IClosableLock acquire() {
                lock.lock();
                return this;
            }

            @Override
            public void close() {
                lock.unlock();
            }
        };
    }
}
