/*
 * Bridges blocks and events: blocks pushed into block-rx drive a B2E pump that emits events on
 * event-tx, and events pushed into event-rx drive an E2B pump that emits blocks on block-tx. Each
 * input stream's handler just runs one iter step of its pump. The network-ID to board-ID map
 * filled by adopt is handed to B2E, so both read the same entries. Operation A builds the pumps,
 * then operation B pushes a sync event built from the event cache into event-rx every 500 ms, so
 * it takes the same E2B path as received events.
 */
package com.zenmerel.newton.embedded.sysctl.network.b2e;

import com.renrofen.tan.context.impl.Context;
import com.zenmerel.newton.embedded.sysctl.message.block.ScBlock;
import com.zenmerel.newton.embedded.sysctl.message.block.ScBlockCache;
import com.zenmerel.newton.embedded.sysctl.message.event.ScEvent;
import com.zenmerel.newton.embedded.sysctl.message.event.ScEventCache;
import com.zenmerel.newton.embedded.sysctl.message.event.ScEventP0;
import com.zenmerel.newton.embedded.sysctl.network.ScInputStream;
import com.zenmerel.newton.embedded.sysctl.network.ScNetwork;
import com.zenmerel.newton.embedded.sysctl.network.ScOutputStream;
import com.zenmerel.newton.embedded.sysctl.system.board.ScBoardID;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ServiceScope;

@Component(
	service = ScBlockToEventNetwork.class,
	scope = ServiceScope.PROTOTYPE
)
public class ScBlockToEventNetwork extends ScNetwork {

	// Streams ----------------------------------------------------------------

	public final ScInputStream<ScBlock> blockRx = newRx(
		"block-rx", ScBlock.class, this::b2e
	);

	public final ScOutputStream<ScBlock> blockTx = newTx(
		"block-tx", ScBlock.class
	);

	public final ScInputStream<ScEvent> eventRx = newRx(
		"event-rx", ScEvent.class, this::e2b
	);

	public final ScOutputStream<ScEvent> eventTx = newTx(
		"event-tx", ScEvent.class
	);

	// Cache ------------------------------------------------------------------

	@Reference(cardinality = ReferenceCardinality.MANDATORY)
	private ScBlockCache cacheBlock;

	@Reference(cardinality = ReferenceCardinality.MANDATORY)
	private ScEventCache cacheEvent;

	// Private ----------------------------------------------------------------

	private B2E b2e;

	private E2B e2b;

	private ScheduledFuture<?> future;

	/**
	 * A concurrent map lets adopt add entries while the B2E pump, which holds this same map
	 * instance, reads it.
	 */
	private Map<Integer, ScBoardID> mapNID2BID = new ConcurrentHashMap<>();

	// Adopt ------------------------------------------------------------------

	public void adopt(int nid, ScBoardID bid) {
		// A second adopt for the same nid replaces the earlier board ID.
		mapNID2BID.put(nid, bid);
	}

	// Pump -------------------------------------------------------------------

	private void b2e() {
		b2e.iter();
	}

	private void e2b() {
		e2b.iter();
	}

	private void resync() {
		// The sync event goes into the event input stream, not event-tx, so e2b handles it like
		// any event received from outside.
		eventRx.push(ScEventP0.newSyncEvent(cacheEvent));
	}

	// Operation A: Clean -----------------------------------------------------

	@Context.Index(1)
	private static class A_Clean extends Context.Operation<ScBlockToEventNetwork> {
		@Override
		protected void init(ScBlockToEventNetwork c) throws Exception {
			// b2e and e2b dereference these fields, so they stay null until this operation has
			// run.
			c.b2e = new B2E(
				c, c.cacheEvent, c.blockRx, c.eventTx, c.mapNID2BID
			);
			c.e2b = new E2B(
				c, c.cacheBlock, c.eventRx, c.blockTx
			);
		}
	}

	// Operation B: Schedule --------------------------------------------------

	@Context.Index(2)
	private static class B_Schedule extends Context.Operation<ScBlockToEventNetwork> {
		@Override
		protected void exit(ScBlockToEventNetwork c) throws Exception {
			// Passing false lets a resync already in progress finish instead of interrupting it.
			c.future.cancel(false);
		}
		@Override
		protected void init(ScBlockToEventNetwork c) throws Exception {
			// The first resync runs after 500 ms and then every 500 ms on the manager's executor;
			// the handle is kept so exit can cancel it.
			c.future = c.manager.executor().scheduleAtFixedRate(
				c::resync,
				500L,
				500L,
				TimeUnit.MILLISECONDS);
		}
	}
}
