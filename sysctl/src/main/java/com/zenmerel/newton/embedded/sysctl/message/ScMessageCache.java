/*
 * Adapts the generic Cache to messages: new instances come from the supplied creator, and init and
 * exit set and clear each message's back-reference, so its release and clone reach this cache.
 */
package com.zenmerel.newton.embedded.sysctl.message;

import com.zenmerel.newton.embedded.sysctl.utility.cache.Cache;

import java.util.function.Supplier;

public abstract class ScMessageCache<M extends ScMessage<M>> extends Cache<M> {
    private Supplier<M> creator;

    protected ScMessageCache(Supplier<M> creator) {
        super();
        this.creator = creator;
    }

    /**
     * Subclasses define how a copy is taken, such as sizing its storage from the source.
     */
    public abstract M clone(M src);

    @Override
    protected M create() {
        return creator.get();
    }

    @Override
    protected void exit(M msg) {
        msg.cache = null;
    }

    @Override
    protected void init(M msg) {
        msg.cache = this;
    }
}
