/*
 * Runs the MQTT side as an immediate singleton OSGi component that does nothing unless
 * mqtt.enabled is true. Indexed Context operations set up the template, event pool and queue, then
 * the executor thread, the Paho client, ClientConn and finally the broker connection. Callers of
 * the Connection service put EventMQTT objects on queueEvent. The executor thread pulls them,
 * dispatches them through handle to ClientConn and returns each one to cacheEvent, and it also
 * drives connection retries through connector.
 */
package com.zenmerel.newton.embedded.jshack.iomqtt;

import com.renrofen.tan.config.GlobalSettingBoolean;
import com.renrofen.tan.config.GlobalSettingIntRange;
import com.renrofen.tan.config.GlobalSettingString;
import com.renrofen.tan.context.impl.Context;
import com.zenmerel.newton.embedded.jshack.utility.Cache;
import com.zenmerel.newton.embedded.jshack.utility.CacheNode;
import com.zenmerel.newton.embedded.jshack.utility.ContextFmtLog;
import com.zenmerel.newton.embedded.jshack.utility.DoublyLinkedList;

import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import java8.util.Optional;

import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ServiceScope;

@Component(service = { ManagerMQTT.class }, scope = ServiceScope.SINGLETON, immediate = true)
public class ManagerMQTT extends ContextFmtLog {

	@Context.Index(1)
	private static class A_Template extends Context.Operation<ManagerMQTT> {

		@Override
		protected void exit(ManagerMQTT c) throws Exception {

			EventMQTT event;

			// Returns events still queued at shutdown to the pool before the pool and the node
			// cache are closed.
			while ((event = c.queueEvent.pull()) != null) {

				c.cacheEvent.put(event);
			}

			c.cacheEvent.close();
			c.cacheNode.close();
		}

		@Override
		protected void init(ManagerMQTT c) throws Exception {

			c.cacheNode = new CacheNode();
			c.cacheEvent = Cache.using(EventMQTT::new);
			c.queueEvent = new DoublyLinkedList<>(c.cacheNode);
			c.template = new Template();
		}
	}

	private class B_Executor extends Context.ThreadOperation {

		private B_Executor() {
			super(ManagerMQTT.this);
		}

		@Override
		public void run() {

			EventMQTT event;

			while (!quit()) {

				try {

					// The one-second timeout lets the loop check quit and run connector even when
					// no event arrives.
					event = queueEvent.pull(1, TimeUnit.SECONDS);

					// A retry that succeeds clears connector, so no further attempts are made. A
					// failed or throttled attempt leaves connector set for the next pass, which
					// comes about once a second.
					if (connector != null && connector.get()) {
						connector = null;
					}

					if (event == null)
						continue;

					try {
						handle(event);
					}

					finally {
						// Placed in finally so the event goes back to the pool even when its
						// handler throws.
						cacheEvent.put(event);
					}
				}

				catch (InterruptedException ex) {
					// preJoin interrupts this thread, which wakes the blocking pull and ends the
					// loop here.
					break;
				}
			}
		}

		@Override
		protected void preJoin(Thread thread) throws Exception {

			thread.interrupt();
		}

		@Override
		protected void preStart(Thread thread) throws Exception {

			thread.setName("mqtt.executor");
			// As a non-daemon thread it keeps the JVM alive until the operation stops it.
			thread.setDaemon(false);
		}
	}

	@Context.Index(3)
	private static class C_ClientPaho extends Context.Operation<ManagerMQTT> {

		@Override
		protected void exit(ManagerMQTT c) throws Exception {

			c.clientPaho.close();
		}

		@Override
		protected void init(ManagerMQTT c) throws Exception {

			c.clientPaho = new ClientPaho(c);
			c.clientPaho.open(null);
		}
	}

	@Context.Index(4)
	private static class D_ClientConn extends Context.Operation<ManagerMQTT> {

		@Override
		protected void exit(ManagerMQTT c) throws Exception {

			c.clientConn.close();
		}

		@Override
		protected void init(ManagerMQTT c) throws Exception {

			c.clientConn = new ClientConn(c);
			c.clientConn.open(null);
		}
	}

	// Exit withdraws the connection service, which a forced disconnect does not do through
	// connectionLost, and disconnects. C_ClientPaho closes the Paho client itself.
	@Context.Index(5)
	private static class E_Connect extends Context.Operation<ManagerMQTT> {

		@Override
		protected void exit(ManagerMQTT c) throws Exception {

			c.clientConn.connectionExit();
			c.clientPaho.connectionExit();
		}

		@Override
		protected void init(ManagerMQTT c) throws Exception {

			// On failure the executor keeps retrying until a connection succeeds.
			if (!c.clientPaho.connectionInit())
				c.connector = c.clientPaho::connectionOnce;
		}
	}

	public static final GlobalSettingString		ADDRESS_HOST	= new GlobalSettingString(
			"mqtt.broker.address.host", Optional.of(""));
	public static final GlobalSettingIntRange	ADDRESS_PORT	= new GlobalSettingIntRange(
			"mqtt.broker.address.port", 0, 65535, Optional.empty());
	public static final GlobalSettingBoolean	ENABLED			= new GlobalSettingBoolean(
			"mqtt.enabled", Optional.of(false));
	public static final GlobalSettingString		PASSWORD		= new GlobalSettingString(
			"mqtt.broker.password", Optional.empty());
	public static final GlobalSettingString		USERNAME		= new GlobalSettingString(
			"mqtt.broker.username", Optional.empty());

	Cache<EventMQTT>							cacheEvent;
	CacheNode									cacheNode;
	ClientConn									clientConn;
	ClientPaho									clientPaho;
	// Set only when the first connect fails; the executor calls it until it returns true.
	Supplier<Boolean>							connector;
	// Indexed 2, between the template operation (1) and the Paho client (3).
	@Context.Index(2)
	B_Executor									executor		= new B_Executor();
	DoublyLinkedList<EventMQTT>					queueEvent;
	Template									template;

	private void handle(EventMQTT event) {

		switch (event.type) {

			case BIND:
				clientConn.execBind(event);
				break;

			case MSG_CHAIN_EXIT:
				clientConn.execMsgChainExit(event);
				break;

			case MSG_CHAIN_INIT:
				clientConn.execMsgChainInit(event);
				break;

			case MSG_EVENT:
				clientConn.execMsgEvent(event);
				break;

			case UNBIND:
				clientConn.execUnbind(event);
				break;

		}
	}

	@Override
	protected void activate(ComponentContext ctx, Map<String, Object> properties) {

		// With mqtt.enabled false, its default, super.activate is skipped, and deactivate skips
		// super.deactivate the same way.
		if (ENABLED.get())
			super.activate(ctx, properties);
	}

	@Override
	protected void deactivate(ComponentContext ctx, Map<String, Object> properties) {

		if (ENABLED.get())
			super.deactivate(ctx, properties);
	}
}
