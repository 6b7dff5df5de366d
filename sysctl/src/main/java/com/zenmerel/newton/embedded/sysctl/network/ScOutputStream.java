/*
 * Sending end of a stream: push logs each non-sync message and passes it to the router, and link
 * connects the stream to an input stream or a listener through the router.
 */
package com.zenmerel.newton.embedded.sysctl.network;

import com.zenmerel.newton.embedded.sysctl.message.event.ScEvent;
import com.zenmerel.newton.embedded.sysctl.message.event.ScEventP0;

public class ScOutputStream<M> extends ScStream<M> {

	public static interface Listener<M> {
		void receive(M msg);
	}

	ScBridge<M> bridge;

	public ScBridge<M> link(final Listener<M> listener) {
		return router.strAdd(this, listener);
	}

	public ScBridge<M> link(final ScInputStream<M> is) {
		return router.strAdd(this, is);
	}

	public void push(final M msg) {
		if (msg instanceof ScEvent && ScEventP0.isSyncEvent((ScEvent) msg)) {
			// sync events are not logged
		} else {
			log(">>>", msg);
		}
		router.pass(this, msg);
	}
}
