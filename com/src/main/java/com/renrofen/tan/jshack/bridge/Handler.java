/*
 * Base for per-component bridges. It records the component's board type, board position, component
 * type id and index, and attaches itself as the component's listener in init and detaches in exit.
 * Send turns component callbacks into MsgEvent messages. Subclasses override recv for inbound
 * commands; the default accepts none.
 */
package com.renrofen.tan.jshack.bridge;

import com.zenmerel.newton.embedded.sysctl.message.event.ScCommandID;
import com.zenmerel.newton.embedded.sysctl.system.component.ScComponent;
import com.zenmerel.newton.embedded.sysctl.system.component.ScComponentBase;

class Handler<T extends ScComponent> implements ScComponentBase.Listener {
    String board_type;
    int board_idx;
    String com;
    int idx;
    Group group;
    T component;

    Handler(Group group, T component) {
        this.group = group;
        this.component = component;
        this.board_type = component.board().info().boardID().toString();
        this.board_idx = component.board().indexInChain();
        this.com = component.type().id().toString();
        this.idx = component.index();
    }

    void exit() {
        component.removeListener(this);
    }

    void init() {
        component.addListener(this);
    }

    boolean recv(MsgEvent event) { return false; }

    /**
     * Example: x50_BUTTON__PRESSED becomes BUTTON__PRESSED.
     */
    void send(ScCommandID cmd, int val) {
        // drop the "xNN_" prefix of the command id name
        send(cmd.toString().substring(4), val);
    }

    /**
     * Chain id, board type and board position are read again from the component on each call.
     */
    void send(String cmd, int val) {
        var evt = new MsgEvent();
        evt.chain_id      = component.chain().id();
        evt.board_type    = component.board().info().boardID().toString();
        evt.board_idx     = component.board().indexInChain();
        evt.com     = com;
        evt.idx     = idx;
        evt.cmd     = cmd;
        evt.val     = val;
        group.connection.send(component, evt);
    }

    /**
     * Matches an event by board position, component type id and component index; chain_id and
     * board_type are not compared.
     */
    boolean test(MsgEvent event) {
        if (event.board_idx != board_idx) return false;
        if (!com.equals(event.com))     return false;
        if (event.idx       != idx)       return false;
        return true;
    }
}
