// Stand-in for the maker's framework library: written from its callers, not the original.
package com.renrofen.tan.context;

/**
 * Something with an open/close lifecycle.
 */
public interface IContext {

    /**
     * Observer handed to a context at construction. The callers only ever pass {@code null}.
     */
    interface IMonitor {
    }

    /**
     * Opens this context. Callers pass {@code null} for the parent.
     */
    void open(IContext parent);

    void close();
}
