/*
 * Owns the fixed list of components of one type and routes each received event either to the
 * type's own handlers, for the global index, or to the component at the event's index. The
 * A_Objects context operation fills the list on init by calling newComponent for each index from
 * zero up to the capacity, then opens them; on exit it hands closeAll an iterator positioned after
 * the last element. Until init runs, components is null, so components(), receive and
 * receiveIndexOverflow need the context opened first.
 */
package com.zenmerel.newton.embedded.sysctl.system.component;

import com.google.common.collect.ImmutableList;
import com.renrofen.tan.context.impl.Context;
import com.renrofen.tan.explain.ExceptionDescription;
import com.renrofen.tan.explain.Explain;
import com.zenmerel.newton.embedded.sysctl.SysCtlException;
import com.zenmerel.newton.embedded.sysctl.message.event.ScCommandID;
import com.zenmerel.newton.embedded.sysctl.message.event.ScComponentID;
import com.zenmerel.newton.embedded.sysctl.message.event.ScEvent;
import com.zenmerel.newton.embedded.sysctl.system.board.ScBoard;
import com.zenmerel.newton.embedded.sysctl.utility.annotation.Annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.List;

/**
 * Extends {@link ScComponentBase} by introducing a collection of components for
 * a given component type. Derived concrete classes must respect the data types
 * being used in methods {@link #newComponent(int)} and {@link #components(int)}
 * as depicted in this example:
 *
 * <pre>
 * public class SCComponentDiscIn extends ScComponentType&lt;ScComponentDiscInput&gt;
 * {
 * 	public SCComponentDiscIn(ScBoard interlocutor)
 * 	{
 * 		super(ScComponentDiscInputListener.class, interlocutor, 8);
 * 	}
 * 	&#32;
 * 	&#64;Override
 * 	protected ScComponentDiscInput newComponent(int index)
 * 	{
 * 		return new ScComponentDiscInput(this, index);
 * 	}
 * }
 * </pre>
 *
 */
public abstract class ScComponentType<C extends ScComponent> extends ScComponentBase
{
	/**
	 * Runtime annotation on a concrete type class carrying its component ID.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target( { ElementType.TYPE })
	public static @interface ScComponentIdentity {
		ScComponentID value();
	}

	@Context.Index(value = 1)
	private static class A_Objects<C extends ScComponent> extends
			Context.Operation<ScComponentType<C>>
	{
		@Override
		protected void exit(final ScComponentType<C> c) throws Exception
		{
			// The iterator starts at the end of the list, unlike the one given to openAll, which
			// starts at index 0.
			Context.closeAll(c.components.listIterator(c.components.size()));
		}

		@Override
		protected void init(final ScComponentType<C> c) throws Exception
		{
			final ImmutableList.Builder<C> builder = ImmutableList.builder();

			// For a capacity of 8 this creates components with indices 0 through 7, in order.
			for (int i = 0; i < c.capacity; ++i)
			{
				builder.add(c.newComponent(i));
			}

			// An ImmutableList, so callers of components() cannot add or remove components.
			c.components = builder.build();
			Context.openAll(c.components.listIterator(0), null);
		}
	}

	private int capacity;
	private List<C> components;
	private ScComponentID id;

	protected ScComponentType(final Class<? extends Listener> listenerType,
			final ScBoard interlocutor,
			final int componentCount)
	{
		super(listenerType, interlocutor);
		// Read from the concrete class, so each subclass supplies its own ID through its
		// annotation.
		this.id = Annotations.getComID(this.getClass());
		this.capacity = componentCount;
	}

	public List<C> components()
	{
		return this.components;
	}

	/**
	 * Same as {@link #components(int)}.
	 */
	public C component(final int index)
	{
		return this.components(index);
	}

	public C components(final int index)
	{
		// The global index addresses the type rather than a component, so null is returned instead
		// of throwing.
		if (index == ScEvent.IDX_GLOBAL)
			return null;

		if (index >= 0 && index < this.components.size())
			return this.components.get(index);
			
		ExceptionDescription ed = Explain.msg("index out of range\n");
		// For example, index 8 on a type with 8 components throws with "got '8', expecting range
		// [0, 8)".
		ed.msg("\tgot '%d', expecting range [0, %d)", index, this.components.size());

		throw ed.create(SysCtlException::new);
	}

	@Override
	public final ScComponentID id()
	{
		return this.id;
	}

	public void receive(final ScEvent event)
	{
		// Global events are handled by the type's own handlers, not by any component.
		if (event.idx == ScEvent.IDX_GLOBAL)
		{
			this.receiveInvoke(event);
			return;
		}

		if (event.idx >= this.components.size())
		{
			// The event is dropped after the warning.
			this.receiveIndexOverflow(event);
			return;
		}

		this.components.get(event.idx).receiveInvoke(event);
	}

	protected abstract C newComponent(final int index);

	protected ScEvent newEvent(final ScCommandID cmd, final int len)
	{
		final ScEvent event = this.chain().eventCache().get(len);

		// Type-level events carry IDX_GLOBAL, whereas ScComponent.newEvent sets the component's
		// own index.
		event.setup(this.board().networkID(), this.id, cmd, ScEvent.IDX_GLOBAL);

		return event;
	}

	protected void receiveIndexOverflow(final ScEvent event)
	{
		this.warn("index '%s' is out of range [0,%s)", event.idx, this.components.size());
	}
}
