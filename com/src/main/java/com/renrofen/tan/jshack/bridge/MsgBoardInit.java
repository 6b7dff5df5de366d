/*
 * Describes one board for a chain-init message, copied from its flat-order entry: processor id in
 * hex, network id, board type, position in chain, firmware id and version, and whether the entry
 * is USB-linked.
 */
package com.renrofen.tan.jshack.bridge;

import com.zenmerel.newton.embedded.sysctl.system.chain.ScBoardFlatOrderInfo;

class MsgBoardInit {
    int board_idx;
    String board_type;
    String firmware_id;
    String firmware_ver;
    int network_id;
    String processor_id;
    Boolean usb_linked;

    MsgBoardInit(ScBoardFlatOrderInfo info) {
        processor_id = info.board.procID().hex();
        network_id = info.board.networkID();
        board_type = info.board.info().boardID().toString();
        board_idx = info.board.indexInChain();
        firmware_id = info.board.info().firmwareID().toString();
        firmware_ver = info.board.info().firmwareVersion().toString();
        usb_linked = info.usb;
    }
}
