/*
 * Pools reusable objects as a stack held in an array, making new ones with create when the stack
 * is empty. get pops or creates and then runs init; put runs exit and then pushes; both hooks run
 * outside the lock. close passes each pooled object to destroy, after which get only creates and
 * put discards what it is given. Counters of creations, acquisitions, releases and destructions
 * appear in toString.
 */
package com.zenmerel.newton.embedded.jshack.utility;

import java.util.Arrays;
import java.util.Formatter;
import java.util.function.Supplier;

public abstract class Cache<C> implements AutoCloseable {

	public static interface Cacheable {
		void cacheExit();

		void cacheInit();
	}

	public static <C> Cache<C> using(Supplier<C> supplier) {
		return new Cache<C>() {
			@Override
			protected C create() {
				return supplier.get();
			}
		};
	}

	private int acquired;
	private Object[] cache;
	private boolean closed = false;
	private int created;
	private int destroyed;
	/**
	 * Top of the stack; -1 means the pool is empty.
	 */
	private int index = -1;
	private int released;

	protected Cache() {
		this.cache = new Object[64];
		created = acquired = released = destroyed = 0;
	}

	@Override
	public synchronized void close() {
		closed = true;
		C element;
		while (index >= 0) {
			element = (C) cache[index];
			++destroyed;
			destroy(element);
			--index;
		}
		Arrays.fill(cache, null);
		cache = null;
	}

	public C get() {
		C element;
		synchronized (this) {
			if (index < 0 || closed) {
				++created;
				element = create();
			} else {
				element = (C) cache[index];
				cache[index--] = null;
			}
			++acquired;
		}
		init(element);
		return element;
	}

	public void put(C element) {
		exit(element);
		synchronized (this) {
			if (closed)
				return;
			++index;
			// grow the pool when full
			if (index >= cache.length) {
				// Example: with 64 objects held, the next put raises index to 64 and the 64
				// entries are copied into a 128-slot array.
				Object[] tmp = Arrays.copyOf(cache, cache.length * 2);
				Arrays.fill(cache, null);
				cache = tmp;
			}
			++released;
			cache[index] = element;
		}
	}

	@Override
	public synchronized String toString() {
		try (Formatter f = new Formatter()) {
			f.format("Cache(");
			f.format("created=%s, ", created);
			f.format("acquired=%s, ", acquired);
			f.format("released=%s, ", released);
			f.format("destroyed=%s", destroyed);
			f.format(")");
			return f.toString();
		}
	}

	protected abstract C create();

	protected void destroy(C element) {
	}

	protected void exit(C element) {
		if (element instanceof Cacheable)
			((Cacheable) element).cacheExit();
	}

	protected void init(C element) {
		if (element instanceof Cacheable)
			((Cacheable) element).cacheInit();
	}
}
