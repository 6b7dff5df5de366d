/*
 * Base page-memory type: each newComponent call wraps this type and a position in a new PageMem.
 */
package com.zenmerel.newton.embedded.sysctl.cmp.pagemem;

import com.zenmerel.newton.embedded.sysctl.system.board.ScBoard;
import com.zenmerel.newton.embedded.sysctl.system.component.ScComponentType;

public class PageMemType extends ScComponentType<PageMem> {
    /**
     * Package-private, so only classes in this package construct it.
     */
    PageMemType(ScBoard board, int count) {
        super(null, board, count);
    }

    @Override
    protected PageMem newComponent(int comPos) {
        return new PageMem(this, comPos);
    }
}
