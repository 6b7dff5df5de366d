/*
 * Pools direct byte buffers of one fixed size, clearing each on return and setting little-endian
 * order each time one is handed out.
 */
package com.zenmerel.newton.embedded.jshack.utility;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CacheByteBuffer extends Cache<ByteBuffer> {

	private int size;

	public CacheByteBuffer(int size) {
		this.size = size;
	}

	@Override
	protected ByteBuffer create() {
		return ByteBuffer.allocateDirect(size);
	}

	@Override
	protected void exit(ByteBuffer element) {
		element.clear();
	}

	@Override
	protected void init(ByteBuffer element) {
		element.order(ByteOrder.LITTLE_ENDIAN);
	}
}
