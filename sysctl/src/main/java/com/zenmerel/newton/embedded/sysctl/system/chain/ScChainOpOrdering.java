/*
 * Works out how the boards of a chain are cabled together. init pokes the chain and refreshes each
 * board's NID and the NIDs cached on its connectors. It then pairs UCCs by local/remote NID, finds
 * the single USB-connected board, marks UCCs that lead away from it as backward, disables
 * redundant links and builds the flat order. The order matters: linkage compares the cached NIDs,
 * backward marking needs the siblings and the USB board, and the flat walk follows siblings
 * outward from the USB board. usbBoard and flatOrderInfo stay null until init has run, and
 * flatOrderInfo is still null afterwards if any board has more than two UCCs.
 */
package com.zenmerel.newton.embedded.sysctl.system.chain;

import com.google.common.collect.EnumMultiset;
import com.google.common.hash.Hasher;
import com.google.common.hash.Hashing;
import com.renrofen.tan.context.impl.Context;
import com.renrofen.tan.explain.ExceptionDescription;
import com.renrofen.tan.explain.Explain;
import com.zenmerel.newton.embedded.sysctl.SysCtlException;
import com.zenmerel.newton.embedded.sysctl.cmp.network.nbe.NetworkBEType;
import com.zenmerel.newton.embedded.sysctl.message.event.ScEventP0;
import com.zenmerel.newton.embedded.sysctl.message.event.ScNetworkID;
import com.zenmerel.newton.embedded.sysctl.system.board.ScBoard;
import com.zenmerel.newton.embedded.sysctl.system.board.ScBoardID;
import com.zenmerel.newton.embedded.sysctl.system.connector.ScConnectorID;
import com.zenmerel.newton.embedded.sysctl.system.connector.ScConnectorUCC;
import com.zenmerel.newton.embedded.sysctl.system.connector.ScConnectorUSB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Helper class, internal use only.
 */
public class ScChainOpOrdering extends Context.Operation<ScChain> {
    private ScChain chain;

    private ScChainFlatOrderInfo flatOrderInfo;

    private ScBoard usbBoard;

    ScChainOpOrdering(ScChain chain) {
        this.chain = chain;
    }

    public ScChainFlatOrderInfo flatOrderInfo() {
        return flatOrderInfo;
    }

    public ScBoard usbBoard() {
        return usbBoard;
    }

    //---------------------------------------------------------------
    // helpers
    //---------------------------------------------------------------
    /**
     * Generates an internal flat-sequence of the boards registered with the chain
     * instance.
     *
     * <p>
     * If the current {@link ScChain} instance is incapable of calculating a flat
     * sequence, <i>null</i> will be returned.
     *
     * <p>
     * The sequence can be requested via the <b>flatOrderInfo</b> method.
     *
     * @return The flat sequence or <i>null</i>.
     */
    private ScChainFlatOrderInfo buildFlatOrderInfo() {
        // A flat row needs every board to have at most two UCCs; one board with 3 gives uccCntMax
        // 3, so null is returned and chain.id is left unchanged.
        int uccCntMax = 0;
        for (ScBoard board : chain.nidBoards().values()) {
            int uccCnt = board.ordering().connectorUCCs().size();
            if (uccCntMax < uccCnt) {
                uccCntMax = uccCnt;
            }
        }
        if (uccCntMax > 2) {
            chain.warn("skipping flat-sequence building, found board(s) with more than 2 UCCs");
            return null;
        }
        Map<ScBoard, ScBoardFlatOrderInfo> boardInfos = new HashMap<ScBoard, ScBoardFlatOrderInfo>();
        for (ScBoard board : chain.nidBoards().values()) {
            // All infos start at index 0, and only the USB board's info has usb set; track stops
            // when a loop leads back to that board.
            boardInfos.put(board, new ScBoardFlatOrderInfo(board, board == usbBoard));
        }
        ScBoardFlatOrderInfo orig = boardInfos.get(usbBoard);
        // track from usb originating board ucca
        ScBoardFlatOrderInfo leftInfo;
        // Walk left from UCC_A: the info of the board that owns the current connector places the
        // neighbour one index lower, giving -1, -2, and so on until track returns null.
        for (ScConnectorUCC uccLeft = usbBoard.ordering().connectorUCC(ScConnectorID.UCC_A); uccLeft != null; uccLeft = leftInfo.track(-1, uccLeft, boardInfos)) {
            leftInfo = boardInfos.get(uccLeft.board());
        }
        // track from usb originating board uccb
        ScBoardFlatOrderInfo rightInfo;
        // Same walk to the right from UCC_B, with indexes +1, +2, and so on.
        for (ScConnectorUCC uccRight = usbBoard.ordering().connectorUCC(ScConnectorID.UCC_B); uccRight != null; uccRight = rightInfo.track(1, uccRight, boardInfos)) {
            rightInfo = boardInfos.get(uccRight.board());
        }
        ScChainFlatOrderInfo result = new ScChainFlatOrderInfo(orig, boardInfos);
        // The chain id is the lowercase hex SHA-1 of all proc IDs in flat order, so the same
        // boards cabled in the same order give the same id.
        Hasher hasher = Hashing.sha1().newHasher();
        for (ScBoard board : result.boardInfos.keySet()) {
            hasher.putBytes(board.procID().bin());
        }
        chain.id = hasher.hash().toString();
        // Numbers each board type by its position in the row; for example, types X, Y, X in flat
        // order get indexes 0, 0 and 1.
        EnumMultiset<ScBoardID> multiset = EnumMultiset.create(ScBoardID.class);
        for (ScBoard board : result.boardInfos.keySet()) {
            ScBoardID id = board.info().boardID();
            int idx = multiset.count(id);
            board.indexInChain(idx);
            multiset.add(id);
        }
        return result;
    }

    /**
     * Links every UCC with its counterpart on the remote board, matching the
     * local/remote NID pairs. Duplicate or unmatched pairs raise an exception.
     */
    private void linkageUCC() {
        // Keyed by (local NID, remote NID). A UCC whose remote NID is the global-net value is
        // skipped, so it gets no sibling.
        Map<Pair<Integer, Integer>, ScConnectorUCC> map = new HashMap<Pair<Integer, Integer>, ScConnectorUCC>();
        ExceptionDescription ed = null;
        for (ScBoard board : chain.nidBoards().values()) {
            int boardLocNID = board.networkID();
            for (ScConnectorUCC ucc : board.ordering().connectorUCCs()) {
                int boardRemNID = ucc.nid();
                if (boardRemNID == ScNetworkID.xfd_GLOBAL_NET.id()) {
                    continue;
                }
                Pair<Integer, Integer> key = Pair.of(boardLocNID, boardRemNID);
                if (!map.containsKey(key)) {
                    map.put(key, ucc);
                    continue;
                }
                // All duplicates are gathered into one description before anything is thrown.
                if (ed == null) {
                    ed = Explain.msg("cannot resolve chain-ordering\n");
                }
                ed.msg("\tdetected duplicate local/remote NIDs '%s'\n", key);
            }
        }
        if (ed != null) {
            throw ed.create(SysCtlException::new);
        }
        for (Map.Entry<Pair<Integer, Integer>, ScConnectorUCC> e : map.entrySet()) {
            Pair<Integer, Integer> key = e.getKey();
            ScConnectorUCC uccLoc = e.getValue();
            // For example, key (3,5) on board 3 pairs with the UCC keyed (5,3) on board 5. Each
            // pair is met once from each side, and both visits set the same links.
            Pair<Integer, Integer> inv = Pair.of(key.getRight(), key.getLeft());
            ScConnectorUCC uccRem = map.get(inv);
            if (uccRem != null) {
                uccLoc.sibling = uccRem;
                uccRem.sibling = uccLoc;
                continue;
            }
            if (ed == null) {
                ed = Explain.msg("cannot resolve chain-ordering\n");
            }
            ed.msg("\tdetected missing linkage local/remote NIDs '%s' has no counterpart\n", key);
        }
        if (ed != null) {
            throw ed.create(SysCtlException::new);
        }
    }

    /**
     * To communicate with the chain, there is an USB connector on one of the BBs.
     *
     * This method locates the board carrying it, or throws an exception, then
     * returns it.
     */
    private ScBoard linkageUSB() {
        List<ScConnectorUSB> usbs = new ArrayList<ScConnectorUSB>();
        for (ScBoard board : chain.nidBoards().values()) {
            ScConnectorUSB usb = board.ordering().connectorUSB();
            if (usb == null) {
                continue;
            }
            // A USB connector that still reports the global-net NID counts as unconnected; exactly
            // one connected board is accepted.
            if (usb.nid() != ScNetworkID.xfd_GLOBAL_NET.id()) {
                usbs.add(usb);
            }
        }
        switch (usbs.size()) {
            case 0: {
                ExceptionDescription ed;
                ed = Explain.msg("failed to locate USB connected board");
                throw ed.create(SysCtlException::new);
            }
            case 1: {
                return usbs.get(0).board();
            }
            default: {
                ExceptionDescription ed;
                ed = Explain.msg("found too many USB connected boards");
                for (ScConnectorUSB usb : usbs) {
                    ed.msg("board = \t%s\n", usb.board());
                    ed.msg("usb-connector = \t%s\n", usb);
                    ed.msg("\n");
                }
                throw ed.create(SysCtlException::new);
            }
        }
    }

    /**
     * Starts at the board on the far side of uccSrc, flags each of its other UCCs as backward and
     * recurses through them, skipping the connector it arrived on. The recursion depth grows with
     * the length of the cable path.
     */
    private void markBackwardUCC(ScConnectorUCC uccSrc) {
        ScConnectorUCC uccDst = uccSrc.sibling;
        if (uccDst == null) {
            return;
        }
        ScBoard boardDst = uccDst.board();
        for (ScConnectorUCC uccRem : boardDst.ordering().connectorUCCs()) {
            // A UCC already marked was reached before, through a loop in the cabling.
            if (uccRem == uccDst || uccRem.backward) {
                continue;
            }
            uccRem.backward = true;
            markBackwardUCC(uccRem);
        }
    }

    //---------------------------------------------------------------
    // operation
    //---------------------------------------------------------------
    @Override
    protected void init(ScChain newChain) throws Exception {
        // inject poke event
        chain.eventTx().push(ScEventP0.newPokeEvent(chain.eventCache()));
        // get up-to-date network ID
        for (ScBoard board : chain.nidBoards().values()) {
            board.componentType(NetworkBEType.class).nidPut();
        }
        // cache static NIDs on connectors
        for (ScBoard board : chain.nidBoards().values()) {
            for (ScConnectorUCC ucc : board.ordering().connectorUCCs()) {
                // linkageUCC and linkageUSB compare the NIDs these calls cache.
                ucc.netBEGet();
            }
            ScConnectorUSB usb = board.ordering().connectorUSB();
            if (usb != null) {
                usb.netBEGet();
            }
        }
        // locate proper UCC ports on boards
        linkageUCC();
        // locate special USB board
        this.usbBoard = linkageUSB();
        // mark backward-tree UCCs
        for (ScConnectorUCC ucc : this.usbBoard.ordering().connectorUCCs()) {
            // Marking starts from every UCC on the USB board, so the chain is flagged in both
            // directions.
            markBackwardUCC(ucc);
        }
        // disable redundant links
        for (ScBoard board : chain.nidBoards().values()) {
            board.ordering().disableRedundantLinks();
        }
        // Can be null when some board has more than two UCCs.
        this.flatOrderInfo = buildFlatOrderInfo();
    }

}
