/*
 * Event message used in both directions. The meaning of val depends on cmd, and ext carries an
 * extra JSON payload as a string.
 */
package com.renrofen.tan.jshack.bridge;

@SuppressWarnings("FieldCanBeLocal")
public class MsgEvent {
    public String msg_type = "event";
    public String chain_id;
    public String board_type;
    public int board_idx;
    public String com;
    public int idx;
    public String cmd;
    public int val;
    public String ext;
}
