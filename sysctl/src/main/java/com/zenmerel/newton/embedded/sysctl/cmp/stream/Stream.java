/*
 * Represents a stream component on a board. On resolve it builds an x04_STREAM__INFO event
 * carrying a fresh token and hands it to a tracker. The tracker accepts only replies longer than
 * 11 bytes that echo that token, and parses the first accepted reply into the StreamInfo returned
 * by info(). The nested enums decode the wire ids for direction, status flags and mode. A stream
 * binds to one Network only, and subPrint prints the parsed info.
 */
package com.zenmerel.newton.embedded.sysctl.cmp.stream;

import com.renrofen.tan.explain.ExceptionDescription;
import com.renrofen.tan.explain.Explain;
import com.zenmerel.newton.embedded.sysctl.SysCtlException;
import com.zenmerel.newton.embedded.sysctl.cmp.network.Network;
import com.zenmerel.newton.embedded.sysctl.message.event.ScCommandID;
import com.zenmerel.newton.embedded.sysctl.message.event.ScComponentID;
import com.zenmerel.newton.embedded.sysctl.message.event.ScEvent;
import com.zenmerel.newton.embedded.sysctl.system.ScEventTracker;
import com.zenmerel.newton.embedded.sysctl.system.component.ScComponent;
import com.zenmerel.newton.embedded.sysctl.system.component.ScComponentBase;
import com.zenmerel.newton.embedded.sysctl.system.component.ScComponentType;
import com.zenmerel.newton.embedded.sysctl.utility.enums.Enums;
import com.zenmerel.newton.embedded.sysctl.utility.treeprint.TreePrinter;

import java.util.List;
import java.util.Map;

public class Stream extends ScComponent
{
    public enum Direction
    {
        EXT_TO_EXT (0x2),
        EXT_TO_INT (0x1),
        INT_TO_EXT   (0x3),
        INT_TO_INT (0x4),
        ;

        public final int id;
        /**
         * Built once when the enum initialises, keyed by each constant's id, and used by lookup.
         */
        private static final Map<Integer, Direction> CACHE = Enums.collate(Direction.class, x -> x.id, null);

        public static Direction lookup(int id) { return Enums.lookup(CACHE, id); }

        Direction(int id)
        {
            this.id = id;
        }
    }

    /**
     * Status ids are bit flags tested against a 16-bit field; for example, 0x2021 yields
     * COMPONENT, NET and STREAM.
     */
    public enum Status
    {
        APP          (0x8000),
        COMPONENT    (0x2000),
        FW           (0x4000),
        NET          (0x20),
        NET_BASE     (0x10),
        NET_ERR      (0x40),
        STREAM       (0x01),
        ;

        public final int id;

        Status(int id)
        {
            this.id  = id;
        }
    }

    public enum Mode
    {
        KEEP   (0),
        PASS   (1),
        REAP   (2);

        public final int id;
        private static final Map<Integer, Mode> CACHE = Enums.collate(Mode.class, x -> x.id, null);

        public static Mode lookup(int id)
        {
            return Enums.lookup(CACHE, id);
        }

        Mode(int id)
        {
            this.id = id;
        }
    }

    private StreamInfo info;
    private Network    network;

    private class TrackerInfo extends ScEventTracker
    {
        private TrackerInfo()
        {
            super(ScComponentID.x04_STREAM, "info", false, Stream.this.board().chain());
        }

        private void query()
        {
            // The payload is just the 2-byte token from newToken(), which a reply must carry back
            // at offset 0.
            ScEvent event = Stream.this.newEvent(ScCommandID.x04_STREAM__INFO, 2);
            event.data.putShort(newToken());
            track(event);
        }

        @Override
        protected boolean filter(ScEvent event)
        {
            // A usable reply holds the 2-byte token plus 9 bytes of fixed fields that StreamInfo
            // reads, and at least one byte of name, so 11 bytes or fewer is dropped.
            if ( event.data.remaining() <= 11 )
                return false;
            // The absolute read at index 0 leaves the buffer position unchanged, so StreamInfo
            // still starts its reads at the token.
            if ( event.data.getShort(0) != token )
                return false;
            return true;
        }

        @Override
        protected boolean handle(List<ScEvent> list)
        {
            // Only the first event in the list is parsed.
            Stream.this.info = new StreamInfo(list.get(0), Stream.this);
            return true;
        }
    }

    @ScComponentBase.ReceiveCommand(ScCommandID.x04_STREAM__INFO)
    private TrackerInfo trackerInfo = new TrackerInfo();

    Stream(ScComponentType<?> type, int idx)
    {
        super(null, type, idx);
    }

    public StreamInfo info() { return info; }

    public synchronized Network network() { return network; }

    /**
     * Only the first non-null binding takes effect. A later call while a network is bound throws
     * SysCtlException naming this stream and the bound network. Passing null leaves the stream
     * unbound.
     */
    public synchronized void network(Network network)
    {
        if ( null == this.network )
            this.network = network;
        else
        {
            ExceptionDescription ed = Explain.msg("duplicate network binding");
            ed.msg("stream '%s' already bound to network '%s'", this, this.network);
            throw ed.create(SysCtlException::new);
        }
    }

    @Override
    public void resolve()
    {
        // This only starts the query; info stays null until a matching reply has been handled.
        trackerInfo.query();
    }

    @Override
    protected void subPrint(TreePrinter tp)
    {
        // Requires info to be set, that is, a reply to resolve's query must already have been
        // handled.
        tp.println("name = %s, ", info.name);
        tp.println("direction = %s, ", info.direction);
        tp.println("mode = %s, ", info.mode);
        tp.println("message-mask = %s, ", info.messageMask);
        tp.println("statuses = %s, ", info.statuses);
        // A stream with no pass stream prints -1.
        tp.println("pass-stream-idx = %s, ", (info.passStream == null ? -1 : info.passStream.index()));
    }
}
