/*
 * Carries one queued request from ClientConn to the executor thread. type selects the handler,
 * which reads chainId and jsonConsumer for binds and unbinds and msg for sends.
 */
package com.zenmerel.newton.embedded.jshack.iomqtt;

import com.google.gson.JsonElement;
import com.zenmerel.newton.embedded.jshack.utility.Cache;

import java.util.function.Consumer;

class EventMQTT implements Cache.Cacheable {

	enum Type {

		BIND, MSG_CHAIN_EXIT, MSG_CHAIN_INIT, MSG_EVENT, UNBIND;
	}

	@Override
	public void cacheExit() {
	}

	@Override
	public void cacheInit() {
	}

	public String chainId;

	public Consumer<JsonElement> jsonConsumer;

	public Object msg;

	public Type type;
}
