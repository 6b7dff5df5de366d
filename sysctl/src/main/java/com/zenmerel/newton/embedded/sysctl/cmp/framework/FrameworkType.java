/*
 * Talks to a board's framework component by sending token-stamped requests over the board's chain,
 * with replies matched by three ScEventTracker subclasses. exec sends a page id and ignores what
 * the reply holds. info fetches the board details once and caches them, and type fetches and
 * caches a map from component factories to counts. Type replies are decoded using the board id
 * from info, so resolving them triggers an info query when no info is cached. Each tracker field
 * is tagged with the command id it receives.
 */
package com.zenmerel.newton.embedded.sysctl.cmp.framework;

import com.google.common.collect.ImmutableMap;
import com.zenmerel.newton.embedded.sysctl.cmp.pagemem.PageMem;
import com.zenmerel.newton.embedded.sysctl.message.event.ScCommandID;
import com.zenmerel.newton.embedded.sysctl.message.event.ScComponentID;
import com.zenmerel.newton.embedded.sysctl.message.event.ScEvent;
import com.zenmerel.newton.embedded.sysctl.system.ScEventTracker;
import com.zenmerel.newton.embedded.sysctl.system.board.ScBoard;
import com.zenmerel.newton.embedded.sysctl.system.board.ScBoardInfo;
import com.zenmerel.newton.embedded.sysctl.system.component.ScComponent;
import com.zenmerel.newton.embedded.sysctl.system.component.ScComponentBase;
import com.zenmerel.newton.embedded.sysctl.system.component.ScComponentFactory;
import com.zenmerel.newton.embedded.sysctl.system.component.ScComponentType;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@ScComponentType.ScComponentIdentity(ScComponentID.x01_FRAMEWORK)
public class FrameworkType extends ScComponentType<ScComponent> {
    private class TrackerExec extends ScEventTracker {
        private TrackerExec() {
            super("exec", false, FrameworkType.this.board().chain());
        }

        private void query(PageMem.Type page) {
            // Payload length 3: two bytes of token, then one byte of page id.
            ScEvent request = FrameworkType.this.newEvent(ScCommandID.x01_FRAMEWORK__EXEC, 3);
            request.data.putShort(newToken());
            request.data.put((byte) page.id());
            track(request);
        }

        @Override
        protected boolean filter(ScEvent event) {
            // An exec reply carries only the two-byte token; getShort(0) reads it by absolute
            // index, so the buffer position stays where it was.
            if (event.data.remaining() != 2) return false;
            if (event.data.getShort(0) != token) return false;
            return true;
        }

        @Override
        protected boolean handle(List<ScEvent> eventSequence) {
            return true;
        }
    }

    private class TrackerInfo extends ScEventTracker {
        private ScBoardInfo info;

        private TrackerInfo() {
            super("info", false, FrameworkType.this.board().chain());
            // Info queries wait up to one minute for a reply; the other trackers set no timeout
            // here.
            timeout(1, TimeUnit.MINUTES);
        }

        private void query() {
            ScEvent request = FrameworkType.this.newEvent(ScCommandID.x01_FRAMEWORK__INFO, 2);
            request.data.putShort(newToken());
            track(request);
        }

        @Override
        protected boolean filter(ScEvent event) {
            // A valid info reply is exactly 24 bytes, token included, and handle parses only the
            // first event of the matched sequence.
            if (event.data.remaining() != 24) return false;
            if (event.data.getShort(0) != token) return false;
            return true;
        }

        @Override
        protected boolean handle(List<ScEvent> eventSequence) {
            ScEvent event = eventSequence.get(0);
            info = new ScBoardInfo(event, FrameworkType.this.board().procID());
            return true;
        }
    }

    private class TrackerType extends ScEventTracker {
        private Map<ScComponentFactory<?, ?>, Integer> type;

        private TrackerType() {
            super("type", true, FrameworkType.this.board().chain());
        }

        private ScComponentFactory<?, ?> factory(int comRaw) {
            // The raw byte only has meaning together with the board id, so this calls info(),
            // which queries the board if no info is cached yet.
            ScComponentID comID = ScComponentID.lookup(FrameworkType.this.info().boardID(), comRaw);

            if (comID == null) {
                FrameworkType.this.error("could not resolve '%s/%02x' into a component-id",
                        FrameworkType.this.info().boardID(), comRaw);
                return null;
            }
            return FrameworkType.this.board().chain().componentFactories().get(comID);
        }

        private void handle(ScEvent event, ImmutableMap.Builder<ScComponentFactory<?, ?>, Integer> builder) {
            // This relative read moves the position past the token, so the loop starts at the
            // first pair.
            event.data.getShort(); // token

            while (event.data.hasRemaining()) {
                // Each pair is two unsigned bytes, a component id and its count; bytes 03 02 give
                // raw id 3 with count 2. The filter ensures an even byte count after the token, so
                // no read runs past the end.
                int comRaw = event.data.get() & 0xff;
                int comCount = event.data.get() & 0xff;

                ScComponentFactory<?, ?> factory = factory(comRaw);

                // Ids that could not be resolved were already logged in factory() and are skipped
                // here.
                if (factory != null) {
                    builder.put(factory, comCount);
                }
            }
        }

        private void query() {
            ScEvent request = FrameworkType.this.newEvent(ScCommandID.x01_FRAMEWORK__TYPE, 2);
            request.data.putShort(newToken());
            track(request);
        }

        @Override
        protected boolean filter(ScEvent event) {
            if (event.data.remaining() < 2) return false;
            // Accepts a token followed by zero or more whole pairs, so a 2-byte reply means no
            // components.
            if (((event.data.remaining() - 2) % 2) != 0) return false;
            if (event.data.getShort(0) != token) return false;
            return true;
        }

        @Override
        protected boolean handle(List<ScEvent> eventSequence) {
            ImmutableMap.Builder<ScComponentFactory<?, ?>, Integer> builder = ImmutableMap.builder();
            // Entries from every event in the sequence go into one builder;
            // ImmutableMap.Builder.build throws IllegalArgumentException if the same factory
            // appears twice.
            for (ScEvent event : eventSequence) {
                handle(event, builder);
            }
            type = builder.build();
            return true;
        }
    }

    @ScComponentBase.ReceiveCommand(ScCommandID.x01_FRAMEWORK__EXEC)
    private TrackerExec trackerExec = new TrackerExec();

    @ScComponentBase.ReceiveCommand(ScCommandID.x01_FRAMEWORK__INFO)
    private TrackerInfo trackerInfo = new TrackerInfo();

    @ScComponentBase.ReceiveCommand(ScCommandID.x01_FRAMEWORK__TYPE)
    private TrackerType trackerType = new TrackerType();

    FrameworkType(ScBoard board, int count) {
        super(null, board, count);
    }

    public void exec(PageMem.Type page) {
        trackerExec.query(page);
    }

    public ScBoardInfo info() {
        // While info is null, each call sends a fresh query; once the tracker's handle has set it,
        // the cached value comes back without contacting the board.
        if (trackerInfo.info == null) {
            trackerInfo.query();
        }
        return trackerInfo.info;
    }

    public Map<ScComponentFactory<?, ?>, Integer> type() {
        if (trackerType.type == null) {
            trackerType.query();
        }
        return trackerType.type;
    }

    @Override
    protected ScComponent newComponent(int comPos) {
        return new ScComponent(this, comPos);
    }
}
