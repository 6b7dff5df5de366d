package com.zenmerel.newton.embedded.sysctl.utility.queue;

import com.zenmerel.newton.embedded.sysctl.utility.Utility;

import java.util.concurrent.TimeUnit;

import sun.misc.Unsafe;

/**
 * Intrusive queue. The link and owner fields live inside the elements and are read and written
 * through Unsafe at the offsets given.
 */
@SuppressWarnings ( { "unchecked", "WeakerAccess" } )
public
class PointerQueue<T> {
// fields:
// --------------------------------------------------------------------------------

    private final Unsafe unsafe;

    private final long nextOffset ;
    private final long ownrOffset ;
    private final long prevOffset ;
    private final T    root ;

// construction:
// --------------------------------------------------------------------------------

    public
    PointerQueue(Class<T> type, long ownrOffset, long prevOffset, long nextOffset)
    {
        // ownrOffset, prevOffset and nextOffset are field offsets within type, and each field must hold an object
        // reference.
        this  .unsafe =  Utility.unsafe();

        try  {
        // The sentinel is allocated without running any constructor. A type that cannot be
        // instantiated ends in IllegalArgumentException.
        this
             .root    =  (T) unsafe.allocateInstance(type);
        }
        catch (InstantiationException ex)
        {
                 throw new IllegalArgumentException(ex);
        }
        this.ownrOffset = ownrOffset;
        this.prevOffset = prevOffset;
        this.nextOffset = nextOffset;
    /*
        sentry-node "owns" this-queue ...
     */
        setOwnr(root, this);
    /*
        ... and has itself as next- & prev-node
     */
        setPrev(root, root);
        setNext(root, root);
    }

// api:
// --------------------------------------------------------------------------------

    public final
    synchronized void awake()
    {
       this   .notifyAll( );
    }

    public final
    synchronized boolean isEmpty()
    {
        if (getNext (root) == root) {
                return  true;
        }
        return  false;
    }

    public final
    synchronized boolean offer(T node)
    {
        // A non-null owner means the node is linked somewhere. Offering it again would corrupt
        // that queue's links.
        if (getOwnr(node) != null   ) {
            throw new IllegalArgumentException(
                        "node already in (some) queue"
            );
        }
    /*
        set owner of new node
     */
        setOwnr(node, this);
    /*
        set pointers of surroundings,
        which are: node's prev & next, as well as "head-sentry" (root)
        - w/ effective double-linking of a "circular-linked-list"
     */
        T  last = /* (circular-linked-list):      */
          getPrev(root);/* last elem -> neighbor of     */
                         /* first elem (ie. "root-sentry"    */
        setNext (last, node);/* last -> next: new node           */

        setPrev (node, last);/* last <- prev: old last        */
        setNext (node, root);/* new node -> next: first          */

        setPrev (root, node);/* double-link: new node <- prev:
                                first, that is "new last" */

        this.notify()   ;  /* timed-poll-support */ return true;
    }

    public final
    synchronized T poll()
    {
        // The unlinked node gets null links and owner, so it can be offered again.
        T node = getNext(root)  ;
        if (node == root) {
        /*
            queue empty
         */
            return  null;
        }
        T    prev = root        ;
        T    next = getNext(node);
        setNext(prev, next    ) ;
        setPrev(next, prev    ) ;

        setNext(node, null    ) ;
        setPrev(node, null    ) ;
        setOwnr(node, null    ) ;

        return node  ;
    }

    public final
    synchronized T poll( final long timeout,
                         final TimeUnit unit )
    {
        // Waits at most once. An interrupt ends the wait and returns null instead of propagating.
        if (!isEmpty()) {
            return this.poll  (    ) ;
        }
        try {
            unit.timedWait ( this,
                   timeout  )         ;
        }
        catch(InterruptedException ex) {
            return  null  ;
        }

        if (isEmpty()) return null;
        else
        return this.poll();
    }


    public final
    synchronized void remove(T node)
    {
        // Owner identity rejects nodes that are unlinked or belong to another queue.
        if (getOwnr(node) != this) {
            throw new IllegalArgumentException(
                        "node not in (this) queue"
            );
        }
    /*
        unset owner of node
     */
        setOwnr(node, null);
    /*
        set pointers of surroundings,
        which are: node's prev & next
    */
        {
            T    prev = getPrev(node);
            T    next = getNext(node);

            setNext(prev, next);
            setPrev(next, prev);
        }
    /*
        unlink old node
     */
        setNext(node, null);
        setPrev(node, null);
        setOwnr(node, null);

    }

    // No type check is made: the reference stored at the offset is cast as is.
    private T getNext(T node) {
            return
            (T) unsafe.getObject
           (node, nextOffset);
    }

    private PointerQueue<T> getOwnr(T node) {
            return
          (PointerQueue<T>)
            unsafe.getObject
           ( node, ownrOffset);
    }

    private T getPrev(T node) {
            return
            (T) unsafe.getObject
           (node, prevOffset);
    }

    private void setNext(T node, T nodeNext)
    {
            unsafe.putObject (node, nextOffset, nodeNext) ;
    }

    private void setOwnr(T node, PointerQueue<T> nodeOwnr)
    {
            unsafe.putObject (node, ownrOffset, nodeOwnr) ;
    }

    private void setPrev(T node, T nodePrev)
    {
            unsafe.putObject (node, prevOffset, nodePrev) ;
    }
}
