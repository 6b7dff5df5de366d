package com.zenmerel.newton.embedded.sysctl.system.chain;

import com.zenmerel.newton.embedded.sysctl.system.board.ScBoard;
import com.zenmerel.newton.embedded.sysctl.system.connector.ScConnectorID;
import com.zenmerel.newton.embedded.sysctl.system.connector.ScConnectorUCC;
import com.zenmerel.newton.embedded.sysctl.utility.treeprint.TreePrintable;
import com.zenmerel.newton.embedded.sysctl.utility.treeprint.TreePrinter;

import java.util.Map;

/**
 * Helper class, internal use only.
 *
 * Provides flat-order sequence information related to a given BB. Should only
 * be used in conjunction with {@link ScChainFlatOrderInfo}
 */
public class ScBoardFlatOrderInfo implements TreePrintable {
    public final ScBoard board;
    public final ScConnectorUCC ucca;
    public final ScConnectorUCC uccb;
    public boolean usb;
    /**
     * Position in the flat sequence relative to the USB board at 0: boards reached through UCC_A
     * get negative values, boards through UCC_B positive. It is set by the neighbour's track call,
     * and a board never reached keeps 0.
     */
    int index;

    ScBoardFlatOrderInfo(ScBoard board, boolean usb) {
        this.board = board;
        index = 0;
        this.usb = usb;
        ucca = board.ordering().connectorUCC(ScConnectorID.UCC_A);
        uccb = board.ordering().connectorUCC(ScConnectorID.UCC_B);
    }

    @Override
    public void print(TreePrinter tp) {
        tp.println("ScBoard-FlatOrder-Info {");
        tp.indent();
        tp.println("nid = %s,", board.networkID());
        tp.println("bid = %s,", board.info().boardID());
        tp.println("ucca = %s,", printUcc(ucca));
        tp.println("uccb = %s,", printUcc(uccb));
        tp.println("usb = %s,", printUsb());
        tp.dedent();
        tp.print("}");
    }

    @Override
    public String toString() {
        return toTree();
    }

    //---------------------------------------------------------------
    // probes
    //---------------------------------------------------------------
    /**
     * Retrieves the 'USB is connected' status.
     */
    public boolean usb() {
        return usb;
    }

    //---------------------------------------------------------------
    // helpers / utils
    //---------------------------------------------------------------
    private String printUcc(ScConnectorUCC ucc) {
        if (ucc == null) {
            return "missing";
        }
        if (ucc.sibling == null) {
            return "unconnected";
        }
        // Direction comes from comparing indices, e.g. this board at 0 and sibling at -1 gives
        // "left". It depends on siblingFlatInfo having been filled in by track.
        String dir = ucc.siblingFlatInfo.index < index ? "left" : "right";
        return String.format("connected-%s (%s)", dir, ucc.sibling.board().networkID());
    }

    private String printUsb() {
        if (board.ordering().connectorUSB() == null) {
            return "missing";
        }
        return usb ? "connected" : "unconnected";
    }

    /**
     * Walks one hop: links the two connectors to their boards' infos, places the neighbour at
     * index + dif (dif is -1 toward UCC_A, +1 toward UCC_B, so 0 with -1 gives -1), and returns
     * the connector to continue from. Null ends the walk when the connector is absent or
     * unconnected, or when a loop in the cabling leads back to the USB board.
     */
    ScConnectorUCC track(int dif, ScConnectorUCC ucc, Map<ScBoard, ScBoardFlatOrderInfo> boardInfos) {
        if (ucc == null) {
            return null;
        }
        if (ucc.sibling == null || boardInfos.get(ucc.sibling.board()).usb) {
            return null;
        }
        ucc.sibling.siblingFlatInfo = this;
        ucc.siblingFlatInfo = boardInfos.get(ucc.sibling.board());
        ucc.siblingFlatInfo.index = index + dif;
        // Leave the neighbour through the connector opposite the one entered, so the walk keeps
        // one direction.
        ScConnectorID other = ucc.sibling.id() == ScConnectorID.UCC_A ? ScConnectorID.UCC_B : ScConnectorID.UCC_A;
        ucc = ucc.sibling.board().ordering().connectorUCC(other);
        return ucc;
    }
}
