/*
 * Dispatches incoming events for one board resource to handlers looked up by command ID in a map
 * built by Annotations.getCmdID from the concrete class. A handler is either a Method, invoked
 * with the event, or a Field holding a chain EventListener. It also sends outgoing events to the
 * chain's transmit queue. Two Context operations manage lifecycle: B_Listeners creates the
 * listener registry on init and closes it on exit, and A_Trackers logs statistics on exit for
 * field handlers holding a used ScEventTracker. The board and chain are fixed at construction.
 */
package com.zenmerel.newton.embedded.sysctl.system.component;

import com.renrofen.tan.context.impl.Context;
import com.zenmerel.newton.embedded.sysctl.message.event.ScCommandID;
import com.zenmerel.newton.embedded.sysctl.message.event.ScComponentID;
import com.zenmerel.newton.embedded.sysctl.message.event.ScEvent;
import com.zenmerel.newton.embedded.sysctl.system.ScEventTracker;
import com.zenmerel.newton.embedded.sysctl.system.board.ScBoard;
import com.zenmerel.newton.embedded.sysctl.system.chain.ScChain;
import com.zenmerel.newton.embedded.sysctl.system.chain.ScChain.EventListener;
import com.zenmerel.newton.embedded.sysctl.utility.annotation.Annotations;
import com.zenmerel.newton.embedded.sysctl.utility.context.ContextFmtLog;
import com.zenmerel.newton.embedded.sysctl.utility.listener.Listeners;
import com.zenmerel.newton.embedded.sysctl.utility.treeprint.TreePrintable;
import com.zenmerel.newton.embedded.sysctl.utility.treeprint.TreePrinter;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

/**
 * Base class for two-tiered components ({@link ScComponentType component types}
 * and discrete {@link ScComponent components}) that are used to model and
 * represent board resources like GPIO interface, ADC channels, relays, etc.
 * <p>
 * Provides the following features:
 * <ul>
 * <li>command-dispatch using automatically collected {@link ReceiveCommand}
 * handlers</li>
 * <li>command-transmission using the carrying {@link #chain()}</li>
 * <li>event-tracker statistics logging on exit (if any)</li>
 * </ul>
 * Derived classes only have to implement {@link #id()} which returns the
 * component type-ID.
 */
public abstract class ScComponentBase extends ContextFmtLog implements TreePrintable
{
	/**
	 * Runtime retention lets the handler map be read by reflection; a method handler receives the
	 * ScEvent as its only argument, while a field handler must hold an EventListener (see
	 * receiveInvoke).
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target( { ElementType.METHOD, ElementType.FIELD })
	public static @interface ReceiveCommand {
		ScCommandID value();
	}
	
	/**
	 * Carries several ReceiveCommand entries for one method or field.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target( { ElementType.METHOD, ElementType.FIELD })
	public static @interface ReceiveCommands {
		ReceiveCommand[] value();
	}

	@Context.Index(value = 1)
	private static class A_Trackers extends Context.Operation<ScComponentBase>
	{
		@Override
		protected void exit(final ScComponentBase c) throws Exception
		{
			// A TreeMap keeps the log lines sorted by their "component.command" key.
			final Map<String, ScEventTracker> map = new TreeMap<>();

			for (final Entry<ScCommandID, Object> e : c.handlers.entrySet())
			{
				final Object handler = e.getValue();

				// Method handlers have no tracker to report, so only Field handlers are examined.
				if (!(handler instanceof Field))
					continue;

				final Field field = (Field) handler;
				EventListener listener;

				try
				{
					// Needed so that private tracker fields can be read.
					if (!field.isAccessible())
						field.setAccessible(true);

					listener = (EventListener) field.get(c);
				}
				catch (IllegalArgumentException | IllegalAccessException x)
				{
					// A field that cannot be read is skipped silently; nothing is logged during
					// exit.
					continue;
				}

				if (!(listener instanceof ScEventTracker))
					continue;

				final ScEventTracker tracker = (ScEventTracker) listener;

				// Trackers with zero attempts are left out of the log.
				if (tracker.attempt == 0)
					continue;

				final ScCommandID cmd = e.getKey();
				// For example, command Y of component X gives the key "X.Y".
				final String key = String.format("%s.%s", cmd.component(), cmd);
				map.put(key, tracker);
			}

			// Returning here also keeps max().getAsInt() below from throwing on an empty stream.
			if (map.size() == 0)
				return;

			final int max = map.keySet().stream().mapToInt(String::length).max().getAsInt();
			// The doubled %% survives the first format as a literal %, so for a longest key of 12
			// characters this yields "tracker %-12s - %s" and every key is left-aligned to the
			// same width.
			final String fmt = String.format("tracker %%-%ds - %%s", max);

			for (final Entry<String, ScEventTracker> e : map.entrySet())
				c.info(fmt, e.getKey(), e.getValue());
		}
	}

	@Context.Index(value = 2)
	private static class B_Listeners extends Context.Operation<ScComponentBase>
	{
		@Override
		protected void exit(final ScComponentBase c) throws Exception
		{
			c.listeners.close();
		}

		@Override
		protected void init(final ScComponentBase c) throws Exception
		{
			// listeners stays null until this runs, so addListener, removeListener and proxy only
			// work once the context has been opened.
			c.listeners = new Listeners<>(c.listenerType, c);
		}
	}

	public static interface Listener
	{
	}

	private Listeners<? super Listener> listeners;
	/**
	 * Values are Method or Field objects; receiveInvoke ignores any other kind.
	 */
	private Map<ScCommandID, Object> handlers;
	private Class<? extends Listener> listenerType;
	private ScBoard board;
	private ScChain chain;

	protected ScComponentBase(final Class<? extends Listener> listenerType,
			final ScBoard board)
	{
		// Uses the runtime class, so handlers annotated in the concrete subclass are included.
		this.handlers = Annotations.getCmdID(this.getClass());
		// A null listener-type falls back to the base Listener interface.
		this.listenerType = listenerType == null ? Listener.class : listenerType;
		this.board = board;
		// board must be non-null here; its chain is cached for transmit and for newEvent in
		// subclasses.
		this.chain = board.chain();
	}

	public void addListener(final Listener listener)
	{
		this.listeners.addListener(listener);
	}

	/**
	 * @return the board
	 */
	public ScBoard board()
	{
		return this.board;
	}

	/**
	 * Shortcut to {@link #board()} {@code .chain()}
	 */
	public ScChain chain()
	{
		return this.chain;
	}

	public abstract ScComponentID id();

	@Override
	public void print(final TreePrinter tp)
	{
		tp.println("%s {", this.getClass().getSimpleName());
		tp.indent();
		tp.println("id = %s,", this.id());
		this.subPrint(tp);
		tp.dedent();
		tp.print("}");
	}

	public void removeListener(final Listener listener)
	{
		this.listeners.removeListener(listener);
	}

	/**
	 * Queries what the board knows about this component; nothing to query here. Called once the
	 * board's types are open.
	 */
	public void resolve()
	{
	}

	/**
	 * Fans a call out to every registered listener that implements the called interface.
	 */
	protected Listener proxy()
	{
		return (Listener) this.listeners.proxy();
	}

	protected void receiveCommandUnknown(final ScEvent event)
	{
		// The event is dropped after this info line; subclasses may override to react differently.
		this.info("no handler for command-id '%s'", event.cmd);
	}

	/**
	 * Hook for subclasses to print their own fields inside print.
	 */
	protected void subPrint(final TreePrinter tp)
	{
	}

	protected void receiveInvocationError(final ScEvent event, final String name, final Throwable x)
	{
		// Default handling only logs; the failure is not rethrown, so dispatch of later events
		// continues.
		this.error(x, "event-callback failure - %s . %s ( %s )", this, name, event);
	}

	protected void transmit(final ScEvent event)
	{
		// Queues the event on the chain's transmit side rather than sending it synchronously here.
		this.chain.eventTx().push(event);
	}

	/**
	 * Package-private entry point called by ScComponentType.receive, either on the type itself for
	 * global events or on the indexed component.
	 */
	void receiveInvoke(final ScEvent event)
	{
		final Object handler = this.handlers.get(event.cmd);

		if (handler == null)
		{
			this.receiveCommandUnknown(event);
			return;
		}

		if (handler instanceof Method)
		{
			final Method method = (Method) handler;

			try
			{
				// Needed so that private handler methods can be called.
				if (!method.isAccessible())
					method.setAccessible(true);

				method.invoke(this, event);
			}
			catch (InvocationTargetException e)
			{
				// Unwraps the cause so the log shows the handler's own exception, not the
				// reflection wrapper.
				this.receiveInvocationError(event, method.getName(), e.getCause());
			}
			catch (IllegalAccessException | IllegalArgumentException e)
			{
				this.receiveInvocationError(event, method.getName(), e);
			}
		}

		if (handler instanceof Field)
		{
			final Field field = (Field) handler;
			EventListener listener;

			try
			{
				if (!field.isAccessible())
					field.setAccessible(true);

				// A ClassCastException here is not caught, because only the two reflection
				// exceptions are handled.
				listener = (EventListener) field.get(this);
			}
			catch (IllegalArgumentException | IllegalAccessException e)
			{
				this.receiveInvocationError(event, field.getName(), e);
				return;
			}

			if (listener == null)
			{
				// A null listener field is reported through the error hook instead of throwing out
				// of the dispatch.
				Throwable e = new NullPointerException("event-listener is null");
				this.receiveInvocationError(event, field.getName(), e);
				return;
			}

			try
			{
				listener.receive(event);
			}
			catch (Exception e)
			{
				// Only Exception is caught; an Error from the listener propagates to the caller.
				this.receiveInvocationError(event, field.getName(), e);
			}
		}
	}
}
