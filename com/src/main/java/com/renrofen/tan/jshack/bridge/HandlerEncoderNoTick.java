/*
 * Forwards left and right turns of an encoder without ticks to the connection, each carrying the
 * period its listener reports; since recv is not overridden, no inbound command is accepted.
 */
package com.renrofen.tan.jshack.bridge;

import com.zenmerel.newton.embedded.sysctl.cmp.encodernotick.EncoderNoTick;
import com.zenmerel.newton.embedded.sysctl.message.event.ScCommandID;

class HandlerEncoderNoTick extends Handler<EncoderNoTick> implements EncoderNoTick.Listener {
    HandlerEncoderNoTick(Group group, EncoderNoTick component) {
        super(group, component);
    }

    @Override
    public void turnedLeft(int period) {
        send(ScCommandID.x61_ENCODER_NOTICK__TURNED_LEFT, period);
    }

    @Override
    public void turnedRight(int period) {
        send(ScCommandID.x61_ENCODER_NOTICK__TURNED_RIGHT, period);
    }
}
