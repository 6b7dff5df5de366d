/*
 * FIFO queue for use across threads, built as a circular doubly linked list around a sentinel
 * root, with every public method synchronized on the list. A node comes from the element itself
 * when it implements Provider, or otherwise from a static node cache that all lists share. release
 * clears a node and puts cache-made nodes back. push notifies one waiter, so a timed pull can wake
 * when an element arrives.
 */
package com.zenmerel.newton.embedded.sysctl.utility.queue;

import com.zenmerel.newton.embedded.sysctl.utility.cache.Cache;

import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

@SuppressWarnings ( "all" )
public final
class  DoublyLinkedList<E>
{
// fields:
// --------------------------------------------------------------------------------

    private static Cache<Node> CACHE = Cache . using

            (       () -> new Node(true)       );

    // root.next is the first element and root.prev the last, and both point at root when the list
    // is empty.
    private final Node root     ;
    private       int  size = 0 ;

// construction:
// --------------------------------------------------------------------------------

    public
    DoublyLinkedList()
    {  root  = new Node(false) ;

        root  . list = this;
        root  . prev = root;
        root  . next = root;
    }

// api:
// --------------------------------------------------------------------------------

    /*
        wake up waiting thread(s)
     */
    public
    synchronized void awake()
    {
        notifyAll();
    }

    public
    synchronized void clear(Consumer<E> consumer)
    {
                E element ;
        // Each element is unlinked before the consumer sees it, and the lock is held the whole
        // time, so other threads block while the consumer runs.
        while((element = pull()) != null)
        {
            consumer
            . accept(element);
        }
    }

    public
    synchronized boolean contains(E element)
    {
        if (find(element) != null) {
        return true;
        }
        return false;
    }

    public
    synchronized void forEach(Consumer<? super E> consumer)
    {
        for (Node node = root.next; node != root; node = node.next) {
            E    element = /* with unchecked-cast to element: */   (E)
            node.element;
        consumer.accept(  element  )      ;
        }
    }

    public
    synchronized boolean isEmpty()
    {
        if (root.next == root)  {
            return true;
        }
        return false;
    }

    public
    synchronized E peek()
    {
        Node node = root.next;
        if (node == root) { return null; }

        E element = (E) node.element ;
        return element ;
    }

    public
    synchronized E pull()
    {
        Node node = root.next;
        if (node == root) { return null; }

        root . next  =  node.next  ;
        node . next  . prev = root ;

        E element = (E) node.element ;

        // After release, a cache-made node may go to any list, so element is read before this
        // call.
        node . release() ;
        size = size - 1  ;

        return element ;
    }

    public
    synchronized E pull(long timeout, TimeUnit unit) throws InterruptedException 
    {
        E e = pull();
        if (e != null) return e;
          // Waits only once: if time runs out, or another thread takes the pushed element first,
          // the second pull returns null.
          unit .timedWait( this , timeout );
        
        return pull();
    }

    public
    synchronized void push(E element)
    {
        Objects.requireNonNull  (element     );

        Node node ;
        // A Provider element brings its own node, so no cache node is needed and find reaches it
        // without a scan.
        if (element instanceof Provider) {

            node=((Provider) element)
                .dllNode() ;
        }
        else {
            node = CACHE  .get() ;
        }

        node . element = element;

        Node last = root.prev ;
             last . next = node;

        node . list = this ;
        node . prev = last ;
        node . next = root  ;

        root .  prev = node ;

        size = size  + 1;

        notify();
    }

    public
    synchronized boolean remove(E element)
    {
        Node node = find(element);
        if (node == null) { return false; }

        node  . prev . next = node . next     ;
                               node . next . prev = node . prev ;

        node.release   ( )  ;
        size= size -  1      ;

        return true;
    }

    public
    synchronized int size()
    {
        return size;
    }
// private implementation
// --------------------------------------------------------------------------------

    private
    synchronized Node find(E element)
    {
        /*
            fast-path
         */
       if( element instanceof
                Provider)
        {
        // A Provider's node records the list it is linked into, and release sets that to null, so
        // membership is a single field check.
        Node node=(        (
            Provider) element)
        .dllNode();
        if (node.list == this)
            return node  ;
        else
            return null  ;
        }

        /*
            slow-path
         */

        for (
        Node node=root.next; node != root; node = node.next)
        {
            // Compares with equals from the first node, so with duplicates the earliest match is
            // the one found and removed.
            if ( node.element .
                 equals     (element))
                return node;
        }
        return null;
    }

// api - provider:
// ---------------------------------------------------------------------------------

    public
    interface Provider
    {
        Node dllNode() ;
    }

// api - node:
// --------------------------------------------------------------------------------

    public static
    class Node
    {
        // fields:
        // --------------------------------------------------------------------------------

        boolean              cached ; // flag if and only if node cached
            Object           element;
            DoublyLinkedList list   ;
            Node             next   ;
            Node             prev   ;

        // construction:
        // --------------------------------------------------------------------------------

        public
        Node() {  this(false); }

        /**
         * cached is true only for nodes built by the CACHE supplier, so root and nodes made by the
         * public constructor never enter the cache.
         */
        Node(boolean cached) {

        this.cached = cached;
        }

        // internal use:
        // --------------------------------------------------------------------------------

        void release()
        {
            this . element = null ;
            this . list    = null ;
            this . next    = null ;
            this . prev    = null ;

            if (this     .cached)
                CACHE.put(this  );
        }

    }
}
