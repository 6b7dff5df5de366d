/*
 * Checks whether another host already governs the chain, and lets this host answer the same check
 * from others. init has the tracker broadcast a host event carrying a fresh short token. filter
 * keeps only replies holding that token plus 16 bytes and collects the UUID from each one. If
 * probe returns normally, init throws a duplicate-host exception listing those UUIDs; a
 * SysCtlException from probe ends the check quietly. reply answers a bare request by echoing its
 * token followed by this manager's UUID.
 */
package com.zenmerel.newton.embedded.sysctl.system.chain;

import com.renrofen.tan.context.impl.Context;
import com.renrofen.tan.explain.ExceptionDescription;
import com.renrofen.tan.explain.Explain;
import com.zenmerel.newton.embedded.sysctl.SysCtlException;
import com.zenmerel.newton.embedded.sysctl.message.event.ScCommandID;
import com.zenmerel.newton.embedded.sysctl.message.event.ScComponentID;
import com.zenmerel.newton.embedded.sysctl.message.event.ScEvent;
import com.zenmerel.newton.embedded.sysctl.message.event.ScNetworkID;
import com.zenmerel.newton.embedded.sysctl.system.ScEventTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Helper class, internal use only.
 */
class ScChainOpDupHost extends Context.Operation<ScChain> {
    class Tracker extends ScEventTracker {
        private List<UUID> uuids;

        private Tracker(ScChain chain) {
            super(ScComponentID.x01_FRAMEWORK, "host", true, chain);
            uuids = new ArrayList<UUID>();
        }

        private List<UUID> probe() {
            // The requested size equals the payload written: 2 bytes here for the token alone, and
            // 18 in reply for the token plus two longs.
            ScEvent event = chain().eventCache.get(2);
            event.setup(EVT_NID, EVT_COM, EVT_CMD, EVT_IDX);
            event.data.putShort(newToken());
            track(event);
            // Hands back the collected list and drops the tracker's own reference to it.
            try { return uuids; }
            finally { uuids = null; }
        }

        @Override
        protected boolean filter(ScEvent event) {
            if (event.comRaw != EVT_COM.id()) {
                return false;
            }
            if (event.cmdRaw != EVT_CMD.id()) {
                return false;
            }
            if (event.idx != EVT_IDX) {
                return false;
            }
            // A reply is EVT_LEN + EVT_EXT = 18 bytes, so a 2-byte request from another host is
            // not counted as a reply.
            if (event.data.remaining() != EVT_EXT + EVT_LEN) {
                return false;
            }
            // The absolute read leaves the buffer position alone, so the position call below still
            // has to skip past the token.
            if (event.data.getShort(0) != token) {
                return false;
            }
            // host UUID follows the short token
            event.data.position(EVT_LEN);
            // Low half first, in the same order that reply writes the two longs.
            final long lo = event.data.getLong();
            final long hi = event.data.getLong();
            uuids.add(new UUID(hi, lo));
            return true;
        }

        boolean reply(ScEvent event) {
            if (event.nid != EVT_NID) {
                return false;
            }
            if (event.com != EVT_COM) {
                return false;
            }
            if (event.cmd != EVT_CMD) {
                return false;
            }
            if (event.idx != EVT_IDX) {
                return false;
            }
            // Only a bare 2-byte request is answered, and its token is copied into the reply so
            // that the requester's filter matches it.
            if (event.data.remaining() != EVT_LEN) {
                return false;
            }
            ScEvent reply = chain().eventCache.get(18);
            reply.setup(EVT_NID, EVT_COM, EVT_CMD, EVT_IDX);
            reply.data.putShort(event.data.getShort());
            reply.data.putLong(chain().manager().id().getLeastSignificantBits());
            reply.data.putLong(chain().manager().id().getMostSignificantBits());
            transmit(reply);
            return true;
        }
    }

    private static final ScCommandID EVT_CMD = ScCommandID.x01_FRAMEWORK__HOST;
    private static final ScComponentID EVT_COM = ScComponentID.x01_FRAMEWORK;
    /**
     * Byte count of the UUID appended after the token in a reply.
     */
    private static final int EVT_EXT = 16;
    private static final int EVT_IDX = ScEvent.IDX_GLOBAL;
    private static final int EVT_LEN = 2; // [0..1] short token
    private static final int EVT_NID = ScNetworkID.xff_GLOBAL_H2E.id();
    Tracker tracker;

    ScChainOpDupHost(ScChain chain) {
        tracker = new Tracker(chain);
    }

    @Override
    protected void init(ScChain chain) throws Exception {
        List<UUID> mids;
        // A SysCtlException from probe means the chain is taken as having no other host; any other
        // exception propagates out of init.
        try { mids = tracker.probe(); }
        catch (SysCtlException e) { return; }

        ExceptionDescription ed;
        ed = Explain.msg("duplicate host detected!\n");
        ed.msg("\tone (or more) hosts are already governing this chain - %s", mids);
        throw ed.create(SysCtlException::new);
    }
}
