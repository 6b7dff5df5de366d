/*
 * Brings up a Chain in the test JVM against BoardStandIn boards on a fresh link path and reaches
 * components directly through ScBoard and their component types. One test drives the LP50xx LEDs
 * and the event tracker; the other starts two boards with the same processor id and expects the
 * bring-up to fail.
 */
package com.zenmerel.newton.embedded.dist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renrofen.tan.context.OpenContextException;
import com.zenmerel.newton.embedded.sysctl.cmp.lp50xx.LP50xxLEDType;
import com.zenmerel.newton.embedded.sysctl.cmp.test_event_tracker.EventTracker;
import com.zenmerel.newton.embedded.sysctl.cmp.test_event_tracker.TestEventTrackerType;
import com.zenmerel.newton.embedded.sysctl.system.board.ScBoard;
import com.zenmerel.newton.embedded.standin.board.Board;
import com.zenmerel.newton.embedded.standin.board.BoardStandIn;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * A chain brought up in the test's JVM, for what no bridge handler reaches: the component types
 * of the LP50xx LEDs and the test event tracker, and the rules of the ping.
 */
class ChainComponentsTest {
    @Test
    void lp50xxLedsAndTheEventTracker() throws Exception {
        String link = ChainTest.link();
        try (BoardStandIn boards = BoardStandIn.start(link, BoardStandIn.defaultBoards(), line -> { });
                Chain chain = new Chain(link)) {
            // The board at 3 in nidBoards must carry exactly four LP50xx LED components.
            ScBoard fad = chain.chain.nidBoards().get(3);
            assertEquals(4, fad.componentType(LP50xxLEDType.class).components().size());

            EventTracker tracker = chain.chain.nidBoards().get(1).componentType(TestEventTrackerType.class)
                    .components(0);
            // reset clears the tracker; after reply, two stores and speak(5, MILLISECONDS, 3), the
            // loop polls up to 100 times at 20 ms, about 2 s, until count reaches 3.
            tracker.reset();
            tracker.reply();
            tracker.store(7);
            tracker.store(8);
            tracker.speak(5, TimeUnit.MILLISECONDS, 3);
            for (int i = 0; i < 100 && tracker.count() < 3; i++)
                Thread.sleep(20);
            assertEquals(3, tracker.count());
            // After a fetch the tracker must report 3 sent and 2 received; after another reset a
            // fetch reports 0 sent, so reset clears what fetch reads.
            tracker.fetch();
            assertEquals(3, tracker.fetchSent());
            assertEquals(2, tracker.fetchRecv());
            tracker.reset();
            tracker.fetch();
            assertEquals(0, tracker.fetchSent());
        }
    }

    @Test
    void boardsWithTheSameProcessorIdStopTheBringUp() throws Exception {
        String link = ChainTest.link();
        List<Board> twins = List.of(Board.parse("UIM_8ENC_8BUT:UIM_8ENC_8BUT:APPLICATION:50=1:pid=000000000000000000000001"),
                Board.parse("UIM_8ENC_8BUT:UIM_8ENC_8BUT:APPLICATION:50=1:pid=000000000000000000000001"));
        try (BoardStandIn boards = BoardStandIn.start(link, twins, line -> { })) {
            // close runs only if the constructor returns; the constructor must instead throw
            // OpenContextException, and String.valueOf keeps a null cause from ending the
            // assertion in a NullPointerException.
            OpenContextException e = assertThrows(OpenContextException.class, () -> new Chain(link).close());
            assertTrue(String.valueOf(e.getCause()).contains("found duplicate BoarNIDs from chain-ping!"),
                    String.valueOf(e.getCause()));
        }
    }
}
