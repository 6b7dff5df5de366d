/*
 * Bridges the Connection interface onto MQTT. bind, unbind and the three send methods only fill a
 * pooled EventMQTT and push it onto the manager's queue; the manager's executor thread later calls
 * the matching exec method. execBind and execUnbind create and close one Pull subscription per
 * chain id, while the exec send methods publish through one shared Push. connectionInit and
 * connectionExit register and withdraw this object as an OSGi Connection service.
 */
package com.zenmerel.newton.embedded.jshack.iomqtt;

import com.google.gson.JsonElement;
import com.renrofen.tan.jshack.bridge.Connection;
import com.renrofen.tan.jshack.bridge.MsgChainExit;
import com.renrofen.tan.jshack.bridge.MsgChainInit;
import com.renrofen.tan.jshack.bridge.MsgEvent;
import com.zenmerel.newton.embedded.jshack.utility.ContextFmtLog;
import com.zenmerel.newton.embedded.sysctl.system.chain.ScChain;
import com.zenmerel.newton.embedded.sysctl.system.component.ScComponent;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.osgi.framework.ServiceRegistration;

class ClientConn extends ContextFmtLog implements Connection {

	/**
	 * Maps chain id to its Pull. Only the exec methods touch it, and those are reached only from
	 * the executor thread, so the plain HashMap is used by one thread.
	 */
	private Map<String, Pull>				pullMap			= new HashMap<>();
	private Push							push;
	private ServiceRegistration<Connection>	registration;

	ManagerMQTT								manager;

	ClientConn(ManagerMQTT manager) {

		this.manager = manager;
		// Push reads manager.clientPaho and manager.template here, so both must already be set
		// when a ClientConn is created.
		this.push = new Push(manager);
	}

	@Override
	public void bind(ScChain chain, Consumer<JsonElement> jsonConsumer) {

		var event = manager.cacheEvent.get();
		event.type = EventMQTT.Type.BIND;
		event.chainId = chain.id();
		event.jsonConsumer = jsonConsumer;
		manager.queueEvent.push(event);
	}

	public void connectionExit() {

		// A null registration means nothing is registered, so a lost connection followed by
		// E_Connect's exit unregisters only once.
		if (registration == null)
			return;

		registration.unregister();
		registration = null;
	}

	public void connectionInit() {

		registration = manager.bundleContext.registerService(Connection.class, this, null);
	}

	@Override
	public void send(ScChain chain, MsgChainExit msg) {

		var event = manager.cacheEvent.get();
		event.type = EventMQTT.Type.MSG_CHAIN_EXIT;
		event.msg = msg;
		manager.queueEvent.push(event);
	}

	@Override
	public void send(ScChain chain, MsgChainInit msg) {

		var event = manager.cacheEvent.get();
		event.type = EventMQTT.Type.MSG_CHAIN_INIT;
		event.msg = msg;
		manager.queueEvent.push(event);
	}

	@Override
	public void send(ScComponent component, MsgEvent msg) {

		var event = manager.cacheEvent.get();
		event.type = EventMQTT.Type.MSG_EVENT;
		event.msg = msg;
		manager.queueEvent.push(event);
	}

	@Override
	public void unbind(ScChain chain) {

		var event = manager.cacheEvent.get();
		event.type = EventMQTT.Type.UNBIND;
		event.chainId = chain.id();
		manager.queueEvent.push(event);
	}

	void execBind(EventMQTT event) {

		var pull = new Pull(event.chainId, this, event.jsonConsumer);
		// A second bind for the same chain id replaces the map entry without closing the earlier
		// Pull.
		pullMap.put(event.chainId, pull);
	}

	void execMsgChainExit(EventMQTT event) {

		push.send((MsgChainExit) event.msg);
	}

	void execMsgChainInit(EventMQTT event) {

		push.send((MsgChainInit) event.msg);
	}

	void execMsgEvent(EventMQTT event) {

		push.send((MsgEvent) event.msg);
	}

	void execUnbind(EventMQTT event) {

		var id = event.chainId;
		var pull = pullMap.remove(id);

		if (pull != null)
			pull.close();
	}
}
