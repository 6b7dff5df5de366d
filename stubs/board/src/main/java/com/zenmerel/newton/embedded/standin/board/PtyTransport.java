// Part of the board stand-in (plays a chain of boards for the host; not firmware).
package com.zenmerel.newton.embedded.standin.board;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

/**
 * Serial stand-in: starts {@code socat pty,raw,echo=0,link=<hub-link> pty,raw,echo=0,link=<board-link>},
 * opens the board end and kills socat on close, so that the hub link disappears with it.
 */
public final class PtyTransport implements Transport
{
	private final Path hubLink, boardLink;
	private Process socat;
	private InputStream in;
	private OutputStream out;
	private Thread reader;
	private Thread hook;
	private volatile boolean closing;

	public PtyTransport(String hubLink)
	{
		this(hubLink, hubLink + ".board");
	}

	public PtyTransport(String hubLink, String boardLink)
	{
		this.hubLink = Paths.get(hubLink);
		this.boardLink = Paths.get(boardLink);
	}

	public Path hubLink() { return hubLink; }

	public Path boardLink() { return boardLink; }

	@Override
	public synchronized void open(Receiver rx) throws IOException
	{
		for (Path p : new Path[] { hubLink, boardLink })
		{
			// a dangling link left by a killed socat is removed; a live one means the name is in use
			if (Files.isSymbolicLink(p) && !Files.exists(p))
				Files.delete(p);
			else if (Files.exists(p, java.nio.file.LinkOption.NOFOLLOW_LINKS))
				throw new IOException("'" + p + "' already exists (another stand-in running?)");
		}
		socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + hubLink, "pty,raw,echo=0,link=" + boardLink)
			.redirectOutput(ProcessBuilder.Redirect.DISCARD)
			.redirectError(ProcessBuilder.Redirect.INHERIT)
			.start();
		hook = new Thread(this::kill, "board-standin-socat-kill");
		Runtime.getRuntime().addShutdownHook(hook);
		long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
		while (!(Files.exists(hubLink) && Files.exists(boardLink)))
		{
			if (!socat.isAlive() || System.nanoTime() > end)
			{
				close();
				throw new IOException("socat did not create '" + hubLink + "' and '" + boardLink + "'");
			}
			sleep(20);
		}
		in = new FileInputStream(boardLink.toFile());
		out = new FileOutputStream(boardLink.toFile());
		reader = new Thread(() -> read(rx), "board-standin-pty-reader");
		reader.setDaemon(true);
		reader.start();
	}

	private void read(Receiver rx)
	{
		byte[] buf = new byte[512];
		Exception cause = null;
		try
		{
			for (int n; (n = in.read(buf)) >= 0;)
				if (n > 0)
					rx.received(buf, 0, n);
		}
		catch (IOException e)
		{
			cause = closing ? null : e;
		}
		rx.closed(cause);
	}

	@Override
	public void write(byte[] bytes) throws IOException
	{
		OutputStream o = out;
		if (o == null)
			throw new IOException("transport closed");
		o.write(bytes);
		o.flush();
	}

	@Override
	public synchronized void close()
	{
		closing = true;
		kill();
		if (hook != null)
		{
			try { Runtime.getRuntime().removeShutdownHook(hook); }
			catch (IllegalStateException ignore) { /* shutting down */ }
			hook = null;
		}
		try { if (in != null) in.close(); } catch (IOException ignore) { }
		try { if (out != null) out.close(); } catch (IOException ignore) { }
		in = null;
		out = null;
	}

	/** SIGTERM to socat (it removes both links), then wait for it */
	private void kill()
	{
		Process p = socat;
		if (p == null)
			return;
		p.destroy();
		try
		{
			if (!p.waitFor(3, TimeUnit.SECONDS))
				p.destroyForcibly().waitFor(3, TimeUnit.SECONDS);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}

	private static void sleep(long ms)
	{
		try { Thread.sleep(ms); }
		catch (InterruptedException e) { Thread.currentThread().interrupt(); }
	}
}
