/*
 * Serves one TCP connection as an OSGi Connection service that exchanges JSON messages. Setup and
 * teardown are split into Context.Operation steps tagged with Context.Index: socket options,
 * selector key, service registration, disconnect, and the four pull and push operations held in
 * fields. Outgoing messages become Gson trees handed to the manager. Incoming trees reach recv,
 * which forwards each one to the consumer bound to its chain_id. update keeps the key's interest
 * set in step with the push queue.
 */
package com.zenmerel.newton.embedded.jshack.io;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.renrofen.tan.context.impl.Context;
import com.renrofen.tan.jshack.bridge.Connection;
import com.renrofen.tan.jshack.bridge.MsgChainExit;
import com.renrofen.tan.jshack.bridge.MsgChainInit;
import com.renrofen.tan.jshack.bridge.MsgEvent;
import com.zenmerel.newton.embedded.jshack.utility.ContextFmtLog;
import com.zenmerel.newton.embedded.sysctl.system.chain.ScChain;
import com.zenmerel.newton.embedded.sysctl.system.component.ScComponent;

import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.function.Consumer;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

class Client extends ContextFmtLog implements Connection {
    @Context.Index(1)
    private static class DisconnectOp extends Context.Operation<Client> {
        @Override
        protected void exit(Client c) throws Exception {
            c.info("client disconnected - %s", c);
            c.ioChannel.close();
        }
    }

    public static final int PULL_BUFFER_COUNT = 8;
    public static final int PULL_BUFFER_SIZE = 256;
    public static final int PUSH_BUFFER_COUNT = 8;
    public static final int PUSH_BUFFER_SIZE = 128;

    /**
     * Turns on keepalive and disables Nagle batching so small frames go out at once, records both
     * addresses for toString, then switches to non-blocking mode so selector-driven reads and
     * writes return instead of waiting.
     */
    @Context.Index(2)
    private static class ConfigOp extends Context.Operation<Client> {
        @Override
        protected void init(Client c) throws Exception {
            c.ioChannel.setOption(StandardSocketOptions.SO_KEEPALIVE, true);
            c.ioChannel.setOption(StandardSocketOptions.TCP_NODELAY, true);
            c.addrLocal = (InetSocketAddress) c.ioChannel.getLocalAddress();
            c.addrRemote = (InetSocketAddress) c.ioChannel.getRemoteAddress();
            c.ioChannel.configureBlocking(false);

            c.info("client connected - %s", c);
        }
    }

    /**
     * Registers the channel with the manager's selection for reads only; update adds write
     * interest later, when the push queue is not empty.
     */
    @Context.Index(-2)
    private static class KeyOp extends Context.Operation<Client> {
        @Override
        protected void exit(Client c) throws Exception {
            c.manager.selection.keyExit(c.ioKey);
        }

        @Override
        protected void init(Client c) throws Exception {
            c.ioKey = c.manager.selection.keyInit(c.ioChannel, c);
            c.ioKey.interestOps(SelectionKey.OP_READ);
        }
    }

    /**
     * Publishes this client as a Connection service with no properties; exit withdraws it.
     */
    @Context.Index(-1)
    private static class ServiceOp extends Context.Operation<Client> {
        @Override
        protected void exit(Client c) throws Exception {
            c.registration.unregister();
        }

        @Override
        protected void init(Client c) throws Exception {
            BundleContext ctx = c.manager.bundleContext;
            c.registration = ctx.registerService(Connection.class, c, null);
        }
    }

    private Gson gson = new Gson();
    /**
     * Maps chain id to JSON consumer; bind, unbind and recv guard it with this object's monitor.
     */
    private Map<String, Consumer<JsonElement>> listeners = new TreeMap<>();
    private InetSocketAddress addrLocal, addrRemote;
    private ServiceRegistration<Connection> registration;

    SocketChannel ioChannel;
    /**
     * Volatile so the key assigned in KeyOp.init is visible to the threads that later call update,
     * ping and the data methods.
     */
    volatile SelectionKey ioKey;
    Manager manager;

    @Context.Index(3) ClientPullData pullData = new ClientPullData();
    @Context.Index(5) ClientPullPack pullPack = new ClientPullPack();
    @Context.Index(4) ClientPushData pushData = new ClientPushData();
    @Context.Index(6) ClientPushPack pushPack = new ClientPushPack();

    Client(Manager manager, SocketChannel ioChannel) {
        this.manager = manager;
        this.ioChannel = ioChannel;
    }

    /**
     * A later bind for the same chain id replaces the earlier consumer; a null consumer is
     * rejected with NullPointerException.
     */
    public synchronized void bind(ScChain chain, Consumer<JsonElement> jsonConsumer) {
        listeners.put(chain.id(), Objects.requireNonNull(jsonConsumer));
    }

    @Override
    public void send(ScChain chain, MsgChainExit msg) {
        send((Object) msg);
    }

    @Override
    public void send(ScChain chain, MsgChainInit msg) {
        send((Object) msg);
    }

    @Override
    public void send(ScComponent component, MsgEvent msg) {
        send((Object) msg);
    }

    public String toString() {
        return String.format("PcClient(%s ~ %s)", addrLocal, addrRemote);
    }

    public synchronized void unbind(ScChain chain) {
        listeners.remove(chain.id());
    }

    /**
     * Serialization runs outside the lock; only the hand-off to manager.send holds this client's
     * monitor, the same one bind, unbind and recv use.
     */
    private void send(Object msg) {
        JsonElement json = gson.toJsonTree(msg);

        trace(">>> %s", json);

        synchronized (this) {
            manager.send(this, json);
        }
    }

    void ping() {
        if (!ioKey.isValid()) return;

        pushPack.ping();
    }

    void pullData() {
        if (!ioKey.isValid()) return;

        pullData.data();
    }

    void pushData() {
        if (!ioKey.isValid()) return;

        pushData.data();
    }

    /**
     * Silently drops any message that is not a JSON object, lacks a string chain_id or names an
     * unbound chain; {"chain_id": 5} is dropped because its value is a number. The listener runs
     * after the lock is released.
     */
    void recv(JsonElement json) {
        if (!json.isJsonObject()) {
            return;
        }
        JsonElement property = ((JsonObject) json).get("chain_id");
        if (property == null || !property.isJsonPrimitive()) {
            return;
        }
        if (!((JsonPrimitive) property).isString()) {
            return;
        }

        String chainId = property.getAsString();
        Consumer<JsonElement> listener;
        synchronized (this) {
            listener = listeners.get(chainId);
        }
        if (listener != null) {
            listener.accept(json);
        }
    }

    /**
     * Does nothing until KeyOp.init has set the key, nor once a fault has cancelled it.
     */
    void update() {
        if (ioKey == null) {
            return;
        }

        if (ioKey.isValid()) {
            // Read interest is always requested; write interest only while the push queue holds
            // buffers.
            ioKey.interestOps(pullData.ops() | pushData.ops());
        }
    }
}
