// Part of the board stand-in (plays a chain of boards for the host; not firmware).
package com.zenmerel.newton.embedded.standin.board;

import java.io.IOException;

/**
 * The byte pipe between the stand-in and the host. The event framing ({@link Frame}) sits on top,
 * so another transport (e.g. USB-MIDI NRPN words) only has to carry bytes both ways.
 */
public interface Transport
{
	/** Receives bytes from the host, on the transport's own thread. */
	interface Receiver
	{
		void received(byte[] buf, int off, int len);

		/** the transport has ended (closed or failed) */
		default void closed(Exception cause) {}

		/** news worth a line in the log, e.g. a host came or went */
		default void note(String text) {}
	}

	/** Starts the transport; bytes from the host go to {@code rx} until {@link #close()}. */
	void open(Receiver rx) throws IOException;

	/** Sends bytes to the host (whole events; callers serialize). */
	void write(byte[] bytes) throws IOException;

	/** Stops the transport and releases what it holds; idempotent. */
	void close();
}
