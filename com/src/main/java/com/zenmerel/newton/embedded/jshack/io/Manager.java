/*
 * Runs one receiver thread that handles all client bookkeeping. Other threads push tasks onto
 * queueTasks, and receive() dispatches each by its type, so clients are added and removed only on
 * that thread. A SocketChannel becomes a new Client, and a Client task removes it. A
 * ClientPullPack is packed, and a (Client, JsonElement) pair is sent through the client's
 * pushPack. The indexed operations build the caches, task queue, Selection, client list and
 * Server. cacheNode must exist before the queue and Selection are built, and selection must exist
 * before Server registers through it.
 */
package com.zenmerel.newton.embedded.jshack.io;

import com.google.gson.JsonElement;
import com.renrofen.tan.closablelock.IClosableLock;
import com.renrofen.tan.context.CloseContextException;
import com.renrofen.tan.context.OpenContextException;
import com.renrofen.tan.context.impl.Context;
import com.renrofen.tan.explain.ExceptionDescription;
import com.renrofen.tan.explain.Explain;
import com.zenmerel.newton.embedded.jshack.JsHackException;
import com.zenmerel.newton.embedded.jshack.utility.CacheByteBuffer;
import com.zenmerel.newton.embedded.jshack.utility.CacheNode;
import com.zenmerel.newton.embedded.jshack.utility.ContextFmtLog;
import com.zenmerel.newton.embedded.jshack.utility.DoublyLinkedList;

import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.tuple.Pair;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ServiceScope;

@Component
		(
		immediate = true,
		scope = ServiceScope.SINGLETON
		)
public class Manager extends ContextFmtLog
{
	@Context.Index(value = 1)
	private static class A_Cache extends Context.Operation<Manager>
	{
		@Override
		protected void exit(Manager c) throws Exception
		{
			c.cachePushBuffer.close();
			c.cachePullBuffer.close();
			c.cacheNode.close();
		}
		
		@Override
		protected void init(Manager c) throws Exception
		{
			c.cacheNode = new CacheNode();
			c.cachePullBuffer = new CacheByteBuffer(Client.PULL_BUFFER_SIZE);
			c.cachePushBuffer = new CacheByteBuffer(Client.PUSH_BUFFER_SIZE);
		}
	}
	
	@Context.Index(value = 2)
	private static class B_Tasks extends Context.Operation<Manager>
	{
		@Override
		protected void exit(Manager c) throws Exception
		{
			// The first IOException becomes the cause and later ones are attached as suppressed.
			// Every queued channel is still closed before a single JsHackException is thrown.
			ExceptionDescription ed = null;
			Object object;
			// Draining the queue on exit closes accepted sockets that never became clients.
			// terminate drops all other queued tasks.
			while (null != (object = c.queueTasks.pull()))
			{
				try
				{
					c.terminate(object);
				}
				catch (IOException e)
				{
					if (ed == null) { ed = Explain.cause(e); }
					else
					{
						ed.suppress(e);
					}
				}
			}
			
			if (ed == null) { return; }
			
			ed.msg("fault on task termination");
			throw ed.create(JsHackException::new);
		}
		
		@Override
		protected void init(Manager c) throws Exception
		{
			c.queueTasks = new DoublyLinkedList<>(c.cacheNode);
		}
	}
	
	@Context.Index(value = 3)
	private static class C_Selection extends Context.Operation<Manager>
	{
		@Override
		protected void exit(Manager c) throws Exception
		{
			c.selection.close();
		}
		
		@Override
		protected void init(Manager c) throws Exception
		{
			c.selection = new Selection(c);
			c.selection.open(null);
		}
	}
	
	@Context.Index(value = 4)
	private static class D_Client extends Context.Operation<Manager>
	{
		@Override
		protected void exit(Manager c) throws Exception
		{
			c.clients.clear();
		}
		
		@Override
		protected void init(Manager c) throws Exception
		{
			c.clients = c.newList();
		}
	}
	
	@Context.Index(value = 5)
	private static class E_Server extends Context.Operation<Manager>
	{
		@Override
		protected void exit(Manager c) throws Exception
		{
			c.server.close();
		}
		
		@Override
		protected void init(Manager c) throws Exception
		{
			c.server = new Server(c);
			c.server.open(null);
			c.info("jsserver running on %s", c.server.address);
		}
	}
	
	private class F_Receiver extends Context.ThreadOperation
	{
		private F_Receiver()
		{
			super(Manager.this);
		}
		
		@Override
		public void run()
		{
			// Exits only when quit() reports shutdown; an interruption is logged and polling
			// continues.
			while (!quit())
			{
				try
				{
					receive(thread());
				}
				catch (InterruptedException e)
				{
					warn(e, "%s interrupted, exiting", thread());
				}
			}
		}
		
		@Override
		protected void preJoin(Thread thread) throws Exception
		{
			// Wakes a receiver blocked in pull, so it sees quit() without waiting out the
			// one-second timeout.
			queueTasks.awake();
		}
		
		@Override
		protected void preStart(Thread thread) throws Exception
		{
			thread.setName("jshack.receiver");
			thread.setDaemon(false);
		}
	}
	
	@Context.Index(value = 6)
	private F_Receiver receiver = new F_Receiver();
	private List<Client> clients;
	CacheNode cacheNode;
	CacheByteBuffer cachePullBuffer;
	CacheByteBuffer cachePushBuffer;
	private Server server;
	Selection selection;
	private DoublyLinkedList<Object> queueTasks;
	
	//region global context
	
	@Override
	public String toString()
	{
		return String.format("PcServer(%s)", server.address);
	}
	
	//endregion
	//region client-management
	
	private void applyClientExit(Client client)
	{
		// A CloseContextException from removal is logged, not propagated, so the receiver loop
		// keeps running.
		try
		{ clients.remove(client); }
		catch (CloseContextException e)
		{ warn(e, "failure while closing client"); }
	}
	
	private void applyClientInit(SocketChannel channel)
	{
		// A failure while adding the client is only logged; this method does not close the
		// channel.
		Client client = new Client(this, channel);
		try
		{ clients.add(client); }
		catch (OpenContextException e)
		{ warn(e, "failure while opening client"); }
	}
	
	//endregion
	//region context-receiving
	
	private void receive(Thread thread) throws InterruptedException
	{
		// The one-second timeout yields null when idle, letting the run loop recheck quit().
		Object object = queueTasks.pull(1, TimeUnit.SECONDS);
		if (object == null) { return; }
		
		if (object instanceof SocketChannel)
		{
			SocketChannel channel = (SocketChannel)object;
			applyClientInit(channel);
			return;
		}
		
		if (object instanceof Client)
		{
			Client client = (Client)object;
			applyClientExit(client);
			return;
		}
		
		if (object instanceof ClientPullPack)
		{
			ClientPullPack clientPullPack = (ClientPullPack)object;
			clientPullPack.pack();
			return;
		}
		
		if (object instanceof Pair<?, ?>)
		{
			// @formatter:off
			Pair<Client, JsonElement> pair = ((Pair<Client, JsonElement>)object);
			Client client = pair.getLeft();
			JsonElement json = pair.getRight();
			// @formatter:on
			
			if (!clients.contains(client)) { return; }
			// Only reached for clients still in the list. A pair queued before its client's exit
			// task was handled is dropped by the check above.
			client.pushPack.send(json);
			return;
		}
		
	}
	
	//endregion
	
	private void terminate(Object object) throws IOException
	{
		// Only pending SocketChannels are closed; any other queued task is discarded.
		if (!(object instanceof SocketChannel)) { return; }
		
		SocketChannel channel = (SocketChannel)object;
		channel.close();
	}
	
	//region context-interface
	
	void offerClientCall(Object clientCall)
	{
		// Accepts any object. receive() acts on ClientPullPack and the other known types and
		// silently ignores the rest.
		queueTasks.push(clientCall);
	}
	
	void offerClientExit(Client client)
	{
		queueTasks.push(client);
	}
	
	void offerClientInit(SocketChannel channel)
	{
		queueTasks.push(channel);
	}
	
	IClosableLock personalLock()
	{ return this.closableLock(); }
	
	void send(Client client, JsonElement json)
	{
		// Sending is deferred to the receiver thread, so it runs in queue order with client
		// creation and removal.
		queueTasks.push(Pair.of(client, json));
	}
	//endregion
	
}
