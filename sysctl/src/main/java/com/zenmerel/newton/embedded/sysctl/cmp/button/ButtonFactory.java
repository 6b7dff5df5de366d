/*
 * Publishes one immediately activated OSGi service under ScComponentFactory that pairs Button with
 * ButtonType. component() and componentType() report the two classes, and create() builds a
 * ButtonType for a given board and count.
 */
package com.zenmerel.newton.embedded.sysctl.cmp.button;

import com.zenmerel.newton.embedded.sysctl.system.board.ScBoard;
import com.zenmerel.newton.embedded.sysctl.system.component.ScComponentFactory;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ServiceScope;

@Component(service = ScComponentFactory.class, scope = ServiceScope.SINGLETON, immediate = true)
public class ButtonFactory
extends ScComponentFactory<ButtonType, Button>
{
	@Override
	public Class<Button> component()
	{
		return Button.class;
	}

	@Override
	public Class<ButtonType> componentType()
	{
		return ButtonType.class;
	}

	@Override
	public ButtonType create(ScBoard board, int count)
	{
		return new ButtonType(board, count);
	}
}
