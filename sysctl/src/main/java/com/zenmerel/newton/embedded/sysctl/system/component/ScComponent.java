package com.zenmerel.newton.embedded.sysctl.system.component;

import com.zenmerel.newton.embedded.sysctl.message.event.ScCommandID;
import com.zenmerel.newton.embedded.sysctl.message.event.ScComponentID;
import com.zenmerel.newton.embedded.sysctl.message.event.ScEvent;

/**
 * Extends {@link ScComponentBase} by introducing an abstraction of board
 * resources like GPIO interface, ADC channels, relays, etc. A component is
 * uniquely identified by its {@link ScComponentType type} and zero-based
 * {@link #index()}.
 */
public class ScComponent extends ScComponentBase {

	private int index;
	private ScComponentType<?> type;

	/**
	 * Creates a {@code Component} using the default listener-type:
	 * 
	 * @param type
	 *            see {@link #type()}
	 * @param index
	 *            see {@link #index()}
	 */
	public ScComponent(final ScComponentType<?> type, final int index)
	{
		this(null, type, index);
	}

	/**
	 * Creates a {@code Component} using a specific listener-type:
	 * 
	 * @param listenerType
	 *            the listener-type accepted by {@link #addListener(Listener)}
	 * @param type
	 *            see {@link #type()}
	 * @param index
	 *            see {@link #index()}
	 */
	protected ScComponent(final Class<? extends Listener> listenerType,
			final ScComponentType<?> type, final int index)
	{
		// The board, and with it the chain, comes from the type, so a component always shares its
		// type's board. The type must be non-null, because it is read before any field is set.
		super(listenerType, type.board());

		this.type = type;
		this.index = index;
	}

	@Override
	public ScComponentID id()
	{
		// All components of one type report the same ID. Only index() tells them apart.
		return this.type.id();
	}

	/**
	 * @return zero-based component index used to tell different components of
	 *         this type apart. To address a component, you need to provide the
	 *         concatenation of {@link #type()} and {@code index}.
	 */
	public int index()
	{
		return this.index;
	}

	/**
	 * @return component type
	 */
	public ScComponentType<?> type()
	{
		return this.type;
	}

	/**
	 * Takes an event of length len from the chain's cache and addresses it with the board's
	 * network ID, the type ID, cmd and this component's index. Type-level events use 0xFF instead.
	 */
	protected ScEvent newEvent(final ScCommandID cmd, final int len)
	{
		final ScEvent event = this.chain().eventCache().get(len);

		event.setup(this.board().networkID(), this.type.id(), cmd, this.index);

		return event;
	}
}
