/*
 * Discovers the boards on a chain and registers them. init sends two sync events 4 ms apart, then
 * broadcasts a ping with a fresh token. PingTracker keeps replies that carry the token plus 13
 * bytes, and handle turns each reply into a (NID, proc ID) pair. The pairs are checked for
 * duplicate proc IDs, then for duplicate NIDs and for too many boards without a static NID. Only
 * after those checks does the code create an ScBoard for each pair and add it to the chain, so a
 * failed check adds no boards.
 */
package com.zenmerel.newton.embedded.sysctl.system.chain;

import com.renrofen.tan.context.impl.Context;
import com.renrofen.tan.explain.ExceptionDescription;
import com.renrofen.tan.explain.Explain;
import com.zenmerel.newton.embedded.sysctl.SysCtlException;
import com.zenmerel.newton.embedded.sysctl.message.event.ScCommandID;
import com.zenmerel.newton.embedded.sysctl.message.event.ScComponentID;
import com.zenmerel.newton.embedded.sysctl.message.event.ScEvent;
import com.zenmerel.newton.embedded.sysctl.message.event.ScEventP0;
import com.zenmerel.newton.embedded.sysctl.message.event.ScNetworkID;
import com.zenmerel.newton.embedded.sysctl.system.ScEventTracker;
import com.zenmerel.newton.embedded.sysctl.system.board.ScBoard;
import com.zenmerel.newton.embedded.sysctl.system.board.ScProcID;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Helper class, internal use only.
 */
class ScChainOpPinging extends Context.Operation<ScChain> {
    static class PingTracker extends ScEventTracker {
        private List<Pair<Integer, ScProcID>> pairs;

        private PingTracker(ScChain chain) {
            super(ScComponentID.x01_FRAMEWORK, "ping", true, chain);
        }

        private List<Pair<Integer, ScProcID>> probe() {
            ScEvent event = chain().eventCache.get(2);
            event.setup(ScNetworkID.xff_GLOBAL_H2E.id(), ScComponentID.x01_FRAMEWORK, ScCommandID.x01_FRAMEWORK__PING, ScEvent.IDX_GLOBAL);
            event.data.putShort(newToken());
            track(event);
            // Returns the list built by handle and clears the field, so the next probe starts
            // without it.
            try { return pairs; }
            finally { pairs = null; }
        }

        @Override
        protected boolean filter(ScEvent event) {
            if (event.comRaw != ScComponentID.x01_FRAMEWORK.id()) {
                return false;
            }
            if (event.cmdRaw != ScCommandID.x01_FRAMEWORK__PING.id()) {
                return false;
            }
            if (event.idx != ScEvent.IDX_GLOBAL) {
                return false;
            }
            // A reply is 15 bytes: the 2-byte token, a 1-byte NID, then the bytes that ScProcID
            // reads.
            if (event.data.remaining() != 13 + 2) {
                return false;
            }
            if (event.data.getShort(0) != token) {
                return false;
            }
            return true;
        }

        @Override
        protected boolean handle(List<ScEvent> events) {
            // A fresh list is built from all accepted replies together.
            this.pairs = new ArrayList<Pair<Integer, ScProcID>>();
            for (ScEvent event : events) {
                event.data.position(2);
                // The mask turns the signed byte into 0..255; for example, byte -1 becomes NID
                // 255.
                int nid = event.data.get() & 255;
                ScProcID pid = new ScProcID(event.data);
                this.pairs.add(Pair.of(nid, pid));
            }
            return true;
        }
    }

    private ScChain chain;

    PingTracker tracker;

    ScChainOpPinging(ScChain chain) {
        this.tracker = new PingTracker(chain);
    }

    private void pingBrd(List<Pair<Integer, ScProcID>> pairs) {
        // Non-static NIDs are replaced in reply order; with m as LIMIT_DYNAMIC_MIN, the replies
        // static, dynamic, dynamic give the two dynamic boards m and m+1.
        int nidDynamic = ScNetworkID.LIMIT_DYNAMIC_MIN;
        for (Pair<Integer, ScProcID> pair : pairs) {
            int nid = pair.getLeft();
            if (!ScNetworkID.isStatic(nid)) {
                nid = nidDynamic++;
            }
            ScProcID pid = pair.getRight();
            ScBoard board = new ScBoard(chain, nid, pid);
            chain.boards.add(board);
        }
    }

    private List<Pair<Integer, ScProcID>> pingGet() {
        chain.eventTx().push(ScEventP0.newSyncEvent(chain.eventCache));
        // An interrupt only cuts the pause short, and the interrupt flag is not set again.
        try { TimeUnit.MILLISECONDS.sleep(4); } catch (InterruptedException e) {}
        chain.eventTx().push(ScEventP0.newSyncEvent(chain.eventCache));
        try { TimeUnit.MILLISECONDS.sleep(4); } catch (InterruptedException e) {}
        return tracker.probe();
    }

    private void pingNid(List<Pair<Integer, ScProcID>> pairs) {
        ExceptionDescription ed = null;
        Set<Integer> nids = pairs
                .stream()
                .map(Pair::getLeft)
                .collect(Collectors.toSet());
        for (Integer nid : nids) {
            // The two global NIDs are exempt from the uniqueness check.
            if (nid == ScNetworkID.xfe_GLOBAL_E2H.id() || nid == ScNetworkID.xff_GLOBAL_H2E.id()) {
                continue;
            }
            long cnt = pairs
                    .stream()
                    .map(Pair::getLeft)
                    .filter(nid::equals)
                    .count();
            // Counts each distinct NID over all pairs; for example, NIDs 4, 4, 7 report "4 - 2
            // times". Every duplicate is listed before the throw.
            if (cnt != 1) {
                if (ed == null) {
                    ed = Explain.msg("found duplicate NetworkIDs from chain-ping!\n");
                }
                ed.msg("\t%s - %s times\n", nid, cnt);
            }
        }
        if (ed != null) {
            throw ed.create(SysCtlException::new);
        }
        // need counts the boards with a non-static NID and must not exceed the 191 available.
        int need = 0, have = 191;
        // For example, 192 boards without a static NID exceed the 191 limit and throw.
        for (Pair<Integer, ScProcID> pair : pairs) {
            if (!ScNetworkID.isStatic(pair.getLeft())) {
                ++need;
            }
        }
        if (need <= have) {
            return;
        }
        ed = Explain.msg("found too many boards on this chain!\n");
        ed.msg("\tneed '%s' NIDs but have only '%s' available", need, have);
        throw ed.create(SysCtlException::new);
    }

    private void pingPid(List<Pair<Integer, ScProcID>> pairs) {
        ExceptionDescription ed = null;
        Set<ScProcID> pids = pairs
                .stream()
                .map(Pair::getRight)
                .collect(Collectors.toSet());
        for (ScProcID pid : pids) {
            long cnt = pairs
                    .stream()
                    .map(Pair::getRight)
                    .filter(pid::equals)
                    .count();
            // Same counting as for NIDs, applied to proc IDs, with no exemptions.
            if (cnt != 1) {
                if (ed == null) {
                    ed = Explain.msg("found duplicate ProcIDs from chain-ping!\n");
                }
                ed.msg("\t%s - %s times\n", pid, cnt);
            }
        }
        if (ed != null) {
            throw ed.create(SysCtlException::new);
        }
    }

    @Override
    protected void init(ScChain newChain) throws Exception {
        // chain is set here rather than in the constructor, so pingBrd depends on init having run
        // first.
        this.chain = newChain;
        List<Pair<Integer, ScProcID>> pairs = pingGet();
        // Proc IDs are checked before NIDs, so a reply set with both kinds of duplicate reports
        // only the proc IDs.
        pingPid(pairs);
        pingNid(pairs);
        pingBrd(pairs);
    }

}
