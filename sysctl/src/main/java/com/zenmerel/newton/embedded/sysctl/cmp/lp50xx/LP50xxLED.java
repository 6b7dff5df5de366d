package com.zenmerel.newton.embedded.sysctl.cmp.lp50xx;

import com.zenmerel.newton.embedded.sysctl.system.component.ScComponent;
import com.zenmerel.newton.embedded.sysctl.system.component.ScComponentType;

/**
 * One LED channel of an LP50xx driver. It has no commands of its own yet.
 */
public class LP50xxLED
extends ScComponent
{
	LP50xxLED(ScComponentType<?> type, int index)
	{
		super(type, index);
	}
}
