/*
 * Brings up a chain of boards behind a block-to-event network as a sequence of Context operations
 * numbered by Context.Index. The steps are: link the event stream (1), check for another host (2),
 * broadcast a ping and build one ScBoard per reply (3), assign network IDs to boards without a
 * static one (4), publish lookup maps and open the boards (5), then order the boards (6). Incoming
 * events flow through receive, which hands ping, NID and host replies to their trackers and routes
 * events to the board registered under their NID. The board list, the two lookup maps and the
 * token counter are shared by these steps, and later steps read what earlier ones built.
 */
package com.zenmerel.newton.embedded.sysctl.system.chain;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ListMultimap;
import com.renrofen.tan.context.impl.Context;
import com.renrofen.tan.explain.ExceptionDescription;
import com.renrofen.tan.explain.Explain;
import com.zenmerel.newton.embedded.sysctl.ScManager;
import com.zenmerel.newton.embedded.sysctl.SysCtlException;
import com.zenmerel.newton.embedded.sysctl.message.event.ScCommandID;
import com.zenmerel.newton.embedded.sysctl.message.event.ScComponentID;
import com.zenmerel.newton.embedded.sysctl.message.event.ScEvent;
import com.zenmerel.newton.embedded.sysctl.message.event.ScEventCache;
import com.zenmerel.newton.embedded.sysctl.message.event.ScEventP0;
import com.zenmerel.newton.embedded.sysctl.message.event.ScNetworkID;
import com.zenmerel.newton.embedded.sysctl.network.ScBridge;
import com.zenmerel.newton.embedded.sysctl.network.ScInputStream;
import com.zenmerel.newton.embedded.sysctl.network.ScOutputStream;
import com.zenmerel.newton.embedded.sysctl.network.b2e.ScBlockToEventNetwork;
import com.zenmerel.newton.embedded.sysctl.system.ScEventTracker;
import com.zenmerel.newton.embedded.sysctl.system.board.ScBoard;
import com.zenmerel.newton.embedded.sysctl.system.board.ScBoardID;
import com.zenmerel.newton.embedded.sysctl.system.board.ScProcID;
import com.zenmerel.newton.embedded.sysctl.system.component.ScComponentFactories;
import com.zenmerel.newton.embedded.sysctl.utility.context.ContextFmtLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Formatter;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferenceScope;

/*
 * Representation of a device-connection chain: the event network and the boards connected to it.
 */

abstract public class ScChain extends ContextFmtLog {

    /**
     * First step: attaches receive to the network's event output, then lets the subclass link its
     * physical streams; exit closes only the event bridge.
     */
    @Context.Index(1)
    private static class A_Streams extends Context.Operation<ScChain> {

        @Override
        protected void exit(ScChain c) throws Exception {
            c.eventListening.close();
        }

        @Override
        protected void init(ScChain c) throws Exception {

            // A null bridge is treated as a closed network and aborts initialization with a
            // SysCtlException.
            c.eventListening = c.eventRx().link( c::receive );
            
            if (c.eventListening == null) {
                ExceptionDescription ed = Explain.msg("cannot initialize chain!\n");
                    ed.msg("\tevent network already closed");
                    
                    throw ed.create(SysCtlException::new);
            }

            // The listener is attached before the subclass joins its streams, so events that
            // arrive as soon as the streams are linked already reach receive.
            c.linkStreams();

        }
        
    }

    /**
     * Runs after the listener is linked, because the ping replies are only collected through
     * receive and the ping tracker.
     */
    @Context.Index(3)
    private static class B_Ping extends Context.Operation<ScChain> {
                
        @Override
        protected void init(ScChain c) throws Exception {
            
            // initiate broadcast ping
            c.eventTx().push( ScEventP0.newSyncEvent(c.eventCache) );
            TimeUnit.MILLISECONDS.sleep(4);
            
            c.eventTx().push( ScEventP0.newSyncEvent(c.eventCache) );
            TimeUnit.MILLISECONDS.sleep(4);

            // probe sends the broadcast ping and returns the replies accepted by Y_Ping.filter;
            // each reply must be released to the event cache afterwards.
            List<ScEvent> events = c.trackerPing.probe();
            
            // validate & construct boards; the replies go back to the event cache either way
            try {
                // The duplicate-PID and duplicate-NID checks run before pingBrd, so a rejected
                // reply set throws before the board list is cleared and rebuilt.
                c.pingPid(events);
                c.pingNid(events);
                c.pingBrd(events);
            } finally {
                // Runs even when a check throws, so every reply buffer goes back to the cache.
                events.forEach(ScEvent::release);
            }
            
        }
    
    }

    /**
     * Runs once the ping step has built the boards: init sends an NID assignment to each board
     * whose NID is not static, and exit resets those same boards to the global host-to-event NID.
     */
    @Context.Index(4)
    private static class C_NID extends Context.Operation<ScChain> {
        
        @Override
        protected void exit(ScChain c) throws Exception {
            
            // send NID-Rqst for each NonStatic
            c.trackerNid.timeout(0, TimeUnit.MILLISECONDS); // do no wait for acknowledge
        
            // Static boards are skipped here as in init, so only the NIDs that init handed out are
            // reset.
            for (ScBoard board : c.boards) {
            
                if ( ScNetworkID.isStatic(board.networkID()) ) {
                    continue;
                }
            
                // ignore failures
                try {
                    // Failures are swallowed per board, so one unanswered reset does not stop the
                    // remaining boards from being reset.
                    c.trackerNid.assign(ScNetworkID.xff_GLOBAL_H2E.id(), board.procID());
                } catch (SysCtlException ignore) {
                }
            }
            
        }

        @Override
        protected void init(ScChain c) throws Exception {
            // assign NID-Addresses to non-static boards
            for (ScBoard board : c.boards) {
            
                if ( ScNetworkID.isStatic(board.networkID()) ) {
                    continue;
                }
                
                // board.networkID() is the dynamic NID given out by pingBrd; a SysCtlException
                // from an unacknowledged assignment propagates and fails this step.
                c.trackerNid.assign(board.networkID(), board.procID());
            }
        }
        
    }

    /**
     * Publishes lookup maps for the boards built by the ping step, then opens the boards.
     */
    @Context.Index(5)
    private static class D_Boards extends Context.Operation<ScChain> {
        
        @Override
        protected void exit(ScChain c) throws Exception {

            // Maps are emptied before any board closes, so receive stops routing to boards first;
            // closeAll then gets an iterator positioned past the last board.
            synchronized (this) {
                // clear maps
                c.nidBoards =  ImmutableMap.of();
                c.pidBoards = ImmutableMap.of();
            }

            // close boards
            Context.closeAll( c.boards.listIterator( c.boards.size() ) );
        }
    
        @Override
        protected void init(ScChain c) throws Exception {

            // TreeMaps keep keys sorted and ImmutableMap.copyOf keeps that order; a repeated NID
            // or PID would leave the last board put under that key.
            Map<Integer, ScBoard> nidBoards = new TreeMap<>();
            Map<ScProcID, ScBoard> pidBoards = new TreeMap<>();

            
            // fill maps
            for (ScBoard board : c.boards) {
            
                nidBoards.put(board.networkID(), board);
                pidBoards.put(board.procID(), board);
            
            }

            synchronized (this) {
                
                // nidBoards is volatile and replaced by a finished immutable map in one write, so
                // receive sees either the old map or the complete new one.
                c.nidBoards = ImmutableMap.copyOf(nidBoards);
                c.pidBoards = ImmutableMap.copyOf(pidBoards);
            
            }

            // open boards
            Context.openAll( c.boards.listIterator() , null);
    
        }
        
    }

    public interface EventListener {

        void receive(ScEvent e);

    }

    /**
     * Tracker for the broadcast ping: probe sends one ping carrying a fresh token and returns the
     * collected replies, and filter keeps only framework ping replies of 15 bytes that echo that
     * token.
     */
    private class Y_Ping extends ScEventTracker {

        private Y_Ping() {
            super("chain/ping", true, ScChain.this);
        }
        
        private List<ScEvent> probe() {

            ScEvent event = eventCache.get(2);
            
            // Addressed to the global host-to-event NID at the global index, which makes it the
            // broadcast ping.
            event.setup(ScNetworkID.xff_GLOBAL_H2E.id(), ScComponentID.x01_FRAMEWORK, ScCommandID.x01_FRAMEWORK__PING, ScEvent.IDX_GLOBAL);

            // construct response marker
            event.data.putShort(newToken());

            // track returns the replies accepted by filter; the caller owns them and must release
            // them.
            return track(event);
        }
        
        
        @Override
        protected boolean filter(ScEvent event) {
            
            if( event.comRaw != ScComponentID.x01_FRAMEWORK.id()){
                return false;
            }
            
            if( event.cmdRaw != ScCommandID.x01_FRAMEWORK__PING.id()){
                return false;
            }
            
            if( event.idx != ScEvent.IDX_GLOBAL ){
                return false;
            }
            
            // broadcast-ping response has 15 bytes: token, nid, pid
            if(event.data.remaining() != 15 ){
                return false;
            }
            
            // Reply layout: bytes 0-1 token, byte 2 NID, bytes 3-14 the PID; getShort(0) reads at
            // an absolute offset and leaves the buffer position untouched.
            if(event.data.getShort(0) != token){
                return false;
            }
            
            return true;
        }
        
    }

    /**
     * Tracker for a single NID assignment: assign stores the wanted NID and PID, and filter
     * accepts only the acknowledgement that echoes the same token, NID and PID.
     */
    private class Z_NID extends ScEventTracker {

        private int nid;
        private ScProcID pid;

        private Z_NID() {
            super("chain/nid", false, ScChain.this);
        }
        
        private void assign (int nid, ScProcID pid) {

            // filter compares replies against these fields, so they are set before the request
            // goes out.
            this.nid = nid;
            this.pid = pid;

            ScEvent event = eventCache.get(15);
            
            event.setup(ScNetworkID.xff_GLOBAL_H2E.id(), ScComponentID.x01_FRAMEWORK, ScCommandID.x01_FRAMEWORK__NID, ScEvent.IDX_GLOBAL);

            // construct response-marker
            event.data.putShort(newToken());

            // assign
            event.data.put((byte) nid);
            // The request carries the same layout the reply must have: 2-byte token, 1-byte NID,
            // PID. The NID is narrowed to one byte and filter reads it back with &0xff, so NID 255
            // goes out as byte -1 and still matches.
            event.data.put(pid.bin());

            // Only the first accepted reply is used, and it is released at once.
            event = track(event).get(0);

            event.release();
            
            ScChain.this.info("assigned NID '%s' to board with '%s'", nid, pid);
        }

        @Override
        protected boolean filter(ScEvent event) {
            
            if( event.comRaw != ScComponentID.x01_FRAMEWORK.id()){
                return false;
            }
            
            if( event.cmdRaw != ScCommandID.x01_FRAMEWORK__NID.id()){
                return false;
            }
            
            if( event.idx != ScEvent.IDX_GLOBAL ){
                return false;
            }
            
            // response has 15 bytes: token, nid, pid
            if(event.data.remaining() != 15 ){
                return false;
            }
            
            if(event.data.getShort(0) != token){
                return false;
            }

            // The unsigned read undoes the byte cast made in assign.
            if( (event.data.get(2)&0xff) != nid ) {
                return false;
            }

            // match reads from the current position, hence the seek to the PID at offset 3; the
            // event's position stays moved afterwards.
            event.data.position(3);
            if( !pid.match(event.data) ) {
                return false;
            }
            
            return true;
        }
        
    }

    //****************************************** member ********************************************/

		    List<ScBoard> boards = new ArrayList<>();		    
    /**
     * Bridge returned when receive is linked to the event output; closing it in A_Streams.exit
     * detaches the chain from the network.
     */
    private ScBridge<ScEvent> eventListening;
    
    	    /**
    	     * Random per instance; id() and toString report the current value.
    	     */
    	    String id = UUID.randomUUID().toString();
    
    // fast access using network-id (NID)
    private volatile Map<Integer, ScBoard> nidBoards = ImmutableMap.of();
    
    // immutable access using id (PID)
    private Map<ScProcID, ScBoard> pidBoards;
    
    /** outgoing token for response matching
     * */
    private AtomicInteger token = new AtomicInteger( (int) System.nanoTime() );
    
    /**
     * Both trackers are inner instances bound to this chain, and receive feeds them the replies.
     */
    private Z_NID trackerNid = new Z_NID();
    private Y_Ping trackerPing = new Y_Ping();

    /** Index 2: refuses the chain when another host answers, before this one pings. */
    @Context.Index(2)
    private ScChainOpDupHost opDupHost = new ScChainOpDupHost(this);

    /** Index 6: after the boards, orders them and sets the chain id. */
    @Context.Index(6)
    private ScChainOpOrdering opOrdering = new ScChainOpOrdering(this);

    //******************************************  exposed **********************************************/
    @Reference(cardinality= ReferenceCardinality.MANDATORY)
    protected ScComponentFactories componentFactories;
    
    public ScComponentFactories componentFactories() {
        return componentFactories;
    }

    @Reference(cardinality= ReferenceCardinality.MANDATORY)
    protected ScEventCache eventCache;
    
    public ScEventCache eventCache() {
        return eventCache;
    }

    @Reference(cardinality= ReferenceCardinality.MANDATORY, scope = ReferenceScope.PROTOTYPE_REQUIRED)
    protected ScBlockToEventNetwork nB2E;

    /**
     * Names cross over: what the network emits on its event output is what the chain receives, and
     * the network's event input is where the chain sends.
     */
    public ScOutputStream<ScEvent> eventRx() {
        return nB2E.eventTx;
    }
    
    public ScInputStream<ScEvent> eventTx() {
        return nB2E.eventRx;
    }
    
    public String id() { return id; }

    public ScManager manager() {
        return manager;
    }

    public ScChainOpOrdering ordering() {
        return opOrdering;
    }

    /** generates connection-unique Token */
    public short newToken() {
        // The counter is seeded from System.nanoTime and masked to 16 bits, so tokens cycle
        // through 65536 values; a counter of 0x0001FFFF yields 0xFFFF (the short -1), and the next
        // call yields 0.
        return (short) (token.incrementAndGet() & 0xffff);
    }
    
    public Map<Integer, ScBoard> nidBoards() {
        return nidBoards;
    }

    /**
     * Holds null until D_Boards.init first runs, and an empty map after its exit.
     */
    public Map<ScProcID, ScBoard> pidBoards() {
        return pidBoards;
    }

    /**
     * @return brd-info format
     */
    @Override
    public String toString() {
        
        // Each board's multi-line text gets one extra tab per line, and its NID is printed as two
        // hex digits, so NID 10 gives board-0a.
        try (Formatter fmt = new Formatter()) {
            
            // chain info
            
                    fmt.format("ScChain(\n");
                    fmt.format("\ttype     = %s,\n", getClass().getSimpleName() );
                    fmt.format("\tuid      = %s,\n", id() );
                    

            // board info
            for (ScBoard board : boards) {
            
                int nid = board.networkID();

                String txt = board.toString();                
                    txt = txt.replace("\n", "\n\t");
                
                fmt.format("\tboard-%02x = %s,\n", nid, txt);
            
            }
                    fmt.format(")");
            
            return fmt.toString();
        }

    }

    /**
     * Builds one board per reply, in reply order. Replies carrying a static NID and then two
     * non-static ones give boards with that static NID, LIMIT_DYNAMIC_MIN and LIMIT_DYNAMIC_MIN+1.
     */
    private void pingBrd(List<ScEvent> events) {
    
        // Dynamic NIDs are handed out from 1 upward in response order. Static NIDs from the
        // response are kept. Boards of an earlier open are dropped.
        int nidDynamic  = ScNetworkID.LIMIT_DYNAMIC_MIN;
        boards.clear();
        
    
        
        for (ScEvent event : events) {
        
            int nid = (event.data.get(2)&0xff);

            // ensures that dynamic nid's are assigned to unassigned boards
            if( !ScNetworkID.isStatic(nid) ){
                nid = nidDynamic++;
            }
            
            // Reset to offset 3 so the PID parse does not depend on where earlier passes left the
            // buffer position.
            event.data.position(3);
            ScProcID pid = new ScProcID(event.data);
                
            ScBoard board = new ScBoard( this, nid, pid );
            
            boards.add(board);
            
        }
    
    
    }
    
    /**
     * Rejects the reply set when two replies share a static NID. Repeated dynamic NIDs only log a
     * warning, and repeats of the global event-to-host NID are skipped without one. It then caps
     * the number of non-static replies at 191.
     */
    private void pingNid(List<ScEvent> events) {

        ListMultimap<Integer, ScEvent> grp = ArrayListMultimap.create();
            
        // group by NId
        for (ScEvent event : events) {

            int nid = event.data.get(2)&0xff;
                
            grp.put(nid, event);
        }
            
        // check if result is bijective
        ExceptionDescription ed = null;
            
        for (Map.Entry<Integer, Collection<ScEvent>> e : grp.asMap().entrySet()) {
                
            Integer nid = e.getKey();
            Collection<ScEvent> list = e.getValue();
                
            if( list.size() == 1 ) {
                continue;
            }

            if( nid == ScNetworkID.xfe_GLOBAL_E2H.id() ){
                continue;
            }
            
            warn("duplicate NID on ping - got '%02x' %d times\n", nid, list.size());
            
            if (!ScNetworkID.isStatic(nid)) {
                    // don't prohibit ambiguous dynamic
                continue;
            }

            if (ed == null) {
                ed = Explain.msg("found duplicate static NIDs from chain-ping!\n");
            }
            
            ed.msg("\t%s from %s\n", nid, list);
        }

                
        if (ed != null) {
            throw ed.create(SysCtlException::new);
        }
            
        // count none-static nodes to validate if dynamic assignment and distribution would work
        int need = 0;

        // keys() keeps duplicates, so every non-static reply counts; three replies sharing one
        // dynamic NID add 3 to need.
        for (Integer nid : grp.keys()) {

            if(ScNetworkID.isStatic(nid)){
                continue;
            }

            need++;
        }

        int have = 191;

        // 192 non-static replies exceed the 191 available and fail the step before any board is
        // built.
        if (need > have) {

            ed = Explain.msg("found too many boards on this chain!\n");
            ed.msg("\tneed '%s' NIDs but have only '%s' available", need, have);
            
            throw ed.create(SysCtlException::new);
        }

    }
    
    /**
     * Groups replies by the PID at offset 3 and fails with every repeated PID listed, since
     * pidBoards and the NID assignment address boards by PID.
     */
    private void pingPid(List<ScEvent> events) {
            
        ListMultimap<ScProcID, ScEvent> grp = ArrayListMultimap.create();
            
        for (ScEvent event : events) {

            event.data.position(3);
            ScProcID pid = new ScProcID(event.data);
                
            grp.put(pid, event);
        }

                
        ExceptionDescription ed = null;

        for (Map.Entry<ScProcID, Collection<ScEvent>> e : grp.asMap().entrySet()) {
                
            ScProcID pid = e.getKey();
            Collection<ScEvent> list = e.getValue();

            if( list.size() == 1 ) {
                continue;
            }
                
            if (ed == null) {
                ed = Explain.msg("found duplicate BoarNIDs from chain-ping!\n");
                }
                
            ed.msg("\t%s from %s\n", pid, list);
                
        }
            
        if (ed != null) {
            throw ed.create(SysCtlException::new);
        }
    
    }

    /**
     * Called for each event from the network. A ping or NID reply goes to its tracker and is still
     * offered to a board below. A host probe is passed to the duplicate-host tracker, and it is
     * answered when setup with ScBoardID.NONE_NONE returns true.
     */
    private void receive(ScEvent event) {

        if (event.cmdRaw == ScCommandID.x01_FRAMEWORK__PING.id()) {
            trackerPing.receive(event);
        }
        
        if (event.cmdRaw == ScCommandID.x01_FRAMEWORK__NID.id()) {
            trackerNid.receive(event);
        }
        
        // Probes of other hosts come with the broadcast NID, which B2E leaves unresolved.
        if (event.cmdRaw == ScCommandID.x01_FRAMEWORK__HOST.id()) {
            opDupHost.tracker.receive(event);
            if (event.setup(ScBoardID.NONE_NONE)) {
                opDupHost.tracker.reply(event);
            }
        }
        
        // route to board
        ScBoard board = nidBoards.get(event.nid);
        
        // Events whose NID has no board are dropped here, including all events before
        // D_Boards.init and after its exit.
        if( board != null ) {
            board.receive(event);
        }
        
    }

    /**
     * No-op here; subclasses override it to join their physical-side streams to nB2E, and
     * A_Streams.init calls it after the listener is attached.
     */
    void linkStreams(){}
    
}
