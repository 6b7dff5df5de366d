package com.zenmerel.newton.embedded.sysctl.utility.cache;

import java.util.Arrays;
import java.util.Formatter;
import java.util.function.Supplier;

/**
 * General {@link Cache}
 * 
 * @param <C> the {@link Object}-class
 */
public abstract class Cache<C> implements AutoCloseable {
	public interface Cacheable {
		public void cacheInit();

		public void cacheExit();
	}

	/**
	 * @param <C> the {@link Object}-class
	 * @param supplier the {@link Object}-{@link Supplier}
	 * @return a {@link Cache}, which creates its objects using the supplier
	 */
	public static <C> Cache<C> using(Supplier<C> supplier) {
		return new Cache<C>() {
			@Override
			protected C create() {
				return supplier.get();
			}
		};
	}

	/**
	 * Idle objects form a stack; index is the top slot and -1 means empty. The array starts at 64
	 * slots and doubles.
	 */
	private Object[]	cache;
	private int			index;
	private boolean		closed;

	private int			created;
	private int			acquired;
	private int			released;
	private int			destroyed;

	protected Cache() {
		closed = false;
		index = -1;
		cache = new Object[64];

		created = 0;
		acquired = 0;
		released = 0;
		destroyed = 0;
	}

	/**
	 * Closes the {@link Cache}
	 * <p>
	 * takes the {@link Cache}-lock and clears the cache
	 */
	@Override
	public synchronized void close() {
		// closed is set first so that a put arriving after close drops its object instead of
		// storing it.
		closed = true;

		@SuppressWarnings("unchecked")
		C cached = null;
		// Only idle objects are destroyed. Objects still out on loan are never passed to destroy.
		while (index >= 0) {
			cached = (C) cache[index];
			destroyed++;
			destroy(cached);
			index--;
		}

		Arrays.fill(cache, null);
		// After close, get never reads the stack and creates a fresh object on every call.
		cache = null;
	}

	/**
	 * Gets an {@link Object} from the internal {@link Cache}, creating a new one if the {@link Cache} is empty.
	 * <p>
	 * See {@link #init(Object)}
	 * 
	 * @return the {@link Object}
	 */
	public C get() {
		@SuppressWarnings("unchecked")
		C cached = null;

		synchronized (this) {
			// The closed check is needed because the array is null after close.
			if (index >= 0 && !closed) {
				cached = (C) cache[index];
				cache[index--] = null;
			} else {
				created++;
				cached = create();
			}
			acquired++;
		}

		// init runs outside the lock, so a slow cacheInit does not block other callers.
		init(cached);

		return cached;
	}

	/**
	 * Exits an {@link Object}, @code{put}s it onto the internal {@link Cache} if not closed, with resizing
	 * <p>
	 * See {@link #exit(Object)}
	 * 
	 * @param cacheable the {@link Object} to put into the {@link Cache}
	 */
	public void put(C cacheable) {
		// exit runs before the closed check, so cacheExit is called even when the object is then
		// dropped.
		exit(cacheable);

		synchronized (this) {
			if (closed) {
				return;
			}

			// Growth example: storing at index 64 in a 64-slot array copies it into 128 slots and
			// clears the old array.
			if (++index >= cache.length) {
				Object[] a = Arrays.copyOf(cache, cache.length * 2);
				Arrays.fill(cache, null);
				cache = a;
			}
			// released counts only objects actually stored.
			released++;
			cache[index] = cacheable;
		}
	}

	@Override
	public synchronized String toString() {
		try (Formatter fmt = new Formatter();) {
			fmt.format("Cache(");
			fmt.format("created=%s, ", created);
			fmt.format("acquired=%s, ", acquired);
			fmt.format("released=%s, ", released);
			fmt.format("destroyed=%s", destroyed);
			fmt.format(")");
			return fmt.toString();
		}
	}

	/**
	 * First time to create a new C
	 * 
	 * @return a new {@link Object} of type {@link C}
	 */
	protected abstract C create();

	/**
	 * When dropping a C during {@link #close()}
	 * <p>
	 * the standard implementation does nothing
	 * 
	 * @param cacheable the {@link Object} to destroy
	 */
	protected void destroy(C cacheable) {
	}

	/**
	 * When taking an object from the cache.
	 * <p>
	 * the standard implementation invokes {@link Cacheable#cacheInit()} if the object implements {@link Cacheable}.
	 * 
	 * @param cacheable the {@link Object} to initialize
	 */
	protected void init(C cacheable) {
		if (cacheable instanceof Cacheable) {
			((Cacheable) cacheable).cacheInit();
		}
	}

	/**
	 * When putting an object back into the cache.
	 * <p>
	 * the standard implementation invokes {@link Cacheable#cacheExit()} if the object implements {@link Cacheable}.
	 * 
	 * @param cacheable the {@link Object} to exit
	 */
	protected void exit(C cacheable) {
		if (cacheable instanceof Cacheable) {
			((Cacheable) cacheable).cacheExit();
		}
	}
}
