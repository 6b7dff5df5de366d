/*
 * Takes the per-board infos once the flat walk has set their indexes, and rebuilds the map so that
 * it iterates by ascending index, from the far left through the USB board to the far right. print
 * nests each board's own tree output inside this chain's block.
 */
package com.zenmerel.newton.embedded.sysctl.system.chain;

import com.google.common.collect.ImmutableMap;
import com.zenmerel.newton.embedded.sysctl.system.board.ScBoard;
import com.zenmerel.newton.embedded.sysctl.utility.treeprint.TreePrintable;
import com.zenmerel.newton.embedded.sysctl.utility.treeprint.TreePrinter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Helper class, internal use only.
 *
 * Provides a flat-order sequence, describing how the BBs are connected in a
 * row, along with the sequence's characteristics.
 */
public class ScChainFlatOrderInfo implements TreePrintable {
    public final ScBoardFlatOrderInfo usbBoardInfo;
    public final Map<ScBoard, ScBoardFlatOrderInfo> boardInfos;
    public final ScChain chain;

    ScChainFlatOrderInfo(ScBoardFlatOrderInfo usbInfo, Map<ScBoard, ScBoardFlatOrderInfo> boardInfoMap) {
        chain = usbInfo.board.chain();
        usbBoardInfo = usbInfo;
        List<ScBoardFlatOrderInfo> sortedInfos = new ArrayList<ScBoardFlatOrderInfo>(boardInfoMap.values());
        // List.sort is stable, so boards the walk never reached keep index 0 and tie with the USB
        // board; among those the order comes from the source map's iteration order.
        sortedInfos.sort((first, second) -> Integer.compare(first.index, second.index));
        // The LinkedHashMap stores the sorted order, and ImmutableMap.copyOf keeps that iteration
        // order in the public field.
        boardInfoMap = new LinkedHashMap<ScBoard, ScBoardFlatOrderInfo>();
        for (ScBoardFlatOrderInfo info : sortedInfos) {
            boardInfoMap.put(info.board, info);
        }
        boardInfos = ImmutableMap.copyOf(boardInfoMap);
    }

    @Override
    public void print(TreePrinter tp) {
        tp.println("ScChain-FlatOrder-Info {");
        tp.indent();
        tp.println("chain-id    = %s,", chain.id());
        tp.println("board-infos = [");
        tp.indent();

        for (ScBoardFlatOrderInfo info : boardInfos.values()) {
            // Each board info is rendered by its own printer, and its text is then added as one
            // list element with a trailing comma.
            try (TreePrinter subtp = new TreePrinter("    ", "\n")) {
                subtp.print(info);
                tp.println("%s,", subtp.toString());
            }
        }

        tp.dedent();
        tp.println("]");
        tp.dedent();
        tp.print("}");
    }

    @Override
    public String toString() {
        return toTree();
    }
}
