/*
 * Publishes one immediately activated OSGi service under ScComponentFactory that pairs Motorfader
 * with MotorfaderType. component() and componentType() report those two classes, and create()
 * builds a MotorfaderType for the given board and count.
 */
package com.zenmerel.newton.embedded.sysctl.cmp.motorfader;

import com.zenmerel.newton.embedded.sysctl.system.board.ScBoard;
import com.zenmerel.newton.embedded.sysctl.system.component.ScComponentFactory;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ServiceScope;

@Component(service = ScComponentFactory.class, scope = ServiceScope.SINGLETON, immediate = true)
public class MotorfaderFactory
extends ScComponentFactory<MotorfaderType, Motorfader>
{
	@Override
	public Class<Motorfader> component()
	{
		return Motorfader.class;
	}

	@Override
	public Class<MotorfaderType> componentType()
	{
		return MotorfaderType.class;
	}

	@Override
	public MotorfaderType create(ScBoard board, int count)
	{
		return new MotorfaderType(board, count);
	}
}
