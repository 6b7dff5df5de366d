/*
 * Models a multicast network component whose branches are learned from the board and then
 * controlled one at a time. resolve sends an info request; when the matching event arrives,
 * TrackerInfo parses it into an immutable list of Branch objects, each tied to a stream component.
 * Branch calls go through the shared TrackerStatus (enable and disable) and TrackerNIDs (network
 * ID sets), and each call addresses the board by the branch's position. Every tracker writes a
 * fresh token as the first two payload bytes and filters incoming events by comparing those same
 * two bytes with its current token.
 */
package com.zenmerel.newton.embedded.sysctl.cmp.network.nmee;

import com.google.common.collect.ImmutableList;
import com.zenmerel.newton.embedded.sysctl.cmp.network.Network;
import com.zenmerel.newton.embedded.sysctl.cmp.stream.Stream;
import com.zenmerel.newton.embedded.sysctl.cmp.stream.StreamType;
import com.zenmerel.newton.embedded.sysctl.message.event.ScCommandID;
import com.zenmerel.newton.embedded.sysctl.message.event.ScComponentID;
import com.zenmerel.newton.embedded.sysctl.message.event.ScEvent;
import com.zenmerel.newton.embedded.sysctl.message.event.ScNetworkIDSet;
import com.zenmerel.newton.embedded.sysctl.system.ScEventTracker;
import com.zenmerel.newton.embedded.sysctl.system.component.ScComponentBase;
import com.zenmerel.newton.embedded.sysctl.system.component.ScComponentType;
import com.zenmerel.newton.embedded.sysctl.utility.enums.Enums;
import com.zenmerel.newton.embedded.sysctl.utility.treeprint.TreePrintable;
import com.zenmerel.newton.embedded.sysctl.utility.treeprint.TreePrinter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NetworkMEE extends Network {
    /**
     * The number in parentheses, not the ordinal, is what the board sends and what lookup matches,
     * so changing a number changes how replies are read.
     */
    public enum BranchType {
        ALWAYS (4),
        FW     (2),
        NID    (3),
        NONE   (1);

        private int id;

        BranchType(int id) {
            this.id = id;
        }

        private static final Map<Integer, BranchType> CACHE
            = Enums.collate(BranchType.class, BranchType::id, null);

        public static BranchType lookup(int id) {
            return Enums.lookup(CACHE, id);
        }

        public int id() {
            return id;
        }
    }

    /**
     * One entry of the board's branch table; index is its position in the info reply and is the
     * value sent back to address it.
     */
    public class Branch implements TreePrintable {
        private int index;
        private BranchType type;
        private Stream stream;
        private boolean status;

        private Branch(int index, BranchType type, Stream stream) {
            this.index  = index;
            this.type   = type;
            this.stream = stream;
            // A new branch counts as enabled, so the first enable() sends nothing and the first
            // disable() sends a command.
            this.status = true;
        }

        /**
         * Synchronized with enable so that a check and its state change can't interleave across
         * threads; the flag is set after the request is handed to the tracker.
         */
        public synchronized void disable() {
            if (!status) {
                return;
            }

            trackerStatus.query(index, ScCommandID.x21_NETWORK_MULTICAST__DISABLE);
            status = false;
        }

        public synchronized void enable() {
            if (status) {
                return;
            }

            trackerStatus.query(index, ScCommandID.x21_NETWORK_MULTICAST__ENABLE);
            status = true;
        }

        public int index() {
            return index;
        }

        @Override
        public void print(TreePrinter tp) {
            tp.println("Branch {");
            tp.indent();
            tp.println("network = %s,", NetworkMEE.this.name());
            tp.println("index   = %s,", index);
            tp.println("type    = %s,", type);
            tp.println("stream  = %s,", stream.info().name);
            tp.println("status  = %s,", status ? "enabled" : "disabled");
            tp.dedent();
            tp.print("}");
        }

        public Stream stream() {
            return stream;
        }

        @Override
        public String toString() {
            return toTree();
        }

        public BranchType type() {
            return type;
        }

        /**
         * Sends the whole set each time; no copy is kept and an unchanged set is still sent.
         */
        public void update(ScNetworkIDSet nidset) {
            trackerNIDs.query(index, nidset);
        }
    }

    /**
     * Null until the first info reply is handled; after that it is replaced wholesale and never
     * edited in place.
     */
    private List<Branch> branches;

    private class TrackerInfo extends ScEventTracker {
        protected TrackerInfo() {
            super(ScComponentID.x21_NETWORK_MULTICAST,
                  "info",
                  false, board().chain());
        }

        private void query() {
            ScEvent event = newEvent(ScCommandID.x21_NETWORK_MULTICAST__INFO, 2);
            event.data.putShort(newToken());
            track(event);
        }

        @Override
        protected boolean filter(ScEvent event) {
            // A valid reply is the token plus at least one two-byte entry, so its length is above
            // 2 and even: 6 bytes hold the token and two branches, while 5 is dropped.
            if (event.data.remaining() <= 2) {
                return false;
            }

            if (event.data.remaining() % 2 != 0) {
                return false;
            }

            // getShort(0) reads at an absolute position, so the buffer position stays at the start
            // for handle.
            if (event.data.getShort(0) != token) {
                return false;
            }

            return true;
        }

        @Override
        protected boolean handle(List<ScEvent> events) {
            ScEvent event = events.get(0);
            // Skips the token, which filter has already checked, so the loop starts on the first
            // entry.
            event.data.getShort();

            List<Branch> list = new ArrayList<>();

            while (event.data.hasRemaining()) {
                // Masking with 0xff reads each byte as unsigned, so byte 0xC8 gives 200 rather
                // than -56.
                int raw = event.data.get() & 0xff;
                int idx = event.data.get() & 0xff;

                BranchType   type   = BranchType.lookup(raw);
                Stream       stream = type().board().componentType(StreamType.class).find(idx);

                // list.size() before the add gives a zero-based position, so the third pair
                // becomes index 2.
                list.add(new Branch(list.size(), type, stream));
            }

            branches = ImmutableList.copyOf(list);

            return true;
        }
    }
    private class TrackerNIDs extends ScEventTracker {
        protected TrackerNIDs() {
            super(ScComponentID.x21_NETWORK_MULTICAST,
                  "nids",
                  false, board().chain());
        }

        private void query(int index, ScNetworkIDSet nidset) {
            // 35 bytes: 2 for the token, 1 for the branch index and 32 left for nidset.bits.
            ScEvent event = newEvent(ScCommandID.x21_NETWORK_MULTICAST__NIDS, 35);
            event.data.putShort(newToken());
            event.data.put((byte) index);
            event.data.put(nidset.bits);
            track(event);
        }

        @Override
        protected boolean filter(ScEvent event) {
            // Acknowledgements carry only the 2-byte token; any other length is ignored.
            if (event.data.remaining() != 2) {
                return false;
            }

            if (event.data.getShort(0) != token) {
                return false;
            }

            return true;
        }

        @Override
        protected boolean handle(List<ScEvent> events) {
            return true;
        }
    }
    private class TrackerStatus extends ScEventTracker {
        protected TrackerStatus() {
            super(ScComponentID.x21_NETWORK_MULTICAST,
                  "status",
                  false, board().chain());
        }

        /**
         * Takes the command as a parameter so one tracker serves both enable and disable; the 3
         * bytes hold the token and the branch index.
         */
        private void query(int index, ScCommandID cmd) {
            ScEvent event = newEvent(cmd, 3);
            event.data.putShort(newToken());
            event.data.put((byte) index);
            track(event);
        }

        @Override
        protected boolean filter(ScEvent event) {
            if (event.data.remaining() != 2) {
                return false;
            }

            if (event.data.getShort(0) != token) {
                return false;
            }

            return true;
        }

        @Override
        protected boolean handle(List<ScEvent> events) {
            return true;
        }
    }

    /**
     * Field initialisers run after Network's constructor returns, so board() can be used when each
     * tracker's constructor calls board().chain().
     */
    @ScComponentBase.ReceiveCommand(ScCommandID.x21_NETWORK_MULTICAST__INFO)
    private TrackerInfo    trackerInfo    = new TrackerInfo();
    @ScComponentBase.ReceiveCommand(ScCommandID.x21_NETWORK_MULTICAST__NIDS)
    private TrackerNIDs    trackerNIDs    = new TrackerNIDs();
    @ScComponentBase.ReceiveCommands({
    @ScComponentBase.ReceiveCommand(ScCommandID.x21_NETWORK_MULTICAST__ENABLE),
    @ScComponentBase.ReceiveCommand(ScCommandID.x21_NETWORK_MULTICAST__DISABLE)
    })
    private TrackerStatus  trackerStatus  = new TrackerStatus();

    NetworkMEE(ScComponentType<?> type, int index) {
        super(null, type, index);
    }

    public List<Branch> branches() {
        return branches;
    }

    @Override
    public void resolve() {
        super.resolve();
        // Until the reply to this request is handled, branches() returns null.
        trackerInfo.query();
    }
}
