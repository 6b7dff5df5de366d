/*
 * Records one link from an output stream to either an input stream or a listener, and undoes it
 * through the router on close.
 */
package com.zenmerel.newton.embedded.sysctl.network;

public class ScBridge<M> {

	boolean active;

	ScInputStream<M> is;

	ScOutputStream.Listener<M> ml;

	ScRouter router;

	ScOutputStream<M> os;

	{
		active = true;
	}

	ScBridge(final ScRouter router, final ScOutputStream<M> output) {
		this.router = router;
		this.os = output;
	}

	ScBridge(final ScRouter router, final ScOutputStream<M> output, final ScInputStream<M> input) {
		this(router, output);
		this.is = input;
	}

	ScBridge(final ScRouter router, final ScOutputStream<M> output, final ScOutputStream.Listener<M> listener) {
		this(router, output);
		this.ml = listener;
	}

	public synchronized boolean active() {
		return active;
	}

	/**
	 * Only the first close sees active as true. The router call runs outside the lock, and whether
	 * an input stream is set decides which removal is used.
	 */
	public void close() {
		synchronized (this) {
			if (!active) {
				return;
			}
			active = false;
		}
		if (is != null) {
			router.strRem(os, is);
		} else {
			router.strRem(os, ml);
		}
	}

	public ScInputStream<M> is() {
		return is;
	}

	public ScOutputStream<M> os() {
		return os;
	}

}
