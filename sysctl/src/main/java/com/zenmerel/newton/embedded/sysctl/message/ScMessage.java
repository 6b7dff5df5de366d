/*
 * Base for pooled messages: clone and release delegate to the cache that handed the message out,
 * which ScMessageCache sets on init and clears on exit.
 */
package com.zenmerel.newton.embedded.sysctl.message;

public abstract class ScMessage<M extends ScMessage<M>> {
    ScMessageCache<M> cache;

    protected ScMessage() {
        super();
    }

    @Override
    @SuppressWarnings("unchecked")
    public M clone() {
        return cache.clone((M) this);
    }

    @SuppressWarnings("unchecked")
    public void release() {
        cache.put((M) this);
    }

    @Override
    public abstract String toString();
}
