/*
 * Owns a Selector and a dedicated selector thread that polls it with a one-second timeout and
 * drives every registered channel. Other threads never register or cancel on the selector
 * directly. keyInit and keyExit queue an Action, wake the selector, and block on the Action's
 * future until the selector thread has done the work. After each select, the thread applies queued
 * Actions and then visits each key in keys. It accepts connections for a Server attachment and
 * pulls, pushes and updates for Client attachments.
 */
package com.zenmerel.newton.embedded.jshack.io;

import com.renrofen.tan.context.impl.Context;
import com.zenmerel.newton.embedded.jshack.utility.ContextFmtLog;
import com.zenmerel.newton.embedded.jshack.utility.DoublyLinkedList;

import java.io.IOException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.LongSummaryStatistics;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

class Selection extends ContextFmtLog
{
	@Context.Index(value = 1)
	private static class A_Selector extends Context.Operation<Selection>
	{
		@Override
		protected void exit(Selection c) throws Exception
		{
			c.selector.close();
		}
		
		@Override
		protected void init(Selection c) throws Exception
		{
			c.selector = Selector.open();
		}
	}
	
	private static class Action
	{
		private Object att;
		private SelectableChannel channel;
		private CompletableFuture<SelectionKey> future;
		private SelectionKey key;
		
		private Action(SelectableChannel channel, Object att, SelectionKey key)
		{
			this.channel = channel;
			this.att = att;
			this.key = key;
			future = new CompletableFuture<>();
		}
	}
	
	private class B_Thread extends Context.ThreadOperation
	{
		private volatile boolean run = true;
		
		private B_Thread()
		{
			super(Selection.this);
		}
		
		@Override
		public void run()
		{
			// run is volatile, so stop() called from another thread ends this loop after the
			// current pass.
			while (!quit() && run)
			{
				try
				{
					select();
				}
				catch (IOException e)
				{
					error(e, "fault on %s", thread());
				}
			}
		}
		
		@Override
		protected void postJoin(Thread thread) throws Exception
		{
			// @formatter:off
			double min = statistics.getMin() / 1_000_000.0;
			double max = statistics.getMax() / 1_000_000.0;
			double avg = statistics.getAverage() / 1_000_000.0;
			long cnt = statistics.getCount();
			// @formatter:on
			debug("select-wakeup - min=%5.3fms, max=%5.3fms, avg=%5.3fms, cnt=%d", min, max, avg, cnt);
		}
		
		@Override
		protected void preJoin(Thread thread) throws Exception
		{
			selector.wakeup();
		}
		
		@Override
		protected void preStart(Thread thread) throws Exception
		{
			thread.setName("jshack.selector");
			thread.setDaemon(false);
		}
	}
	
	private List<SelectionKey> keys = new ArrayList<>();
	private Manager manager;
	private DoublyLinkedList<Action> queue;
	private Selector selector;
	private LongSummaryStatistics statistics = new LongSummaryStatistics();
	@Context.Index(value = 2)
	private B_Thread thread = new B_Thread();
	
	//region +context/init
	
	Selection(Manager manager)
	{
		this.manager = manager;
		queue = new DoublyLinkedList<>(manager.cacheNode);
	}
	
	//endregion
	//region +context
	
	private void select() throws IOException
	{
		// @formatter:off
		Action action;
		long bef = System.nanoTime();
		try
		{
			// Clearing first makes the selector reset a key's ready set when it is selected again,
			// instead of adding to the previous one.
			selector.selectedKeys().clear();
			selector.select(1000);
		}
		finally
		{
			long aft = System.nanoTime();
			statistics.accept(aft - bef);
		}
		
		// Registration and cancellation happen here on the selector thread, between selects,
		// rather than in the calling thread while select may be blocked.
		while (null != (action = queue.pull()))
		{
			// A null channel marks a keyExit request; completing with null releases the waiting
			// caller.
			if (action.channel == null)
			{
				keys.remove(action.key);
				action.key.cancel();
				action.future.complete(null);
				continue;
			}
			
			SelectionKey key = action.channel.register(selector, 0, action.att);
			keys.add(key);
			
			action.future.complete(key);
		}
		
		// Every registered key is visited on each pass, not only the selected ones.
		for (SelectionKey key : keys)
		{
			Object obj = key.attachment();
			if (obj instanceof Server) { selectServer(key, (Server)obj); }
			else
			{ selectClient(key, (Client)obj); }
		}
		// @formatter:on
		
	}
	
	//endregion
	
	private void selectClient(SelectionKey key, Client client)
	{
		try
		{
			// @formatter:off
			if (key.isReadable()) { client.pullData(); }
			if (key.isWritable()) { client.pushData(); }
			
			client.update();
			// A still-valid key means the client stays. Otherwise, or when a cancelled key throws
			// from its readiness checks, the key is cancelled and the client is handed to the
			// manager for removal.
			if (key.isValid()) { return; }
			// @formatter:on
		}
		catch (CancelledKeyException ignore)
		{}
		key.cancel();
		manager.offerClientExit(client);
		
	}
	
	private void selectServer(SelectionKey key, Server server)
	{
		if (!key.isAcceptable()) { return; }
		SocketChannel channel = null;
		try
		{
			channel = server.accept();
		}
		catch (IOException e)
		{
			warn(e, "failed during server-socket.accept");
		}
		// A non-blocking accept returns null when no connection is pending, so only real channels
		// are queued.
		if (null != channel) { manager.offerClientInit(channel); }
		
	}
	
	//region +context-interface
	
	void keyExit(SelectionKey key) throws InterruptedException, ExecutionException, TimeoutException
	{
		Action action = new Action(null, null, key);
		queue.push(action);
		selector.wakeup();
		// Waits at most four seconds for the selector thread; if that thread is not running, a
		// TimeoutException reaches the caller.
		action.future.get(4, TimeUnit.SECONDS);
	}
	
	SelectionKey keyInit(SelectableChannel channel, Object att) throws ClosedChannelException, InterruptedException, ExecutionException, TimeoutException
	{
		Action action = new Action(channel, att, null);
		queue.push(action);
		selector.wakeup();
		return action.future.get(4, TimeUnit.SECONDS);
	}
	
	void stop()
	{
		thread.run = false;
		selector.wakeup();
	}
	
	//endregion
}
