/*
 * Mixes an element that implements Provider, whose own node is linked in, with a plain String that
 * takes a pooled node from CacheNode, and checks that pull and remove detach the Provider so it
 * reads as absent and can be pushed again.
 */
package com.zenmerel.newton.embedded.jshack.utility;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The queues of the TCP server: elements that bring their own node, and the pooled nodes of the
 * others.
 */
class DoublyLinkedListTest {
    /**
     * Each instance owns one node for life, so it can sit in at most one list at a time.
     */
    static class Element implements DoublyLinkedList.Provider {
        final DoublyLinkedList.Node node = new DoublyLinkedList.Node();

        @Override
        public DoublyLinkedList.Node dllNode() {
            return node;
        }
    }

    @Test
    void aProviderLeavesWithItsOwnNodeAndIsGone() {
        DoublyLinkedList<Object> list = new DoublyLinkedList<>(new CacheNode());
        Element element = new Element();
        list.push(element);
        // pull clears the node's list link, so contains and remove, which compare that link with
        // the list, report the element absent.
        assertSame(element, list.pull());
        assertFalse(list.contains(element));
        assertFalse(list.remove(element));
        assertEquals(0, list.size());

        list.push("plain");
        list.push(element);
        // Removed from behind "plain", then a second remove finds the link cleared and returns
        // false, leaving size 1.
        assertTrue(list.remove(element));
        assertFalse(list.remove(element));
        assertEquals(1, list.size());
        // The same node is linked again at the tail, so "plain" still comes out first.
        list.push(element);
        assertEquals("plain", list.pull());
        assertSame(element, list.pull());
        assertTrue(list.isEmpty());
    }
}
