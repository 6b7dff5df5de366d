/*
 * Publishes one immediately activated OSGi service under ScComponentFactory that pairs LP50xxLED
 * with LP50xxLEDType. component() and componentType() report those two classes, and create()
 * builds an LP50xxLEDType for the given board and count.
 */
package com.zenmerel.newton.embedded.sysctl.cmp.lp50xx;

import com.zenmerel.newton.embedded.sysctl.system.board.ScBoard;
import com.zenmerel.newton.embedded.sysctl.system.component.ScComponentFactory;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ServiceScope;

@Component(service = ScComponentFactory.class, scope = ServiceScope.SINGLETON, immediate = true)
public class LP50xxLEDFactory
extends ScComponentFactory<LP50xxLEDType, LP50xxLED>
{
	@Override
	public Class<LP50xxLED> component()
	{
		return LP50xxLED.class;
	}

	@Override
	public Class<LP50xxLEDType> componentType()
	{
		return LP50xxLEDType.class;
	}

	@Override
	public LP50xxLEDType create(ScBoard board, int count)
	{
		return new LP50xxLEDType(board, count);
	}
}
