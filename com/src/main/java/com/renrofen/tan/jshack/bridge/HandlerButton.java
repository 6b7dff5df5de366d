/*
 * Forwards a button's press and release to the connection: a press carries -1 as its value and a
 * release carries the period the listener reports.
 */
package com.renrofen.tan.jshack.bridge;

import com.zenmerel.newton.embedded.sysctl.cmp.button.Button;
import com.zenmerel.newton.embedded.sysctl.message.event.ScCommandID;

class HandlerButton extends Handler<Button> implements Button.Listener {
    HandlerButton(Group group, Button component) {
        super(group, component);
    }

    @Override
    public void pressed() {
        send(ScCommandID.x50_BUTTON__PRESSED, -1);
    }

    @Override
    public void released(int period) {
        send(ScCommandID.x50_BUTTON__RELEASED, period);
    }
}
