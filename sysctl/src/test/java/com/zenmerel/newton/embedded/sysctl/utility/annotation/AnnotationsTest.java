/*
 * Checks that Annotations.getCmdID maps each command ID to one handler method across the class
 * hierarchy. The subclass's handler wins for a command that both classes declare, and a command
 * only the base declares still resolves to the base method.
 */
package com.zenmerel.newton.embedded.sysctl.utility.annotation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zenmerel.newton.embedded.sysctl.message.event.ScCommandID;
import com.zenmerel.newton.embedded.sysctl.message.event.ScEvent;
import com.zenmerel.newton.embedded.sysctl.system.component.ScComponentBase;

import org.junit.jupiter.api.Test;

/**
 * The command handlers a component class declares, found through its class hierarchy.
 */
class AnnotationsTest {
    static class Base {
        @ScComponentBase.ReceiveCommand(ScCommandID.x50_BUTTON__PRESSED)
        void pressed(ScEvent event) {
        }

        @ScComponentBase.ReceiveCommand(ScCommandID.x50_BUTTON__RELEASED)
        void released(ScEvent event) {
        }
    }

    /**
     * The PRESSED handler here has a different method name, so the subclass wins by command ID and
     * not by Java method overriding.
     */
    static class Sub extends Base {
        @ScComponentBase.ReceiveCommand(ScCommandID.x50_BUTTON__PRESSED)
        void pressedHere(ScEvent event) {
        }
    }

    @Test
    void aSubclassHandlerIsKeptAndTheOthersAreInherited() throws Exception {
        var handlers = Annotations.getCmdID(Sub.class);
        assertEquals(Sub.class.getDeclaredMethod("pressedHere", ScEvent.class),
                handlers.get(ScCommandID.x50_BUTTON__PRESSED));
        assertEquals(Base.class.getDeclaredMethod("released", ScEvent.class),
                handlers.get(ScCommandID.x50_BUTTON__RELEASED));
    }
}
