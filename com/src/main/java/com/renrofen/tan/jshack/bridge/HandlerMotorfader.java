/*
 * Bridges a motorfader. Fake and real contact presses both send TOUCHED with -1, releases send
 * UNTOUCHED with the level, and moves send UPDATED. A switch between fake and real contact sends
 * nothing. An inbound UPDATE moves the fader.
 */
package com.renrofen.tan.jshack.bridge;

import com.zenmerel.newton.embedded.sysctl.cmp.motorfader.Motorfader;

class HandlerMotorfader extends Handler<Motorfader> implements Motorfader.Listener {
    HandlerMotorfader(Group group, Motorfader component) {
        super(group, component);
    }

    @Override
    public void contactFakePressed(float level) {
        send("TOUCHED", -1);
    }

    @Override
    public void contactFakeReleased(float level) {
        // A level from 0 to 1 scales to 0..65535 and the cast truncates, so 0.5 gives 32767.
        int val = (int) (65535 * level);
        send("UNTOUCHED", val);
    }

    @Override
    public void contactFakeToReal(float level) {
    }

    @Override
    public void contactRealPressed(float level) {
        send("TOUCHED", -1);
    }

    @Override
    public void contactRealReleased(float level) {
        int val = (int) (65535 * level);
        send("UNTOUCHED", val);
    }

    @Override
    public void contactRealToFake(float level) {
    }

    @Override
    public void update(float level) {
        int val = (int) (65535 * level);
        send("UPDATED", val);
    }

    @Override
    boolean recv(MsgEvent event) {
        switch (event.cmd) {
            case "UPDATE": {
                // Values outside 0..65535 are refused; 65535 maps back to level 1.0 and 0 to 0.0.
                if (event.val < 0 || event.val > 65535) return false;
                component.update(event.val / 65535f);
                return true;
            }
            default:
                return false;
        }
    }
}
