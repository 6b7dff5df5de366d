/*
 * Sends an event along a chain and blocks until matching replies arrive or a timeout passes,
 * counting attempts, successes and failures and keeping round-trip times. track calls
 * trackInternal, which holds the monitor, marks the tracker active, transmits and waits. The chain
 * delivers replies to receive, which can run during the wait because timedWait releases the
 * monitor. Subclasses choose which events count through filter and may consume the collected list
 * in handle. In single mode the first matching reply ends the wait; otherwise replies gather until
 * the timeout expires.
 */
package com.zenmerel.newton.embedded.sysctl.system;

import com.renrofen.tan.explain.ExceptionDescription;
import com.renrofen.tan.explain.Explain;
import com.zenmerel.newton.embedded.sysctl.SysCtlException;
import com.zenmerel.newton.embedded.sysctl.message.ScMessage;
import com.zenmerel.newton.embedded.sysctl.message.event.ScComponentID;
import com.zenmerel.newton.embedded.sysctl.message.event.ScEvent;
import com.zenmerel.newton.embedded.sysctl.system.chain.ScChain;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

public abstract class ScEventTracker
implements ScChain.EventListener
{

    /**
     * Component the tracked replies come from; null for trackers built without one.
     */
    protected ScComponentID id;
    protected String name;


    public int attempt;
    public int failure;
    public long periodMax = Long.MIN_VALUE;
    public long periodMin = Long.MAX_VALUE;
    public long periodSum = 0;
    public short token;


    private boolean active = false;
    private ScChain chain;
    private List<ScEvent> events = new ArrayList<>();
    private boolean single;
    private int success;
    private long timeout = 250L;


    protected ScEventTracker(String name, boolean multiple, ScChain chain)
    {
        this.name = Objects.requireNonNull(name);
        this.single = !multiple;
        this.chain = chain;
    }

    protected ScEventTracker(ScComponentID id, String name, boolean multiple, ScChain chain)
    {
        this(name, multiple, chain);
        this.id = id;
    }

    public ScChain chain()
    {
        return chain;
    }


    public short newToken()
    {
        // Keeps the chain's new token in the public token field as well as returning it.
        return token = chain.newToken();
    }

    @Override
    public synchronized void receive(ScEvent event)
    {
        if (!active)
        {
            return;
        }

        if (!filter(event))
        {
            return;
        }

        // The clone is stored, not the received instance, and the clones are what track later
        // hands out or releases.
        events.add(event.clone());

        if (!single)
        {
            return;
        }

        // The first match clears active, so later replies are ignored, and notify wakes the
        // waiting trackInternal early.
        active = false;

        notify();
    }

    public void timeout(long period, TimeUnit unit)
    {
        // Converts with truncation, so timeout(2, SECONDS) gives 2000, but any period under one
        // millisecond gives 0, which makes timedWait return without waiting.
        timeout = TimeUnit.MILLISECONDS.convert(period, unit);
    }

    @Override
    public synchronized String toString()
    {
        try (Formatter fmt = new Formatter())
        {
            fmt.format("EventTracker(chain-id = %s, ", chain.id());
            fmt.format("attempt = %5d, ", attempt);
            fmt.format("success = %5d, ", success);
            fmt.format("failure = %5d, ", failure);

            // Periods are nanoseconds shown as milliseconds; with no success min and max still
            // hold their sentinels, hence N.A. Example: periodSum 3000000 over 2 successes prints
            // avg 1.500ms.
            String min = success == 0 ? "N.A." : String.format("%7.3fms", periodMin / 1000000.0);
            String max = success == 0 ? "N.A." : String.format("%7.3fms", periodMax / 1000000.0);
            String avg = success == 0 ? "N.A." : String.format("%7.3fms", periodSum / 1000000.0 / success);

            fmt.format("min = %s, ", min);
            fmt.format("max = %s, ", max);
            fmt.format("avg = %s)", avg);

            return fmt.toString();
        }
    }

    public List<ScEvent> track(ScEvent event)
    {
        List<ScEvent> list = trackInternal(event);

        // When handle reports it consumed the replies, they are released here and null is
        // returned; otherwise the caller receives and owns the list.
        if (!handle(list))
        {
            return list;
        }

        list.forEach(ScMessage::release);

        return null;
    }

    protected abstract boolean filter(ScEvent event);

    protected boolean handle(List<ScEvent> events)
    {
        return false;
    }

    protected void transmit(ScEvent event)
    {
        chain.eventTx().push(Objects.requireNonNull(event));
    }

    private synchronized List<ScEvent> trackInternal(ScEvent event)
    {
        List<ScEvent> list;

        // An interrupted wait counts here but as neither success nor failure.
        attempt+=1;

        active = true;

        long bef;

        long aft;

        try
        {

            bef = System.nanoTime();

            transmit(event);

            TimeUnit.MILLISECONDS.timedWait(this, timeout);

            aft = System.nanoTime();

        }

        catch (InterruptedException e)
        {

            // Replies collected so far are dropped, so the next track starts empty.
            events.forEach(ScMessage::release);
            events.clear();

            ExceptionDescription ed = Explain.msg("no (matching) events!\n");
            ed.msg("\tevent-tracker '%s' interrupted", name).cause(e);
            throw ed.create(SysCtlException::new);

        }

        finally
        {

            // Cleared on every exit path so replies arriving after the wait are not collected.
            active = false;

        }

        if (events.size()==0)
        {

            failure += 1;

            ExceptionDescription ed = Explain.msg("no (matching) events - ");
            ed.msg("event-tracker '%s' did not receive any replies", name);
            throw ed.create(SysCtlException::new);

        }

        success += 1;

        // Measured from just before transmit to the wake-up, so in multiple mode it normally spans
        // the whole timeout.
        long period = (aft - bef);

        periodSum += period;

        if (periodMin > period)
        {
            periodMin =  period;
        }

        if (periodMax < period)
        {
            periodMax =  period;
        }

        list = events;

        // The filled list goes to the caller and a fresh one replaces it, so the next call starts
        // empty.
        events = new ArrayList<>();

        return list;
    }
}
