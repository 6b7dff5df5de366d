/*
 * Message announcing that a chain's group has closed; it carries msg_type "chain-exit" and the
 * chain id.
 */
package com.renrofen.tan.jshack.bridge;

import com.zenmerel.newton.embedded.sysctl.system.chain.ScChain;

@SuppressWarnings({"FieldCanBeLocal", "unused"})
public class MsgChainExit {
    public String chain_id;
    String msg_type;

    MsgChainExit(ScChain chain) {
        msg_type = "chain-exit";
        chain_id = chain.id();
    }
}
