/*
 * Turns a stream of received blocks into events with a state machine. The head node gathers a
 * fixed-size header, and the body node gathers the payload the header announces. The done node
 * checks the CRC, decodes into a cached event and forwards it. A bad version, an oversized length
 * or a CRC mismatch sends the machine to the sync node, which discards bytes until the whole sync
 * pattern has passed. Frames may span block boundaries, because each node keeps filling eventBuf
 * from whatever block pullBlock supplies.
 */
package com.zenmerel.newton.embedded.sysctl.network.b2e;

import com.zenmerel.newton.embedded.sysctl.message.block.ScBlock;
import com.zenmerel.newton.embedded.sysctl.message.event.ScEvent;
import com.zenmerel.newton.embedded.sysctl.message.event.ScEventCache;
import com.zenmerel.newton.embedded.sysctl.message.event.ScEventP0;
import com.zenmerel.newton.embedded.sysctl.message.event.ScVersionID;
import com.zenmerel.newton.embedded.sysctl.network.ScInputStream;
import com.zenmerel.newton.embedded.sysctl.network.ScOutputStream;
import com.zenmerel.newton.embedded.sysctl.system.board.ScBoardID;
import com.zenmerel.newton.embedded.sysctl.utility.Utility;
import com.zenmerel.newton.embedded.sysctl.utility.automata.Automata;
import com.zenmerel.newton.embedded.sysctl.utility.automata.Automata.Node;

import java.nio.ByteBuffer;
import java.util.Map;

class B2E
{
	private                       Automata        automata;
	private                       ScBlock         block;
	private                       ScEventCache    cache;
	/**
	 * Sized for the largest accepted frame, a header plus LEN_LIMIT_MAX data bytes; the head
	 * node's length check keeps every limit within it.
	 */
	private           ByteBuffer     eventBuf = ByteBuffer.allocate(ScEventP0.HEAD_SIZE + ScEvent.LEN_LIMIT_MAX);
	private        Map<Integer, ScBoardID>        mapNID2BID;
	private                       ScBlockToEventNetwork    net;
	/**
	 * Copies block bytes until eventBuf reaches the limit the head node set; returning null waits
	 * for more blocks.
	 */
	private                       Node          nodeBody         = new Node() { @Override public Node iter(Automata automata) { if (!pullBlock())       return null; Utility.bufferPutSafe(eventBuf, block.data); if (eventBuf.remaining() != 0) return null; return nodeDone; } };
	/**
	 * Reads both CRC values from the flipped buffer and resyncs on mismatch. Otherwise the event
	 * is taken from the cache by its length and flipped so receivers read it from the start.
	 */
	private                       Node          nodeDone          = new Node() { @Override public Node iter(Automata automata) { eventBuf.flip(); byte lcrc = ScEventP0.calcCrc(eventBuf); byte rcrc = ScEventP0.b2x(eventBuf); if (rcrc != lcrc) return nodeSync; int len = ScEventP0.b2l(eventBuf); ScEvent event = cache.get(len); ScEventP0.b2e(event, eventBuf); event.data.flip(); pushEvent(event); return nodeHead; } };
	/**
	 * init limits eventBuf to exactly HEAD_SIZE so the header copy stops there. Example: a length
	 * field of 12 raises the limit to HEAD_SIZE + 12, and the body node copies 12 more bytes; a
	 * length of zero skips the body.
	 */
	private                       Node          nodeHead          = new Node() { @Override public void init(Node prev, Automata automata) { eventBuf.clear(); eventBuf.limit(ScEventP0.HEAD_SIZE); } @Override public Node iter(Automata automata) { if (!pullBlock()) return null; Utility.bufferPutSafe(eventBuf, block.data); if (eventBuf.remaining() != 0) return null; ScVersionID ver = ScEventP0.b2v(eventBuf); if (ver != ScVersionID.x00) return nodeSync; int len = ScEventP0.b2l(eventBuf); if (len > ScEvent.LEN_LIMIT_MAX) return nodeSync; if (len == 0) return nodeDone; eventBuf.limit(ScEventP0.HEAD_SIZE + len); return nodeBody; } };
	// scans the incoming blocks for the sync pattern before returning to header parsing
	private                       Node          nodeSync         = new Node() { private int syncIdx; @Override public void init(Node prev, Automata automata) { net.warn("event parser out of sync!");} @Override public void exit(Node next, Automata automata) {	syncIdx = 0; net.warn("event parser in sync!");} @Override public Node iter(Automata automata) { if (!pullBlock()) return null; if (syncIdx == 0) { if (!findOne()) return null; syncIdx = 1; return null; } if (!findAll()) { syncIdx = 0; return null; } if (syncIdx < ScEventP0.SYNC_SIZ) return null; return nodeHead; } private boolean findOne() { byte value = syncBuf.get(0); for (int n = block.data.remaining(); n > 0; n--) if (block.data.get() == value) return true; return false; } private boolean findAll() { int rem = block.data.remaining(); while (rem-- > 0 && syncIdx < ScEventP0.SYNC_SIZ) { byte val = block.data.get(); byte ref = syncBuf.get(syncIdx); if (val != ref) { block.data.position(block.data.position() - 1); return false; } syncIdx++; } return true; } };
	private ScInputStream <ScBlock> rx;
	/**
	 * Pattern matched by the sync node. Suppose it held A B C and the input were A B X: findOne
	 * consumes up to the A and findAll matches B. On X it steps back one byte and resets, so X is
	 * scanned again as a possible start. A partial match cut at a block end carries on in the next
	 * block.
	 */
	private                        ByteBuffer      syncBuf;
	private     ScOutputStream<ScEvent> tx;	
	
	B2E(ScBlockToEventNetwork net, ScEventCache cache, ScInputStream<ScBlock> rx, ScOutputStream<ScEvent> tx, Map<Integer, ScBoardID> bids)
	{
		this.net  = net;
		this.cache= cache;
		this.rx   = rx;
		this.tx   = tx;
		mapNID2BID = bids;
		syncBuf   = ScEventP0.getSyncBuffer(cache);
		automata  = new Automata("sysctl.net-b2e.receive", nodeHead, true, this::handler);
	}
	
	/**
	 * Any exception in the state machine deactivates the whole network.
	 */
	private void handler(Exception e)
	{
		net.deactivateSelf();
	}
	
	/**
	 * Makes sure block has unread bytes, releasing each exhausted block before pulling the next.
	 * False means the input queue is empty and the current node must wait.
	 */
	private boolean pullBlock()
	{
		do
		{
			if (block != null)
			{
				if (block.data.remaining() != 0) return true;
				block.release();
				
				block = null;
			}
			
			block = rx.queue().pull();
		}
		while (block != null);
		
		return false;
	}

	/**
	 * Attaches the board ID mapped from the event's nid when one is known; sync events are
	 * released, not forwarded.
	 */
	private void pushEvent(ScEvent event)
	{
		ScBoardID bid = mapNID2BID.get(event.nid);
		if (bid != null) event.setup(bid);
		
		if (ScEventP0.isSyncEvent(event))
			event.release();
		else
			tx.push(event);
	}

	/**
	 * Drives the machine for as long as unread block bytes remain.
	 */
	void iter()
	{
		while (pullBlock())
			automata.iter();
	}

}
