/*
 * Pools ScEvent objects as an OSGi singleton service. get(len) validates the length, takes a
 * pooled event and attaches a body buffer from ScHeapCacheBuffers, or a shared zero-length buffer
 * when len is 0. exit resets every field and returns the body to ScHeapCacheBuffers, unless it is
 * the shared empty one. The no-argument get() throws so callers must always state a length.
 */
package com.zenmerel.newton.embedded.sysctl.message.event;

import com.zenmerel.newton.embedded.sysctl.message.ScHeapCacheBuffers;
import com.zenmerel.newton.embedded.sysctl.message.ScMessageCache;

import java.nio.ByteBuffer;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ServiceScope;

@Component(service = ScEventCache.class, scope = ServiceScope.SINGLETON, immediate = true)
public class ScEventCache extends ScMessageCache<ScEvent> {
	
	public ScEventCache() {
		super(ScEvent::new);
	}
	
	@Reference(cardinality = ReferenceCardinality.MANDATORY)
	private ScHeapCacheBuffers cacheBuffers;
	/**
	 * One zero-length buffer serves every empty event; exit compares by identity so this buffer is
	 * never handed to cacheBuffers.
	 */
	private ByteBuffer emptyBuffer = ByteBuffer.allocate(0);
	
	@Override
	public ScEvent clone(ScEvent event) {
		// Sizing by capacity rather than limit gives setup(event) room to copy the source's whole
		// buffer.
		ScEvent dst = get(event.data.capacity());
		dst.setup(event);
		return dst;
	}
	
	@Override
	public ScEvent get() {
		throw new UnsupportedOperationException("use get(...)");
	}
	
	public ScEvent get(int len) {
		ScEvent.testLen(len);
		ScEvent result = super.get();
		// A length of 0 reuses the shared empty buffer instead of requesting one from
		// cacheBuffers.
		result.data = (len == 0) ? emptyBuffer : cacheBuffers.get(len);
		return result;
	}
	
	@Override
	protected void exit(ScEvent event) {
		// The value -1 lies outside every valid range, marking the event as released until setup
		// runs again.
		event.nid = -1;
		event.comRaw = -1;
		event.cmdRaw = -1;
		event.idx = -1;
		event.com = null;
		event.cmd = null;
		if (event.data != emptyBuffer) {
			cacheBuffers.put(event.data);
		}
		event.data = null;
		super.exit(event);
	}

}
