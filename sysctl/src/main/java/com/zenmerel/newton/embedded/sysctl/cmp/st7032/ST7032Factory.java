/*
 * Registers with OSGi declarative services an immediately activated singleton ScComponentFactory
 * for the ST7032. It reports ST7032 as the component class and ST7032Type as the type class, and
 * builds an ST7032Type for a board and component count.
 */
package com.zenmerel.newton.embedded.sysctl.cmp.st7032;

import com.zenmerel.newton.embedded.sysctl.system.board.ScBoard;
import com.zenmerel.newton.embedded.sysctl.system.component.ScComponentFactory;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ServiceScope;

@Component(
    service = ScComponentFactory.class,
    scope = ServiceScope.SINGLETON,
    immediate = true
)
public class ST7032Factory extends ScComponentFactory<ST7032Type, ST7032>
{
    @Override
    public Class<ST7032> component() { return ST7032.class; }
    @Override
    public Class<ST7032Type> componentType() { return ST7032Type.class; }
    @Override
    public ST7032Type create(ScBoard board, int count) { return new ST7032Type(board, count); }
}
