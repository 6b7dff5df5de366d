/*
 * Collects written bytes into a growing list of ByteBuffers taken from a CacheByteBuffer, acting
 * as both an OutputStream and a GatheringByteChannel. Every write goes through buf(). It keeps
 * filling the last buffer and appends a new cached one when that buffer is full. exit() then hands
 * all accumulated buffers to the caller and empties the list, so the next batch starts fresh.
 */
package com.zenmerel.newton.embedded.jshack.io;

import com.zenmerel.newton.embedded.jshack.utility.CacheByteBuffer;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.GatheringByteChannel;
import java.util.ArrayList;
import java.util.List;

class ClientPushStream extends OutputStream implements GatheringByteChannel
{
	private CacheByteBuffer cache;
	private List<ByteBuffer> list = new ArrayList<>();
	
	//region +context
	
	public ClientPushStream(CacheByteBuffer cache)
	{
		this.cache = cache;
	}
	
	@Override
	public void close()
	{}
	
	public void exit(List<ByteBuffer> buffers)
	{
		buffers.addAll(list);
		list.clear();
	}
	
	@Override
	public void flush()
	{}
	
	public void init()
	{}
	
	@Override
	public boolean isOpen()
	{ return true; }
	
	//endregion
	
	@Override
	public void write(byte[] src)
	{
		if (src == null) { throw new NullPointerException(); }
		write(src, 0, src.length);
	}
	
	@Override
	public void write(byte[] src, int off, int len)
	{
		if (src == null) { throw new NullPointerException(); }
		// Rejects any range outside src before anything is copied, e.g. off=8 with len=4 on a
		// 10-byte array.
		if ((off < 0) || (off > src.length) || (len < 0) || ((off + len) > src.length)) { throw new IndexOutOfBoundsException(); }
		if (len == 0) { return; }
		
		for (ByteBuffer dst; ; )
		{
			dst = buf();
			int least = Math.min(len, dst.remaining());
			
			// The loop ends when least hits zero. By then the buf() call just before may already
			// have appended a new cached buffer, if the previous one was filled exactly.
			if (least == 0) { break; }
			dst.put(src, off, least);
			off += least;
			len -= least;
		}
	}
	
	@Override
	public int write(ByteBuffer src)
	{
		if (src == null) { throw new NullPointerException(); }
		
		
		int count = 0;
		for (ByteBuffer dst; ; )
		{
			dst = buf();
			int least = Math.min(src.remaining(), dst.remaining());
			if (0 == least) { break; }
			
			int lim = src.limit();
			// The limit is narrowed so put copies exactly least bytes, then restored. E.g. with 10
			// bytes remaining in src and 4 in dst, 4 move now and 6 wait for the next round.
			src.limit(src.position() + least);
			dst.put(src);
			src.limit(lim);
			
			
			count += least;
		}
		
		return count;
	}
	
	@Override
	public long write(ByteBuffer[] srcs)
	{
		if (srcs == null) { throw new NullPointerException(); }
		return write(srcs, 0, srcs.length);
	}
	
	@Override
	public long write(ByteBuffer[] srcs, int off, int len)
	{
		if (srcs == null) { throw new NullPointerException(); }
		
		
		long count = 0;
		for (int i = off; i < (off + len); i++)
		{
			count += write(srcs[i]);
		}
		
		return count;
	}
	
	@Override
	public void write(int src)
	{
		ByteBuffer dst = buf();
		dst.put((byte)src);
	}
	
	private ByteBuffer buf()
	{
		ByteBuffer dst = list.isEmpty() ? null : list.get(list.size() - 1);
		if ((dst == null) || !dst.hasRemaining())
		{
			dst = cache.get();
			list.add(dst);
		}
		
		return dst;
	}
	
	
}
