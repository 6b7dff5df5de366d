/*
 * Registers with OSGi declarative services an immediately activated singleton ScComponentFactory
 * for streams. It reports Stream as the component class and StreamType as the type class, and
 * builds a StreamType for a board and component count.
 */
package com.zenmerel.newton.embedded.sysctl.cmp.stream;

import com.zenmerel.newton.embedded.sysctl.system.board.ScBoard;
import com.zenmerel.newton.embedded.sysctl.system.component.ScComponentFactory;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ServiceScope;

@Component(
    service = ScComponentFactory.class,
    scope = ServiceScope.SINGLETON,
    immediate = true
)
public class StreamFactory extends ScComponentFactory<StreamType, Stream>
{
    @Override
    public Class<Stream> component() { return Stream.class; }
    @Override
    public Class<StreamType> componentType() { return StreamType.class; }
    @Override
    public StreamType create(ScBoard board, int count) { return new StreamType(board, count); }
}
