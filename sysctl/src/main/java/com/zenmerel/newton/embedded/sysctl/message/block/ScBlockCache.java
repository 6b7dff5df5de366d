/*
 * Pool of ScBlock messages whose buffers come from the heap buffer cache. get(len) checks the
 * length, takes a block from the base pool and attaches a buffer of that length, and exit hands
 * the buffer back before the block is detached.
 */
package com.zenmerel.newton.embedded.sysctl.message.block;

import com.zenmerel.newton.embedded.sysctl.message.ScHeapCacheBuffers;
import com.zenmerel.newton.embedded.sysctl.message.ScMessageCache;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ServiceScope;

@Component(service = ScBlockCache.class, scope = ServiceScope.SINGLETON, immediate = true)
public class ScBlockCache extends ScMessageCache<ScBlock> {
    @Reference(cardinality = ReferenceCardinality.MANDATORY)
    private ScHeapCacheBuffers cacheBuffers;

    public ScBlockCache() {
        super(ScBlock::new);
    }

    @Override
    public ScBlock clone(ScBlock src) {
        // Sizing by the source's capacity rather than its limit lets setup copy the full buffer.
        ScBlock dst = this.get(src.data.capacity());
        dst.setup(src);
        return dst;
    }

    @Override
    public ScBlock get() {
        // The plain get is blocked so that every block handed out has a buffer attached.
        throw new UnsupportedOperationException("use get(...)");
    }

    public ScBlock get(int len) {
        ScBlock.testLen(len);
        ScBlock block = super.get();
        block.data = cacheBuffers.get(len);
        return block;
    }

    @Override
    protected void exit(ScBlock block) {
        // The buffer goes back to its cache before the base exit clears the block's cache
        // reference.
        cacheBuffers.put(block.data);
        super.exit(block);
    }
}
