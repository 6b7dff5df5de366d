/*
 * Thread-safe FIFO list built as a circle around a sentinel root: root.next is the head, root.prev
 * is the tail, and an empty list has root linked to itself. Ordinary elements get nodes from the
 * shared CacheNode pool and give them back on removal, while Provider elements bring their own
 * node, which is only unlinked. Every method locks the list, and push notifies one thread waiting
 * in the timed pull.
 */
package com.zenmerel.newton.embedded.jshack.utility;

import java.util.Collection;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public final class DoublyLinkedList<E> {

	public static class Node {
		/**
		 * Set to the owning list on push, which lets find test a Provider's membership without
		 * walking the list.
		 */
		Object element;
		DoublyLinkedList<?> list;
		Node next;
		Node prev;
	}

	public static interface Provider {
		Node dllNode();
	}

	private CacheNode cache;
	private final Node root;
	private int size;

	public DoublyLinkedList(CacheNode cache) {
		this.cache = Objects.requireNonNull(cache);
		size = 0;
		root = new Node();
		root.list = this;
		root.prev = root;
		root.next = root;
	}

	public synchronized void awake() {
		notifyAll();
	}

	public synchronized void clear(Consumer<E> consumer) {
		E element;
		while ((element = pull()) != null) {
			if (consumer != null)
				consumer.accept(element);
		}
	}

	@SuppressWarnings("unchecked")
	public synchronized boolean contains(E element) {
		return find(element) != null;
	}

	@SuppressWarnings("unchecked")
	public synchronized void forEach(Consumer<? super E> consumer) {
		Node node = root.next;
		E element;
		while (node != root) {
			element = (E) node.element;
			consumer.accept(element);
			node = node.next;
		}
	}

	public synchronized boolean isEmpty() {
		return root.next == root;
	}

	@SuppressWarnings("unchecked")
	public synchronized E peek() {
		Node node = root.next;
		if (node == root)
			return null;
		return (E) node.element;
	}

	/**
	 * Copies up to arr.length elements from the head without removing them and returns how many
	 * were written.
	 */
	@SuppressWarnings("unchecked")
	public synchronized int peek(E[] arr) {
		Node node = root.next;
		if (node == root)
			return 0;
		int cnt = 0;
		E element;
		while (node != root && cnt < arr.length) {
			element = (E) node.element;
			arr[cnt++] = element;
			node = node.next;
		}
		return cnt;
	}

	@SuppressWarnings("unchecked")
	public synchronized E pull() {
		Node node = root.next;
		if (node == root)
			return null;
		Node prev = root;
		Node next = node.next;
		prev.next = next;
		next.prev = prev;
		E element = (E) node.element;
		// A Provider's own node never goes to the pool; it only leaves this list.
		if (element instanceof Provider)
			node.list = null;
		else
			cache.put(node);
		--size;
		return element;
	}

	/**
	 * Waits at most once; returns null if the list is still empty afterwards, including when
	 * another thread took the element first.
	 */
	public synchronized E pull(long timeout, TimeUnit unit) throws InterruptedException {
		E element = pull();
		if (element != null)
			return element;
		unit.timedWait(this, timeout);
		return pull();
	}

	public synchronized void push(Collection<E> elements) {
		for (E element : elements) {
			push(element);
		}
	}

	/**
	 * A Provider has one node, so it can be in only one list at a time and must be pulled or
	 * removed before it is pushed again. Rejecting null keeps null free to mean empty in pull and
	 * peek.
	 */
	public synchronized void push(E element) {
		Objects.requireNonNull(element);
		Node node;
		if (element instanceof Provider)
			node = ((Provider) element).dllNode();
		else
			node = cache.get();
		node.element = element;
		Node last = root.prev;
		last.next = node;
		node.list = this;
		node.prev = last;
		node.next = root;
		root.prev = node;
		++size;
		notify();
	}

	public synchronized boolean remove(E element) {
		Node node = find(element);
		if (node == null)
			return false;
		Node prev = node.prev;
		Node next = node.next;
		prev.next = next;
		next.prev = prev;
		if (node.element instanceof Provider)
			node.list = null;
		else
			cache.put(node);
		--size;
		return true;
	}

	public synchronized int size() {
		return size;
	}

	/**
	 * Other elements are matched with equals from the head, so remove and contains act on the
	 * first equal element.
	 */
	@SuppressWarnings("unchecked")
	private synchronized Node find(E element) {
		if (element instanceof Provider) {
			Node node = ((Provider) element).dllNode();
			return node.list == this ? node : null;
		}
		Node node = root.next;
		while (node != root) {
			if (node.element.equals(element))
				return node;
			node = node.next;
		}
		return null;
	}
}
