/*
 * Base for components that own named input and output streams and register themselves with a
 * router. Subclasses create streams through newRx and newTx, which store them under unique names.
 * The A_Clean operation gives each stream the router and builds the name and toString text, and
 * B_Router adds the network to the router. The exit steps remove the streams and the network
 * again. Each subclass numbers its own instances from 1.
 */
package com.zenmerel.newton.embedded.sysctl.network;

import com.renrofen.tan.context.impl.Context;
import com.renrofen.tan.explain.ExceptionDescription;
import com.renrofen.tan.explain.Explain;
import com.renrofen.tan.util.TanUtil;
import com.zenmerel.newton.embedded.sysctl.SysCtlException;
import com.zenmerel.newton.embedded.sysctl.utility.context.ContextFmtLog;

import java.util.Formatter;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.osgi.service.component.ComponentConstants;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;

public class ScNetwork extends ContextFmtLog {

	@Context.Index(1)
	private static class A_Clean extends Context.Operation<ScNetwork> {

		@Override
		protected void exit(final ScNetwork network) throws Exception {
			for (final ScStream<?> stream : network.streams.values()) {
				network.router.strRem(stream);
			}
			network.streams.clear();
		}

		@Override
		protected void init(final ScNetwork network) throws Exception {
			// Streams stored earlier get the router here, because save does not set it.
			for (final ScStream<?> stream : network.streams.values()) {
				stream.router = network.router;
			}

			// Example: a class named ScFooNetwork yields the name Foo; the prefix and suffix are
			// removed only when they are present.
			network.name = network.getClass().getSimpleName();
			if (network.name.startsWith("Sc")) {
				network.name = network.name.substring(2);
			}
			if (network.name.endsWith("Network")) {
				network.name = network.name.substring(0, network.name.length() - 7);
			}

			try (Formatter fmt = new Formatter();) {
				fmt.format("%s-%d(", network.getClass().getSimpleName(), network.index);
				for (final ScStream<?> stream : network.streams.values()) {
					fmt.format("%s, ", stream);
				}
				fmt.format(")");
				// The replace drops the separator after the last stream, giving a text such as
				// ScFooNetwork-1(a, b); with no streams the text is ScFooNetwork-1().
				network.toString = fmt.toString().replace(", )", ")");
			}
		}
	}

	@Context.Index(2)
	private static class B_Router extends Context.Operation<ScNetwork> {

		@Override
		protected void exit(final ScNetwork network) throws Exception {
			network.router.netRem(network);
		}

		@Override
		protected void init(final ScNetwork network) throws Exception {
			network.router.netAdd(network);
		}
	}

	/**
	 * Per-class instance counters shared by every network; the map is guarded by its own lock.
	 */
	private static Map<Class<?>, AtomicInteger> INDICES = new HashMap<>();

	private int index;

	private String name;

	private String toString;

	@Reference(cardinality = ReferenceCardinality.MANDATORY, policy = ReferencePolicy.STATIC)
	protected ScRouter router;

	boolean active;

	Map<String, ScStream<?>> streams;

	{
		streams = new HashMap<>();
	}

	protected ScNetwork() {
		AtomicInteger count;
		// The get-or-create step must be atomic so that two instances of a new class share one
		// counter; the first instance of each class gets index 1.
		synchronized (INDICES) {
			count = INDICES.get(getClass());
			if (count == null) {
				count = new AtomicInteger(0);
				INDICES.put(getClass(), count);
			}
		}
		index = count.incrementAndGet();
	}

	/**
	 * A network is one instance of a prototype component, and disposing of it would dispose of the
	 * component for good: it is disabled and enabled again instead, so later chains get new ones.
	 */
	@Override
	public void deactivateSelf() {
		final String component = (String) serviceProperties.get(ComponentConstants.COMPONENT_NAME);
		// The disable and the enable both run on the manager's executor, not on the calling
		// thread.
		manager.executor().submit(() -> {
			componentContext.disableComponent(component);
			componentContext.enableComponent(component);
		});
	}

	public String name() {
		return name;
	}

	@Override
	public String toString() {
		return toString;
	}

	private <M> void save(final ScStream<M> stream, final String streamName, final Class<M> msgType) {

		// A duplicate name throws SysCtlException before the stream is changed; the name must also
		// pass the URI-segment check.
		if (streams.containsKey(streamName)) {
			final ExceptionDescription ed = Explain.msg("duplicate stream-name!\n");
			ed.msg("\tstream-name '%s' used by '%s'", streamName, streams.get(streamName));
			throw ed.create(SysCtlException::new);
		}
		TanUtil.checkUriSegment(streamName);

		stream.network = this;
		stream.name = Objects.requireNonNull(streamName);
		stream.type = Objects.requireNonNull(msgType);
		streams.put(streamName, stream);
	}

	protected <M> ScInputStream<M> newRx(final String name, final Class<M> type) {
		final ScInputStream<M> input = new ScInputStream<M>();
		save(input, name, type);
		return input;
	}

	protected <M> ScInputStream<M> newRx(final String name, final Class<M> type, final Consumer<M> consumer) {
		final ScInputStream<M> input = new ScInputStream<M>();
		// A null consumer is rejected here, before the stream is stored.
		input.consumer = Objects.requireNonNull(consumer);
		save(input, name, type);
		return input;
	}

	protected <M> ScInputStream<M> newRx(final String name, final Class<M> type, final Runnable runnable) {
		final ScInputStream<M> input = new ScInputStream<M>();
		// call runs this runnable in place of any queue draining, so the runnable must pull the
		// queue itself.
		input.runnable = Objects.requireNonNull(runnable);
		save(input, name, type);
		return input;
	}

	protected <M> ScOutputStream<M> newTx(final String name, final Class<M> type) {
		final ScOutputStream<M> output = new ScOutputStream<M>();
		save(output, name, type);
		return output;
	}

}
