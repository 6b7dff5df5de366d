/*
 * Packs queued events into blocks with a state machine. The source node takes the next event, the
 * copy node writes its header and then as much body as fits, and the destination node flushes a
 * full block and allocates the next. One block can hold several events and one event can span
 * blocks, with hob recording whether the current event's header is already written. When the input
 * runs dry, a partly filled block is flushed.
 */
package com.zenmerel.newton.embedded.sysctl.network.b2e;

import com.zenmerel.newton.embedded.sysctl.message.block.ScBlock;
import com.zenmerel.newton.embedded.sysctl.message.block.ScBlockCache;
import com.zenmerel.newton.embedded.sysctl.message.event.ScEvent;
import com.zenmerel.newton.embedded.sysctl.message.event.ScEventP0;
import com.zenmerel.newton.embedded.sysctl.network.ScInputStream;
import com.zenmerel.newton.embedded.sysctl.network.ScOutputStream;
import com.zenmerel.newton.embedded.sysctl.utility.automata.Automata;
import com.zenmerel.newton.embedded.sysctl.utility.automata.Automata.Node;
import com.zenmerel.newton.embedded.sysctl.utility.cache.CacheBuffers;

import org.apache.commons.lang3.mutable.MutableInt;

class E2B
{
	private                       Automata        automata;
	private                       ScBlock         block;
	private                       ScBlockCache    cache;
	private                       ScEvent         event;
	private                       boolean         hob;
	private                       ScBlockToEventNetwork    net;
	private NodeDst                               nodeDst  = new NodeDst();
	private Node                                  nodeCpy  = new Node ()
	{
		@Override
		public Node iter(Automata automata)
		{
			if (event == null) return nodeSrc;
			if (block == null) return nodeDst;
			
			// write the event header once per event, then as much body as fits
			if (!hob)
			{
				int rem = block.data.remaining();
				// A header is never split: with fewer than HEAD_SIZE bytes left, the block is
				// flushed and the header goes into the next one.
				if (rem < ScEventP0.HEAD_SIZE) return nodeDst;
				
				ScEventP0.e2bHead(block.data, event);
				
				hob = true;
			}
			
			// e2bBody returns the count still unwritten. Zero moves on to the next event; anything
			// else needs a new block.
			int rem = ScEventP0.e2bBody(block.data, event);
			if (rem == 0) return nodeSrc;
			
			return nodeDst;
		}
	};
	private ScInputStream <ScEvent> rx;
	private ScOutputStream<ScBlock> tx;
	
	private class NodeDst implements Node
	{
		@Override
		public void init(Node prev, Automata automata)
		{
			// Entering this node while holding a block means that block is full, so it is flushed
			// first.
			if (block != null)
				done();
		}
		
		@Override
		public Node iter(Automata automata)
		{
			// Sizes the new block for the current event plus every queued event, each with its
			// header, capped at CacheBuffers.MAX. Example: data limits of 10, 5 and 20 give 3 ×
			// HEAD_SIZE + 35.
			MutableInt cnt = new MutableInt(ScEventP0.HEAD_SIZE + event.data.limit());
			rx.queue().forEach(e -> cnt.add(ScEventP0.HEAD_SIZE + e.data.limit()));
			
			int len = cnt.intValue();
			if (len > CacheBuffers.MAX)
				len = CacheBuffers.MAX;
			
			block = cache.get(len);
			
			return nodeCpy;
		}
		
		private void done()
		{
			// Flips so the receiver reads from the start to the written end.
			block.data.flip();
			
			pushBlock(block);
			
			block = null;
		}
	}
	
	private Node nodeSrc = new Node()
	{
		@Override
		public void init(Node prev, Automata automata)
		{
			// Releases the finished event before a new one is pulled.
			if (event != null)
			{
				event.release();
				event = null;
			}
		}
		
		@Override
		public Node iter(Automata automata)
		{
			event = rx.queue().pull();
			if (event == null) 
			{
				// Flushes only a block that holds data, so an empty block is not sent.
				if (block != null && block.data.position() != 0)
					nodeDst.done();
				
				return null;
			}
			
			event.data.flip();
			
			int len = event.data.limit();
			// Oversized events are skipped here; the receiving head node would reject such a
			// length as well.
			if (len > ScEvent.LEN_LIMIT_MAX)
			{
				net.warn("skipping event with invalid length - %d!\n", len);
				
				return nodeSrc;
			}
			
			hob = false;
			
			return nodeCpy;
		}	
	};
	
	E2B(ScBlockToEventNetwork net, ScBlockCache cache, ScInputStream<ScEvent> rx, ScOutputStream<ScBlock> tx)
	{
		this.net  = net;
		this.cache= cache;
		this.rx   = rx;
		this.tx   = tx;
		automata  = new Automata("sysctl.net-b2e.transmit", nodeSrc, true);
	}
	
	private void pushBlock(ScBlock block)
	{
		tx.push(block);
	}

	void iter()
	{
		while (!rx.queue().isEmpty())
			automata.iter();
	}

}
