/*
 * Publishes one immediately activated OSGi service under ScComponentFactory that pairs
 * EncoderNoTick with EncoderNoTickType. component() and componentType() report those two classes,
 * and create() builds an EncoderNoTickType for the given board and count.
 */
package com.zenmerel.newton.embedded.sysctl.cmp.encodernotick;

import com.zenmerel.newton.embedded.sysctl.system.board.ScBoard;
import com.zenmerel.newton.embedded.sysctl.system.component.ScComponentFactory;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ServiceScope;

@Component(service = ScComponentFactory.class, scope = ServiceScope.SINGLETON, immediate = true)
public class EncoderNoTickFactory
extends ScComponentFactory<EncoderNoTickType, EncoderNoTick>
{
	@Override
	public Class<EncoderNoTick> component()
	{
		return EncoderNoTick.class;
	}

	@Override
	public Class<EncoderNoTickType> componentType()
	{
		return EncoderNoTickType.class;
	}

	@Override
	public EncoderNoTickType create(ScBoard board, int count)
	{
		return new EncoderNoTickType(board, count);
	}
}
