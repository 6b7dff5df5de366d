/*
 * Pairs with IntFlashPageMemType: create builds one for a board and component count, and
 * componentType returns that class.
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
public class IntFlashPageMemFactory extends PageMemFactory {
    /**
     * Narrowed to the subclass so callers need no cast.
     */
    @Override
    public Class<? extends IntFlashPageMemType> componentType() {
        return IntFlashPageMemType.class;
    }
    
    /**
     * Lives in the same package because the type's constructor is package-private.
     */
    @Override
    public IntFlashPageMemType create(ScBoard board, int count) {
        return new IntFlashPageMemType(board, count);
    }
}
