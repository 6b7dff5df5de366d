/*
 * Converts between raw byte blocks and sysex messages in both directions with the ScSysexP0 codec.
 * Blocks arriving on block-rx are cut into one or more sysex messages and sent on sysex-tx. Sysex
 * messages arriving on sysex-rx are validated and decoded into a block that is sent on block-tx.
 * Every outgoing buffer is taken from the block or sysex cache at the size the codec reports.
 */
package com.zenmerel.newton.embedded.sysctl.network.s2b;

import com.zenmerel.newton.embedded.sysctl.message.block.ScBlock;
import com.zenmerel.newton.embedded.sysctl.message.block.ScBlockCache;
import com.zenmerel.newton.embedded.sysctl.message.sysex.ScSysex;
import com.zenmerel.newton.embedded.sysctl.message.sysex.ScSysexCache;
import com.zenmerel.newton.embedded.sysctl.message.sysex.ScSysexP0;
import com.zenmerel.newton.embedded.sysctl.network.ScInputStream;
import com.zenmerel.newton.embedded.sysctl.network.ScNetwork;
import com.zenmerel.newton.embedded.sysctl.network.ScOutputStream;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ServiceScope;

@Component(service = ScSysexToBlockNetwork.class, scope = ServiceScope.PROTOTYPE)
public class ScSysexToBlockNetwork extends ScNetwork {
	
	/**
	 * Each input stream is bound to its handler: block-rx feeds b2s and sysex-rx feeds s2b.
	 */
	public final ScInputStream<ScBlock> blockRx = newRx("block-rx", ScBlock.class, this::b2s);
	public final ScOutputStream<ScBlock> blockTx = newTx("block-tx", ScBlock.class);
	public final ScInputStream<ScSysex> sysexRx = newRx("sysex-rx", ScSysex.class, this::s2b);
	public final ScOutputStream<ScSysex> sysexTx = newTx("sysex-tx", ScSysex.class);
	
	@Reference(cardinality = ReferenceCardinality.MANDATORY)
	private ScBlockCache cacheBlock;
	@Reference(cardinality = ReferenceCardinality.MANDATORY)
	private ScSysexCache cacheSysex;
	
	private void b2s(ScBlock block) {
		// Each pass sizes the next sysex from what is left in the block and consumes that part,
		// until nothing remains; the loop ends only if b2sBody advances block.data. Because the
		// test comes after the body, a block with nothing remaining still makes one pass.
		do {
			//
			// -- size
			//
			int len = ScSysexP0.b2sSize(block.data);
			//
			// -- sysex
			//
			ScSysex sysex = cacheSysex.get(len);
			//
			// -- head
			//
			ScSysexP0.b2sHead(sysex.data);
			//
			// -- body
			//
			ScSysexP0.b2sBody(sysex.data, block.data);
			//
			// -- tail
			//
			ScSysexP0.b2sTail(sysex.data);
			//
			// -- tx-sysex
			//
			sysex.data.flip();
			// The flip above sets the sysex buffer to read from 0 up to the bytes just written.
			sysexTx.push(sysex);
		} while (block.data.hasRemaining());
	}
	
	private void s2b(ScSysex sysex) {
		//
		// -- validate
		//
		if (!ScSysexP0.validate(sysex.data)) {
			// An invalid message is dropped with only this warning; no block is sent for it.
			warn("rejecting invalid sysex message '%s'", sysex);
			return;
		}
		//
		// -- size
		//
		int len = ScSysexP0.s2bSize(sysex.data);
		//
		// -- block
		//
		ScBlock block = cacheBlock.get(len);
		//
		// -- body
		//
		ScSysexP0.s2bBody(block.data, sysex.data);
		//
		// -- tx-block
		//
		blockTx.push(block);
	}
	
}
