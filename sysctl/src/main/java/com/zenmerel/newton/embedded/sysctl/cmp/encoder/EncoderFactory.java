/*
 * Publishes one immediately activated OSGi service under ScComponentFactory that pairs Encoder
 * with EncoderType. component() and componentType() report the two classes, and create() builds an
 * EncoderType for a board and a count.
 */
package com.zenmerel.newton.embedded.sysctl.cmp.encoder;

import com.zenmerel.newton.embedded.sysctl.system.board.ScBoard;
import com.zenmerel.newton.embedded.sysctl.system.component.ScComponentFactory;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ServiceScope;

@Component(service = ScComponentFactory.class, scope = ServiceScope.SINGLETON, immediate = true)
public class EncoderFactory
extends ScComponentFactory<EncoderType, Encoder>
{
	@Override
	public Class<Encoder> component()
	{
		return Encoder.class;
	}

	@Override
	public Class<EncoderType> componentType()
	{
		return EncoderType.class;
	}

	@Override
	public EncoderType create(ScBoard board, int count)
	{
		return new EncoderType(board, count);
	}
}
