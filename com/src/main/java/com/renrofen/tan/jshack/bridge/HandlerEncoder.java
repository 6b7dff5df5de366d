/*
 * Forwards encoder turns and touches to the connection: turns carry their period, an untouch
 * carries its amount, and a touch sends -1 instead of its amount.
 */
package com.renrofen.tan.jshack.bridge;

import com.zenmerel.newton.embedded.sysctl.cmp.encoder.Encoder;
import com.zenmerel.newton.embedded.sysctl.message.event.ScCommandID;

class HandlerEncoder extends Handler<Encoder> implements Encoder.Listener {
    HandlerEncoder(Group group, Encoder component) {
        super(group, component);
    }

    @Override
    public void turnedLeft(int period) {
        send(ScCommandID.x51_ENCODER__TURNED_LEFT, period);
    }

    @Override
    public void turnedRight(int period) {
        send(ScCommandID.x51_ENCODER__TURNED_RIGHT, period);
    }

    /**
     * The amount passed in is not forwarded here.
     */
    @Override
    public void touched(int amount) {
        send(ScCommandID.x51_ENCODER__TOUCHED, -1);
    }

    @Override
    public void untouched(int amount) {
        send(ScCommandID.x51_ENCODER__UNTOUCHED, amount);
    }
}
