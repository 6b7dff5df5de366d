/*
 * Abstract factory for one component type: subclasses name the component and component-type
 * classes and build a type for a board with a given component count. The ID is taken from the
 * component-type class, and ScComponentFactories uses it as the registry key.
 */
package com.zenmerel.newton.embedded.sysctl.system.component;

import com.zenmerel.newton.embedded.sysctl.message.event.ScComponentID;
import com.zenmerel.newton.embedded.sysctl.system.board.ScBoard;
import com.zenmerel.newton.embedded.sysctl.utility.annotation.Annotations;

public abstract class ScComponentFactory<T extends ScComponentType<C>, C extends ScComponent>
{
	public abstract Class<? extends C> component();

	/**
	 * Type of the component type this factory creates.
	 */
	public abstract Class<? extends T> componentType();

	public abstract T create(ScBoard board, int count);

	public ScComponentID id()
	{
		return Annotations.getComID(this.componentType());
	}

	@Override
	public String toString()
	{
		return new StringBuilder("ComponentFactory(").append(this.id()).append(")").toString();
	}
}
