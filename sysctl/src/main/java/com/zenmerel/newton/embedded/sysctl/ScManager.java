/*
 * Runs as an immediately activated singleton OSGi component that opens a Context on activation and
 * closes it on deactivation. It holds the shared scheduled executor, the logger and a random UUID
 * made per instance, and it needs six cache services before it can activate. Two nested
 * Context.Operation subclasses, indexed 1 and 2, supply the steps: one logs every cache reference
 * on exit, and the other creates the executor on init and shuts it down on exit.
 */
package com.zenmerel.newton.embedded.sysctl;

import com.renrofen.tan.context.impl.Context;
import com.renrofen.tan.error.AlreadyClosedException;
import com.zenmerel.newton.embedded.sysctl.message.ScDirectCacheBuffers;
import com.zenmerel.newton.embedded.sysctl.message.ScHeapCacheBuffers;
import com.zenmerel.newton.embedded.sysctl.message.block.ScBlockCache;
import com.zenmerel.newton.embedded.sysctl.message.event.ScEventCache;
import com.zenmerel.newton.embedded.sysctl.message.midi.ScMidiCache;
import com.zenmerel.newton.embedded.sysctl.message.sysex.ScSysexCache;

import java.util.UUID;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ServiceScope;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service = ScManager.class, scope = ServiceScope.SINGLETON, immediate = true)
public class ScManager extends Context {
    @Context.Index(1)
    private static class A_Cache extends Context.Operation<ScManager> {
        @Override
        protected void exit(ScManager c) throws Exception {
            c.info("sysex - %s", c.cacheSysex);
            c.info("midi - %s", c.cacheMidi);
            c.info("event - %s", c.cacheEvent);
            c.info("block - %s", c.cacheBlock);

            c.info("heap-buf - %s", c.cacheHeapBuffers);
            c.info("direct-buf - %s", c.cacheDirectBuffers);
        }
    }

    @Context.Index(2)
    private static class B_Executor extends Context.Operation<ScManager> {
        @Override
        protected void exit(ScManager c) throws Exception {
            // shutdown lets running tasks finish, but the policies set in init drop delayed and
            // periodic tasks still waiting in the queue instead of running them.
            c.executor.shutdown();
        }

        @Override
        protected void init(ScManager c) throws Exception {
            c.executor = new ScheduledThreadPoolExecutor(1);
            // After shutdown, delayed tasks still queued are cancelled rather than executed;
            // periodic tasks get the same rule below.
            c.executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
            c.executor.setMaximumPoolSize(4);
            c.executor.setKeepAliveTime(1, TimeUnit.MINUTES);
            c.executor.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
            // Threads are non-daemon, so started pool threads keep the JVM alive until exit shuts
            // the executor down; names take the next number from the static COUNT, which is shared
            // by all instances, giving sysctl.executor-1, sysctl.executor-2 and so on.
            c.executor.setThreadFactory(runnable -> {
                Thread thread = new Thread(runnable);
                thread.setName(new StringBuilder("sysctl.executor-").append(COUNT.incrementAndGet()).toString());
                thread.setDaemon(false);
                return thread;
            });
        }
    }

    private static final AtomicInteger COUNT = new AtomicInteger(0);

    public ScheduledThreadPoolExecutor executor() {
        return executor;
    }

    public Logger logger() {
        return logger;
    }

    /**
     * This host's identity, made once; ScChainOpDupHost sends it to other hosts that probe the
     * chain.
     */
    public UUID id() {
        return id;
    }

    @Activate
    protected void activate() {
        // The OSGi runtime calls this only once all the mandatory references below are bound.
        open(null);
    }

    @Deactivate
    protected void deactivate() {
        // close throws AlreadyClosedException when the context is already closed; it is swallowed
        // so deactivation does not fail for that reason.
        try {
            close();
        } catch (AlreadyClosedException e) {
            // ignore
        }
    }

    /**
     * MANDATORY keeps the component unsatisfied, and so not activated, until each of these six
     * cache services is available.
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY)
    private ScBlockCache cacheBlock;

    @Reference(cardinality = ReferenceCardinality.MANDATORY)
    private ScDirectCacheBuffers cacheDirectBuffers;

    @Reference(cardinality = ReferenceCardinality.MANDATORY)
    private ScEventCache cacheEvent;

    @Reference(cardinality = ReferenceCardinality.MANDATORY)
    private ScHeapCacheBuffers cacheHeapBuffers;

    @Reference(cardinality = ReferenceCardinality.MANDATORY)
    private ScMidiCache cacheMidi;

    @Reference(cardinality = ReferenceCardinality.MANDATORY)
    private ScSysexCache cacheSysex;

    private ScheduledThreadPoolExecutor executor;

    private final UUID id = UUID.randomUUID();

    protected Logger logger = LoggerFactory.getLogger(this.getClass());
}
