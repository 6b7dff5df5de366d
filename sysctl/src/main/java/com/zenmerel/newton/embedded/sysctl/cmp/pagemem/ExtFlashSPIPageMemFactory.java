/*
 * Pairs with ExtFlashSPIPageMemType: create builds one for a board and component count, and
 * componentType names its class.
 */
package com.zenmerel.newton.embedded.sysctl.cmp.pagemem;

import com.zenmerel.newton.embedded.sysctl.system.board.ScBoard;
import com.zenmerel.newton.embedded.sysctl.system.component.ScComponentFactory;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ServiceScope;

/**
 * Registered as a ScComponentFactory service. component() comes from PageMemFactory, so components
 * are PageMem.
 */
@Component(service = ScComponentFactory.class, scope = ServiceScope.SINGLETON, immediate = true)
public class ExtFlashSPIPageMemFactory extends PageMemFactory {
    /**
     * The narrowed return type lets callers get the subclass without a cast.
     */
    @Override
    public Class<? extends ExtFlashSPIPageMemType> componentType() {
        return ExtFlashSPIPageMemType.class;
    }
    
    /**
     * Lives in the same package because the type's constructor is package-private.
     */
    @Override
    public ExtFlashSPIPageMemType create(ScBoard board, int count) {
        return new ExtFlashSPIPageMemType(board, count);
    }
}
