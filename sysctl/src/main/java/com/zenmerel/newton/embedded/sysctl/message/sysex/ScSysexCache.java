/*
 * Hands out pooled ScSysex instances as a singleton OSGi component. Each instance gets a heap
 * buffer of the requested length, and that buffer goes back to the buffer cache when the instance
 * exits.
 */
package com.zenmerel.newton.embedded.sysctl.message.sysex;

import com.zenmerel.newton.embedded.sysctl.message.ScHeapCacheBuffers;
import com.zenmerel.newton.embedded.sysctl.message.ScMessageCache;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ServiceScope;

@Component(
	service = ScSysexCache.class,
	scope = ServiceScope.SINGLETON,
	immediate = true)
public class ScSysexCache extends ScMessageCache<ScSysex> {

	public ScSysexCache() {
		super(ScSysex::new);
	}

	@Reference(cardinality = ReferenceCardinality.MANDATORY)
	private ScHeapCacheBuffers cacheBuffers;

	@Override
	public ScSysex clone(final ScSysex src) {
		// Asks for the source's capacity so that setup(src) can copy every byte up to it.
		final ScSysex dst = get(src.data.capacity());
		dst.setup(src);
		return dst;
	}

	@Override
	public ScSysex get() {
		throw new UnsupportedOperationException("use get(...)");
	}

	public ScSysex get(final int len) {
		// The length is checked before any instance is taken, so a rejected length takes no pooled
		// object or buffer.
		ScSysex.testLen(len);
		final ScSysex sysex = super.get();
		sysex.data = cacheBuffers.get(len);
		return sysex;
	}

	@Override
	protected void exit(final ScSysex sysex) {
		cacheBuffers.put(sysex.data);
		super.exit(sysex);
	}

}
