/*
 * Transport used by Group: it pushes chain-init, chain-exit and per-component event messages
 * outward, and bind registers a listener for inbound JSON on one chain until unbind removes it.
 */
package com.renrofen.tan.jshack.bridge;

import com.google.gson.JsonElement;
import com.zenmerel.newton.embedded.sysctl.system.chain.ScChain;
import com.zenmerel.newton.embedded.sysctl.system.component.ScComponent;

import java.util.function.Consumer;

public interface Connection {
    void send(ScChain chain, MsgChainExit msg);

    void send(ScChain chain, MsgChainInit msg);

    void send(ScComponent component, MsgEvent msg);

    void bind(ScChain chain, Consumer<JsonElement> listener);

    void unbind(ScChain chain);
}
