/*
 * Pools list nodes, clearing the element and the links on return so a pooled node keeps nothing
 * reachable.
 */
package com.zenmerel.newton.embedded.jshack.utility;

public class CacheNode extends Cache<DoublyLinkedList.Node> {

	@Override
	protected DoublyLinkedList.Node create() {
		return new DoublyLinkedList.Node();
	}

	@Override
	protected void exit(DoublyLinkedList.Node node) {
		node.element = null;
		node.list = null;
		node.next = null;
		node.prev = null;
	}
}
