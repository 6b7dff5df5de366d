/*
 * Hands out pooled ByteBuffer views onto part of another direct buffer without allocating memory,
 * by writing Buffer's private address and capacity fields through reflection. Each view starts as
 * a slice of a shared zero-capacity direct buffer; get(buffer) points it at the source memory, and
 * exit points it back at the empty buffer's address and capacity before it is pooled.
 */
package com.zenmerel.newton.embedded.jshack.utility;

import com.renrofen.tan.explain.ExceptionDescription;
import com.renrofen.tan.explain.Explain;
import com.zenmerel.newton.embedded.jshack.JsHackException;

import java.lang.reflect.Field;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class CacheView extends Cache<ByteBuffer> {

	private static Field address;
	private static Field capacity;
	private static ByteBuffer empty;
	private static long emptyAddress;
	private static int emptyCapacity;
	static {
		// If either field is missing or cannot be made accessible, class initialization fails with
		// JsHackException.
		try {
			address = Buffer.class.getDeclaredField("address");
			address.setAccessible(true);
			capacity = Buffer.class.getDeclaredField("capacity");
			capacity.setAccessible(true);
		} catch (NoSuchFieldException | SecurityException e) {
			ExceptionDescription ed = Explain.msg("cache-view reflection error");
			ed.msg("cannot access fields from type '%s'", Buffer.class);
			throw ed.create(JsHackException::new);
		}
		// The address and capacity of this empty buffer are the values every returned view is
		// reset to.
		empty = ByteBuffer.allocateDirect(0);
		emptyAddress = getAddress(empty);
		emptyCapacity = getCapacity(empty);
	}

	private static long getAddress(ByteBuffer buffer) {
		try {
			return (Long) address.get(buffer);
		} catch (IllegalArgumentException | IllegalAccessException e) {
			throw new JsHackException("cannot access address field of byte-buffer", e);
		}
	}

	private static int getCapacity(ByteBuffer buffer) {
		try {
			return (Integer) capacity.get(buffer);
		} catch (IllegalArgumentException | IllegalAccessException e) {
			throw new JsHackException("cannot access capacity field of byte-buffer", e);
		}
	}

	private static void setAddress(ByteBuffer buffer, long address) {
		try {
			CacheView.address.set(buffer, address);
		} catch (IllegalArgumentException | IllegalAccessException e) {
			throw new JsHackException("cannot access address field of byte-buffer", e);
		}
	}

	private static void setCapacity(ByteBuffer buffer, int capacity) {
		try {
			CacheView.capacity.set(buffer, capacity);
		} catch (IllegalArgumentException | IllegalAccessException e) {
			throw new JsHackException("cannot access capacity field of byte-buffer", e);
		}
	}

	@Override
	public ByteBuffer get() {
		throw new UnsupportedOperationException("use get(...)");
	}

	public ByteBuffer get(ByteBuffer buffer) {
		if (!buffer.isDirect())
			throw new JsHackException("buffer-views only available on direct-buffers", null);
		// the view points into the memory of the given buffer, from its position up to its limit
		ByteBuffer view = super.get();
		// Example: a source at address A with position 16 and limit 48 gives a view at A+16 with
		// capacity 32, and clear then sets the view's position to 0 and its limit to 32. The view
		// stores only the numeric address, so the source buffer must stay reachable while the view
		// is in use.
		long address = getAddress(buffer);
		address += buffer.position();
		setAddress(view, address);
		int capacity = buffer.limit() - buffer.position();
		setCapacity(view, capacity);
		view.clear();
		return view;
	}

	@Override
	protected ByteBuffer create() {
		return empty.slice();
	}

	@Override
	protected void exit(ByteBuffer element) {
		setAddress(element, emptyAddress);
		setCapacity(element, emptyCapacity);
		element.clear();
	}
}
