/*
 * Message announcing a chain: msg_type "chain-init", the chain id and one MsgBoardInit per board
 * in the chain's flat-order info.
 */
package com.renrofen.tan.jshack.bridge;

import com.zenmerel.newton.embedded.jshack.JsHackException;
import com.zenmerel.newton.embedded.sysctl.system.chain.ScBoardFlatOrderInfo;
import com.zenmerel.newton.embedded.sysctl.system.chain.ScChain;
import com.zenmerel.newton.embedded.sysctl.system.chain.ScChainFlatOrderInfo;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("FieldCanBeLocal")
public class MsgChainInit {
    public String chain_id;
    String msg_type;

    List<MsgBoardInit> board_infos = new ArrayList<>();

    MsgChainInit(ScChain chain) {
        msg_type = "chain-init";
        ScChainFlatOrderInfo info = chain.ordering().flatOrderInfo();
        // Without flat-order info the constructor throws JsHackException, which makes Group's
        // A_Report init fail.
        if (info == null)
            throw new JsHackException("missing flat-order-info", null);
        chain_id = chain.id();
        // Board entries follow the iteration order of boardInfos.
        for (ScBoardFlatOrderInfo binfo : info.boardInfos.values())
            board_infos.add(new MsgBoardInit(binfo));
    }
}
