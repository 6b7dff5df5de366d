/*
 * Routes messages from output streams to their bridged listeners or input streams, using three
 * worker threads. A pass call runs under the queue monitor and turns a message into a pooled Task
 * on queue. The executor thread checks each task again with taskPrepare. It hands input-stream
 * tasks to queueDriver and listener tasks to queueCallback, and taskExecute runs them from there.
 * The queue monitor also guards closed, networks, network activity and every bridge change. Once
 * closed is set, each add, remove and pass call returns without acting.
 */
package com.zenmerel.newton.embedded.sysctl.network;

import com.renrofen.tan.context.impl.Context;
import com.zenmerel.newton.embedded.sysctl.message.ScMessage;
import com.zenmerel.newton.embedded.sysctl.utility.cache.Cache;
import com.zenmerel.newton.embedded.sysctl.utility.context.ContextFmtLog;
import com.zenmerel.newton.embedded.sysctl.utility.queue.DoublyLinkedList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ServiceScope;

@Component(service=ScRouter.class, scope=ServiceScope.SINGLETON, immediate=true)
public class ScRouter extends ContextFmtLog
{
	/**
	 * Pooled unit of work. pass(is) sets only is, while pass(os) sets ml together with msg,
	 * because input-stream messages are offered to the stream itself rather than carried by the
	 * task.
	 */
	private class Task extends DoublyLinkedList.Node implements DoublyLinkedList.Provider, Cache.Cacheable
	{
		@Override public DoublyLinkedList.Node dllNode() { return this; }
		@Override public void cacheInit() {}
		/**
		 * Drops every stream, listener, message and result reference the task holds.
		 */
		@Override public void cacheExit()
		{
			ml  = null;
			is  = null;
			msg = null;
			result = null;
		}
		
		ScInputStream<?>        is;
		ScOutputStream.Listener<?> ml;
		Object msg;
		Object result;
	}
	
	/**
	 * Only ScMessage instances are released. Other objects and null pass through untouched, so
	 * tasks that carry no message can go through here too.
	 */
	static void release(Object msg) 
	{
		if (msg instanceof ScMessage)
			((ScMessage) msg).release();
	}

	private                         Cache<Task>                cache     = Cache.using(Task::new);
	private                         boolean                    closed    = false;
	private                         List<ScNetwork>            networks  = new ArrayList<>();
	/**
	 * queue is also the lock for all router state. queueDriver and queueCallback are filled only
	 * by the executor thread, and each is drained by one worker.
	 */
	private                         DoublyLinkedList<Task>     queue         = new DoublyLinkedList<>();
	private                         DoublyLinkedList<Task>     queueCallback = new DoublyLinkedList<>();
	private                         DoublyLinkedList<Task>     queueDriver   = new DoublyLinkedList<>();
	@Context.Index(4) private D_Callback    threadCallback  = new D_Callback();
	@Context.Index(3) private C_Driver threadDriver    = new C_Driver();
	@Context.Index(2) private B_Executor    threadExecutor  = new B_Executor();
	
	/**
	 * Shared loop for the three workers: run calls exec until quit() reports shutdown, and any
	 * exception is logged and ends that thread.
	 */
	private class RouterThread extends Context.ThreadOperation
	{
		private RouterThread()
		{
			super(ScRouter.this);
		}

		/**
		 * The default body only sleeps; each worker overrides it.
		 */
		protected void exec() throws InterruptedException
		{
			TimeUnit.DAYS.sleep(1);
		}
		
		@Override
		protected void preStart(Thread thread) throws Exception
		{
			// drop the two-character ordering prefix of the class name
			String name = getClass().getSimpleName().substring(2);
			
			thread.setName("sysctl.router." + name);
			// Non-daemon, so a running router thread keeps the JVM alive.
			thread.setDaemon(false);
		}
		
		@Override
		protected void preJoin(Thread thread) throws Exception
		{
			// Wakes the blocking pulls of all three threads so each loop can check quit().
			queue.awake();
			queueDriver.awake();
			queueCallback.awake();
		}

		@Override
		public void run()
		{
			try
			{
				while (!quit())
					exec();
			}
			catch (InterruptedException e) { ScRouter.this.error(e, "%s interrupted, exiting", thread().getName()); }
			catch (Exception e)            { ScRouter.this.error(e, "%s fault, exiting",       thread().getName()); }	
		}
	}
	
	private class B_Executor extends RouterThread
	{
		@Override
		protected void exec() throws InterruptedException
		{
			Task task;
			
			// Pulling and preparing under the monitor means taskPrepare reads network.active in
			// step with netRem and A_Clear.
			synchronized (queue)
			{
				task = queue.pull(1L, TimeUnit.DAYS);
				if (task == null)
					return;
				
				task.result = taskPrepare(task);
			}
			
			// A null result means the input stream's network went inactive after the task was
			// queued, so the task is recycled instead of executed.
			if (task.result == null)
			{
				release(task.msg);
				cache.put(task);
				
				return;
			}
			
			// Listener tasks go to the callback thread and input-stream tasks to the driver
			// thread, so the two kinds run on separate threads.
			if (task.result instanceof ScOutputStream.Listener)
				queueCallback.push(task);
			else
			if (task.result instanceof ScInputStream)
				queueDriver.push(task);
			else
				cache.put(task);
		}
	}

	private class C_Driver extends RouterThread
	{
		@Override
		protected void exec() throws InterruptedException
		{
			Task task = queueDriver.pull(1L, TimeUnit.DAYS);
			if (task == null)
				return;
			
			taskExecute(task);
			cache.put(task);
		}
	}
	
	private class D_Callback extends RouterThread
	{
		@Override
		protected void exec() throws InterruptedException
		{
			Task task = queueCallback.pull(1L, TimeUnit.DAYS);
			if (task == null)
				return;
			
			taskExecute(task);
			cache.put(task);
		}
	}
	
	/**
	 * Shutdown step that detaches every network and stream, then drains all three queues and
	 * closes the task cache.
	 */
	@Context.Index(1) private static class  A_Clear extends Context.Operation<ScRouter>
	{
		@Override
		protected void exit(ScRouter c) throws Exception
		{
			synchronized (c.queue)
			{
				// Deactivate and unbridge everything before setting closed, because netRem and
				// strRem do nothing once closed is true. netRem takes each from the list.
				List<ScNetwork> networks = new ArrayList<>(c.networks);
				for  (ScNetwork network : networks) c.netRem(network);
				for  (ScNetwork network : networks)
				for  (ScStream<?> stream : network.streams.values())
					c.strRem(stream);
					
				c.closed = true;
			}
				
			c.networks.clear();
			// Tasks still queued go back to the cache before it is closed, their listener messages
			// released.
			Consumer<Task> drop = task -> { release(task.msg); c.cache.put(task); };
			c.queue.clear(drop);
			c.queueDriver.clear(drop);
			c.queueCallback.clear(drop);
			c.cache.close();
		}
	}

	/**
	 * Runs a prepared task outside the queue monitor. An input stream is driven through call(),
	 * and a listener receives msg. Exceptions are logged so the worker thread keeps running.
	 */
	private void taskExecute(Task task)
	{
		if (task.result instanceof ScInputStream<?>)
		{
			ScInputStream<?> is = (ScInputStream<?>) task.result;
			
			try
			{
				is.call();
			}
			catch (Exception e)
			{
				error(e, "failure on input-stream-callback invocation");
			}
			
			return;
		}
		
		if (task.result instanceof ScOutputStream.Listener<?>)
		{
			ScOutputStream.Listener<?> ml = (ScOutputStream.Listener<?>) task.result;
			
			try
			{
				@SuppressWarnings("unchecked")
				Object msg = task.msg;
				
				((ScOutputStream.Listener<Object>)ml).receive(msg);
			}
			catch (Exception e)
			{
				error(e, "failure on output-stream-listener invocation");
			}
			finally 
			{
				// Released in finally so the message is given back even when receive throws.
				release(task.msg);
			}
			
			return;
		}
	}
	
	private Object taskPrepare(Task task)
	{
		if (task.is != null) return  taskPrepare(task, task.is);
		                     return  taskPrepare(task, task.ml);
	}
	
	/**
	 * Returns null when the stream's network has been deactivated, which makes the executor drop
	 * the task.
	 */
	private Object taskPrepare(Task task, ScInputStream<?> is)
	{
		if (!is.network.active)
			return null;
		
		return is;
	}
	
	private Object taskPrepare(Task task, ScOutputStream.Listener<?> ml)
	{
		return ml;
	}

	@SuppressWarnings("unchecked")
	<M> ScBridge<M> strAdd(ScOutputStream<M> os, ScOutputStream.Listener<M> ml)
	{
		synchronized (queue)
		{
			if (closed) return null;
			if (!os.network.active) return null;
			if (os.bridge != null) return null;
			
			ScBridge<M> bridge = new ScBridge<M>(this, os, ml);
			
			os.bridge = bridge;
			
			return bridge;
		}
	}
	
	<M> ScBridge<M> strAdd(ScOutputStream<M> os, ScInputStream<M> is)
	{
		synchronized (queue)
		{
			if (closed) return null;
			
			if (!os.network.active
			||  !is.network.active) return null;
			
			// The types must be the very same Class object; a subtype does not match.
			if (os.type != is.type) return null;
			if (os.bridge != null) return null;
			// An input stream can receive from many output streams, so its bridges map is keyed by
			// output stream and is created on first use.
			if (is.bridges == null)
				is.bridges = new HashMap<>();
			
			ScBridge<M> bridge = new ScBridge<M>(this, os, is);
			
			is.bridges.put(os, bridge);
			os.bridge = bridge;
			
			return bridge;
		}
	}

	void strRem(ScOutputStream<?> os, ScOutputStream.Listener<?> ml)
	{
		synchronized (queue)
		{
			if (closed) return;
			
			os.bridge.active = false;
			os.bridge = null;
		}
	}

	void strRem(ScOutputStream<?> os, ScInputStream<?> is)
	{
		synchronized (queue)
		{
			if (closed) return;
			if (is.bridges == null) return;
			
			is.bridges.remove(os);
			os.bridge.active = false;
			os.bridge = null;
		}
	}

	void strRem(ScStream<?> stream)
	{
		synchronized (queue)
		{
			if (closed) return;
			
			if (! (stream instanceof ScOutputStream<?>))
			{
				ScInputStream<?> is = (ScInputStream<?>) stream;
				if (is.bridges == null) return;
				
				// Iterates a copy so the loop is not disturbed if closing a bridge removes it from
				// is.bridges.
				for (ScBridge<?> bridge : new ArrayList<>(is.bridges.values()))
					bridge.close();
				
				return;
			}
			
			ScOutputStream<?> os = (ScOutputStream<?>) stream;
			if (os.bridge == null) return;
			
			os.bridge.close();
		}
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	void pass(ScInputStream<?> is, Object msg)
	{
		// Offers the message to the stream and queues a task holding only the stream, so the
		// driver thread later calls it once per message passed. A message for an inactive network
		// is released instead.
		synchronized(queue)
		{
			if (closed) return;
			
			if (!is.network.active)
			{
				release(msg);
				return;
			}
			
			((ScInputStream) is).offer(msg);
			
			Task task = cache.get();
			
			task.is = is;
			
			queue.push(task);
		}
	}
	
	/**
	 * Follows the stream's single bridge. A missing or inactive bridge, or an inactive network,
	 * releases the message. A listener bridge gets a task carrying both the listener and the
	 * message. An input-stream bridge re-enters pass for its target, which works because Java
	 * monitors are reentrant.
	 */
	void pass(ScOutputStream<?> os, Object msg)
	{
		synchronized (queue)
		{
			if (closed) return;
			
			ScBridge<?> bridge = os.bridge;
			if (bridge == null)    { release(msg); return; }
			if (!bridge.active   ) { release(msg); return; }
			if (!bridge.os.network.active) {release(msg); return; }
			
			if (bridge.ml != null)
			{
				Task task = cache.get();			
	
				task.ml        = bridge.ml;
				task.msg    = msg;
				
				queue.push(task);
				
				return;
			}
			
			pass(bridge.is, msg);
		}
	}
	
	void netAdd(ScNetwork network)
	{
		synchronized (queue)
		{
			if (closed) return;
			
			// A network's streams can bridge and pass only while it is active.
			network.active = true;
			networks.add(network);
		}
	}
	
	void netRem(ScNetwork network)
	{
		synchronized (queue)
		{
			if (closed) return;
			
			network.active = false;
			networks.remove(network);
		}
	}
}
