package com.zenmerel.newton.embedded.sysctl.utility.cache;

import com.renrofen.tan.explain.ExceptionDescription;
import com.renrofen.tan.explain.Explain;
import com.zenmerel.newton.embedded.sysctl.SysCtlException;

import java.nio.ByteBuffer;
import java.util.Formatter;
import java.util.Map;
import java.util.TreeMap;

/**
 * This class represents a cache for {@link ByteBuffer ByteBuffers} with variable size. Uses a {@link TreeMap} of
 * {@link CacheBuffer CacheBuffers}, keyed by buffer-size, to allocate and deallocate
 */
public class CacheBuffers extends Cache<ByteBuffer> {
	/**
	 * MAX must not exceed the page size, otherwise the CacheBuffer constructor throws for the
	 * largest sizes.
	 */
	public static int				MAX	= 2048;
	public static int				MIN	= 64;

	private Map<Integer, CacheBuffer> caches;
	private boolean					directOrHeap;

	/**
	 * @param directOrHeap if the {@link ByteBuffer ByteBuffers} should be direct or heap buffers
	 */
	public CacheBuffers(boolean directOrHeap) {
		this.caches = new TreeMap<>();
		this.directOrHeap = directOrHeap;
	}

	/** {@inheritDoc} */
	@Override
	public ByteBuffer get() {
		throw new UnsupportedOperationException("use get(...)");
	}

	/**
	 * @param size the size of the {@link ByteBuffer}
	 * @return the {@link ByteBuffer}
	 */
	public ByteBuffer get(int size) {
		if (size < 1 || size > MAX) {

			ExceptionDescription ed = Explain.msg("invalid size\n");
			ed.msg("must be in the range [%d %d]", 1, MAX);
			throw ed.create(SysCtlException::new);
		}

		// Rounds up to a power of two. 100 becomes 128, since 32 - nlz(99) = 7; 2048 stays 2048; 1
		// gives 1 << 0 = 1, which is then raised to MIN.
		int s = 32 - Integer.numberOfLeadingZeros(size - 1);
		s = 1 << s;
		if (s < MIN) { s = MIN; }

		CacheBuffer cache = null;

		synchronized (this) {
			// One CacheBuffer per rounded size is created on first use and kept for later calls.
			cache = this.caches.get(s);
			if (cache == null) {
				cache = new CacheBuffer(s, this.directOrHeap);
				this.caches.put(s, cache);
			}
		}

		ByteBuffer b = cache.get();
		// The limit is the requested size, but capacity stays the rounded size; put relies on that
		// capacity to find the owning cache.
		b.limit(size);
		return b;
	}

	public boolean isDirect() {
		return this.directOrHeap;
	}

	/** {@inheritDoc} */
	@Override
	public void put(ByteBuffer buffer) {
		CacheBuffer cache = null;

		synchronized (this) {
			// Buffers whose capacity matches no size class are silently dropped; the inherited
			// stack is never used.
			cache = this.caches.get(buffer.capacity());
		}
		if (cache != null) { cache.put(buffer); }
	}

	@Override
	public synchronized String toString() {
		try (Formatter fmt = new Formatter();) {
			fmt.format("CacheBuffers(");

			for (Map.Entry<Integer, CacheBuffer> entry : this.caches.entrySet()) {
				fmt.format("%d: %s, ", entry.getKey(), entry.getValue());
			}

			fmt.format(")");

			return fmt.toString();
		}
	}

	/** {@inheritDoc} */
	@Override
	protected ByteBuffer create() {
		throw new UnsupportedOperationException("redirects!");
	}

}
