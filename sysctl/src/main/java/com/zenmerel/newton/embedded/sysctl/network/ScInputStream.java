/*
 * Receiving end of a stream: offer logs and queues each message and call processes the queue,
 * while link and push go through the router.
 */
package com.zenmerel.newton.embedded.sysctl.network;

import com.zenmerel.newton.embedded.sysctl.message.event.ScEvent;
import com.zenmerel.newton.embedded.sysctl.message.event.ScEventP0;
import com.zenmerel.newton.embedded.sysctl.utility.queue.DoublyLinkedList;

import java.util.Map;
import java.util.function.Consumer;

public class ScInputStream<M> extends ScStream<M> {

	Map<ScOutputStream<M>, ScBridge<M>> bridges;

	Consumer<M> consumer;

	boolean driver;

	DoublyLinkedList<M> queue;

	Runnable runnable;

	{
		driver = false;
		queue = new DoublyLinkedList<M>();
	}

	public ScInputStream<M> dvr() {
		driver = true;
		return this;
	}

	public ScBridge<M> link(final ScOutputStream<M> os) {
		return router.strAdd(os, this);
	}

	public void push(final M msg) {
		router.pass(this, msg);
	}

	public DoublyLinkedList<M> queue() {
		return queue;
	}

	/**
	 * A runnable takes priority over a consumer and must read the queue itself. With a consumer,
	 * each message is released after accept even if accept throws; the exception then stops the
	 * drain and leaves later messages queued.
	 */
	void call() {
		if (runnable != null) {
			runnable.run();
		} else if (consumer != null) {
			M msg;
			while ((msg = queue.pull()) != null) {
				try {
					consumer.accept(msg);
				} finally {
					ScRouter.release(msg);
				}
			}
		} else {
			// do nothing
		}
	}

	void offer(final M msg) {
		if (msg instanceof ScEvent && ScEventP0.isSyncEvent((ScEvent) msg)) {
			// sync events are not logged
		} else {
			log("<<<", msg);
		}
		queue.push(msg);
	}

}
