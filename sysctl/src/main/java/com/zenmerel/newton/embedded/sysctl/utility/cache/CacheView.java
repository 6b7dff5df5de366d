package com.zenmerel.newton.embedded.sysctl.utility.cache;

import com.renrofen.tan.explain.ExceptionDescription;
import com.renrofen.tan.explain.Explain;
import com.zenmerel.newton.embedded.sysctl.SysCtlException;

import java.lang.reflect.Field;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * This class represents a cache for views. Allows you to obtain working copies of {@link ByteBuffer ByteBuffers}
 * without the need to always allocate new {@link ByteBuffer ByteBuffers}. The address and capacity of the source
 * {@link ByteBuffer} will be copied to the obtained {@link ByteBuffer ByteBuffers}.
 */
public final class CacheView extends Cache<ByteBuffer>{
	/**
	 * The class only loads if Buffer's private address and capacity fields are found and made
	 * accessible.
	 */
	private static Field		address;
	private static Field		capacity;
	private static ByteBuffer	empty;
	private static long			emptyAddress;
	private static int			emptyCapacity;

	static {
		try {
			address = Buffer.class.getDeclaredField("address");
			address.setAccessible(true);
			capacity = Buffer.class.getDeclaredField("capacity");
			capacity.setAccessible(true);
		} catch (NoSuchFieldException | SecurityException e) {
			ExceptionDescription ed = Explain.msg("cache-view reflection error");
			ed.msg("cannot access fields from type '%s'", Buffer.class);
			throw ed.create(SysCtlException::new);
		}

		empty = ByteBuffer.allocateDirect(0);
		// The empty buffer's address and capacity are restored on exit, so pooled views stop
		// pointing at released memory.
		emptyAddress = CacheView.getAddress(CacheView.empty);
		emptyCapacity = CacheView.getCapacity(CacheView.empty);
	}

	private static long getAddress(ByteBuffer buffer){
		try {
			return (Long) CacheView.address.get(buffer);
		} catch (IllegalArgumentException | IllegalAccessException e) {
			throw new SysCtlException("cannot access address field of byte-buffer", e);
		}

	}

	private static int getCapacity(ByteBuffer buffer){
		try {
			return (Integer) CacheView.capacity.get(buffer);
		} catch (IllegalArgumentException | IllegalAccessException e) {
			throw new SysCtlException("cannot access capacity field of byte-buffer", e);
		}

	}

	private static void setAddress(ByteBuffer buffer, long address){
		try {
			CacheView.address.set(buffer, address);
		} catch (IllegalArgumentException | IllegalAccessException e) {
			throw new SysCtlException("cannot access address field of byte-buffer", e);
		}

	}

	private static void setCapacity(ByteBuffer buffer, int capacity){
		try {
			CacheView.capacity.set(buffer, capacity);
		} catch (IllegalArgumentException | IllegalAccessException e) {
			throw new SysCtlException("cannot access capacity field of byte-buffer", e);
		}

	}

	/** {@inheritDoc} */
	@Override
	public ByteBuffer get() {
		throw new UnsupportedOperationException("use get(...)");
	}

	/**
	 * Gets a view of a {@link ByteBuffer}. The {@link ByteBuffer}-view represents the source {@link ByteBuffer}'s
	 * remaining elements, i.e. the region between its {@link ByteBuffer#position() position} and
	 * {@link ByteBuffer#limit() limit}. The view is reset. The source {@link ByteBuffer} must be direct.
	 * 
	 * @param buffer the source {@link ByteBuffer} to obtain a view from.
	 * @return the {@link ByteBuffer}
	 */
	public ByteBuffer get(ByteBuffer buffer) {
		// Only direct buffers carry a usable address to copy.
		if (!buffer.isDirect()) {
			throw new SysCtlException("buffer-views only available on direct-buffers", null);
		}

		ByteBuffer view = super.get();

		// Example: with source position 16 and limit 80, the view starts at base + 16 with
		// capacity 64.
		long a = CacheView.getAddress(buffer);
		a += buffer.position();
		// Only address and capacity are copied. The view holds no reference to the source, so the
		// source must stay reachable while the view is in use.
		CacheView.setAddress(view, a);

		int c = buffer.limit() - buffer.position();
		CacheView.setCapacity(view, c);

		// Without clear, position and limit would keep the values from the empty buffer (0),
		// hiding the new capacity.
		view.clear();

		return view;
	}

	/** {@inheritDoc} */
	@Override
	protected ByteBuffer create() {
		// Each slice is a distinct direct buffer object whose fields get overwritten by get.
		return CacheView.empty.slice();
	}

	/** {@inheritDoc} */
	@Override
	protected void exit(ByteBuffer buffer) {
		CacheView.setAddress(buffer, CacheView.emptyAddress);
		CacheView.setCapacity(buffer, CacheView.emptyCapacity);
		buffer.clear();
	}
}
