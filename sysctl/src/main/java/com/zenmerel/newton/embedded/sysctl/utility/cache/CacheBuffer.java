package com.zenmerel.newton.embedded.sysctl.utility.cache;

import com.renrofen.tan.explain.ExceptionDescription;
import com.renrofen.tan.explain.Explain;
import com.zenmerel.newton.embedded.sysctl.SysCtlException;
import com.zenmerel.newton.embedded.sysctl.utility.Utility;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * This class represents a cache for {@link ByteBuffer ByteBuffers} with a fixed buffer-size, where the buffer-size must
 * be a power of two and not greater than the page-size. Allows you to obtain working copies of
 * {@link ByteBuffer ByteBuffers} without the need to always allocate new {@link ByteBuffer ByteBuffers}.
 * <p>
 * The idea is to have a big buffer, which is divided into smaller regions (also treated as {@link ByteBuffer}). Those
 * regions will be handled by this class in a stacking type without the need of doing the memory-management of those
 * small regions.
 **/
public final class CacheBuffer extends Cache<ByteBuffer>{
	/**
	 * This zero-capacity placeholder has position == capacity == 0, which forces the first create
	 * to allocate a page.
	 */
	private static ByteBuffer	empty	= ByteBuffer.allocateDirect(0);

	private ByteBuffer			buffer;

	private int					bufferSize;
	private boolean				directOrHeap;
	private int					pageSize;

	/**
	 * @param bufferSize the buffer-size for the owned {@link ByteBuffer}s
	 * @param directOrHeap if the {@link ByteBuffer}s should be direct or heap
	 */
	public CacheBuffer(int bufferSize, boolean directOrHeap) {
		this.bufferSize = bufferSize;
		this.pageSize = Utility.unsafe().pageSize();
		this.directOrHeap = directOrHeap;
		this.buffer = empty;

		// This is a power-of-two test: 64 & 63 == 0 passes, while 48 & 47 == 32 fails. A power of
		// two no larger than the page size divides the page exactly, so slicing ends at capacity.
		if (!(bufferSize > 0 && ((bufferSize & (bufferSize - 1)) == 0))) {
			ExceptionDescription ed = Explain.msg("invalid buffer-size\n");
			ed.msg("buffer-size must be a positive integer and a power of 2");
			throw ed.create(SysCtlException::new);
		}

		if (bufferSize > this.pageSize) {
			ExceptionDescription ed = Explain.msg("invalid buffer-size\n");
			ed.msg("buffer-size must not be greater than page-size");
			throw ed.create(SysCtlException::new);
		}
	}

	/** {@inheritDoc} */
	@Override
	public synchronized void close() {
		this.buffer = null;
		super.close();
	}

	/** {@inheritDoc} */
	@Override
	protected ByteBuffer create() {
		// Once a page is fully sliced, a new page is allocated; the old page lives on through its
		// slices.
		if (this.buffer.position() == this.buffer.capacity()) {
			this.buffer.clear();

			if (this.directOrHeap) {
				this.buffer = ByteBuffer.allocateDirect(this.pageSize);
			} else {
				this.buffer = ByteBuffer.allocate(this.pageSize);
			}
		}

		ByteBuffer b = null;

		// When bufferSize equals the page size, the whole page is handed out and the placeholder
		// is restored, so the next create allocates again.
		if (this.bufferSize == this.buffer.capacity()) {
			b = this.buffer;
			this.buffer = CacheBuffer.empty;
		} else {
			// Example: page 4096 and size 64; at position 0 the slice covers [0,64) and position
			// moves to 64, giving 64 slices per page.
			int index = this.buffer.position() + this.bufferSize;

			this.buffer.limit(index);

			b = this.buffer.slice();

			this.buffer.position(index);
		}

		return b;
	}

	/** {@inheritDoc} */
	@Override
	protected void exit(ByteBuffer buffer) {
		buffer.clear();
	}

	/** {@inheritDoc} */
	@Override
	protected void init(ByteBuffer buffer) {
		// Reapplied on every get because slices start big-endian and clear does not reset the
		// order.
		buffer.order(ByteOrder.LITTLE_ENDIAN);
	}
}
