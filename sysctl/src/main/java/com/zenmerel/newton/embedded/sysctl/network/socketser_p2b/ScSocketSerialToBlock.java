/*
 * Bridges one TCP connection to block streams for a socket-serial port. Context operations start
 * in index order: the socket operation connects and sends the 32-byte name field, then a pull
 * thread reads socket bytes into 64-byte cached blocks pushed on block-tx, and a push thread
 * drains blocks queued on block-rx and writes them to the socket. Both threads deactivate the
 * whole network from a finally block, so end of stream, a closed channel or an I/O error on either
 * side ends the network.
 */
package com.zenmerel.newton.embedded.sysctl.network.socketser_p2b;

import com.renrofen.tan.context.impl.Context;
import com.zenmerel.newton.embedded.sysctl.message.block.ScBlock;
import com.zenmerel.newton.embedded.sysctl.message.block.ScBlockCache;
import com.zenmerel.newton.embedded.sysctl.network.ScInputStream;
import com.zenmerel.newton.embedded.sysctl.network.ScNetwork;
import com.zenmerel.newton.embedded.sysctl.network.ScOutputStream;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SocketChannel;
import java.util.concurrent.TimeUnit;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ServiceScope;

@Component(service = ScSocketSerialToBlock.class, scope = ServiceScope.PROTOTYPE)
public class ScSocketSerialToBlock extends ScNetwork {
	@Context.Index(1)
	private static class A_SocketOperation extends Context.Operation<ScSocketSerialToBlock> {
		@Override
		protected void exit(ScSocketSerialToBlock c) throws Exception {
			// A read or write blocked on this channel in another thread then fails with
			// AsynchronousCloseException, a ClosedChannelException, which both threads swallow
			// without logging.
			c.channel.close();
		}
		@Override
		protected void init(ScSocketSerialToBlock c) throws Exception {
			String host = c.socketSerialInfo.serverHost;
			int port = c.socketSerialInfo.serverPort;
			c.channel = SocketChannel.open(new InetSocketAddress(host, port));
			c.channel.setOption(StandardSocketOptions.SO_KEEPALIVE, true);
			c.channel.setOption(StandardSocketOptions.TCP_NODELAY, true);
			// In blocking mode a read waits until at least one byte or end of stream arrives, and
			// a write returns only after every remaining byte is sent.
			c.channel.configureBlocking(true);
			// The first bytes on the connection are the 32-byte padded port-name field. The info is
			// shared, so its buffer is written through a duplicate that leaves its position alone.
			c.channel.write(c.socketSerialInfo.portData.duplicate());
		}
	}
	
	/**
	 * No handler is given, so incoming blocks wait in the stream's queue until the push thread
	 * takes them.
	 */
	public final ScInputStream<ScBlock> blockRx = newRx("block-rx", ScBlock.class);
	public final ScOutputStream<ScBlock> blockTx = newTx("block-tx", ScBlock.class);
	
	@Reference(cardinality = ReferenceCardinality.MANDATORY)
	private ScBlockCache cacheBlock;
	private SocketChannel channel;
	@Reference(cardinality = ReferenceCardinality.MANDATORY)
	private ScSocketSerialInfo socketSerialInfo;
	
	@Context.Index(2)
	private B_PullOperation pull = new B_PullOperation();
	private class B_PullOperation extends Context.ThreadOperation {
		/**
		 * Taken lazily and cleared once pushed, so each successful read fills a fresh block.
		 */
		private ScBlock block;
		private B_PullOperation() {
			super(ScSocketSerialToBlock.this);
		}
		@Override
		public void run() {
			try {
				while (pull());
			} catch (InterruptedException | ClosedChannelException e) {
			} catch (IOException e) {
				ScSocketSerialToBlock.this.info(e, "error on - %s", thread().getName());
			} finally {
				ScSocketSerialToBlock.this.deactivateSelf();
			}
		}
		private boolean pull() throws IOException, InterruptedException {
			if (block == null)
				block = cacheBlock.get(64);
			// Fills at most the block's 64 bytes; -1 means the peer closed the stream, which stops
			// the loop and the finally deactivates.
			int cnt = channel.read(block.data);
			if (cnt == -1)
				return false;
			// For a 10-byte read this leaves position 0 and limit 10, so only the received bytes
			// go downstream.
			block.data.flip();
			blockTx.push(block);
			block = null;
			return true;
		}
		@Override
		protected void preJoin(Thread thread) throws Exception {
			// Interrupting a thread blocked on the channel closes it and raises
			// ClosedByInterruptException, a ClosedChannelException that the run loop treats as a
			// quiet stop.
			thread.interrupt();
		}
		@Override
		protected void preStart(Thread thread) throws Exception {
			thread.setName("socket-serial/pull-" + socketSerialInfo.portName);
			// As non-daemon threads they keep the JVM running until joined.
			thread.setDaemon(false);
		}
	}
	@Context.Index(3)
	private C_PushOperation push = new C_PushOperation();
	private class C_PushOperation extends Context.ThreadOperation {
		private C_PushOperation() {
			super(ScSocketSerialToBlock.this);
		}
		@Override
		public void run() {
			try {
				while (push());
			} catch (InterruptedException | ClosedChannelException e) {
			} catch (IOException e) {
				ScSocketSerialToBlock.this.info(e, "error on - %s", thread().getName());
			} catch (Exception e) {
				ScSocketSerialToBlock.this.info(e, "error on - %s", thread().getName());
			} finally {
				ScSocketSerialToBlock.this.deactivateSelf();
			}
		}
		private boolean push() throws IOException, InterruptedException {
			// The one-second wait returns null on timeout, and the loop simply waits again; the
			// loop ends only through an exception.
			ScBlock block = blockRx.queue().pull(1, TimeUnit.SECONDS);
			if (block == null)
				return true;
			try {
				channel.write(block.data);
			} finally {
				// The block goes back to its cache even when the write fails.
				block.release();
			}
			return true;
		}
		@Override
		protected void preJoin(Thread thread) throws Exception {
			thread.interrupt();
		}
		@Override
		protected void preStart(Thread thread) throws Exception {
			thread.setName("socket-serial/push-" + socketSerialInfo.portName);
			thread.setDaemon(false);
		}
	}
	
}
