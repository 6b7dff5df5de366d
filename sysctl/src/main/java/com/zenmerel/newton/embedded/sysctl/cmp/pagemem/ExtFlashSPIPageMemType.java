/*
 * Built only from this package, since the constructor is package-private. Its components come from
 * PageMemType.newComponent as PageMem.
 */
package com.zenmerel.newton.embedded.sysctl.cmp.pagemem;

import com.zenmerel.newton.embedded.sysctl.message.event.ScComponentID;
import com.zenmerel.newton.embedded.sysctl.system.board.ScBoard;
import com.zenmerel.newton.embedded.sysctl.system.component.ScComponentType;

/**
 * Only the identity tag differs; all behaviour comes from PageMemType.
 */
@ScComponentType.ScComponentIdentity(ScComponentID.x5b_PAGEMEM_EXTFLASH_SPI)
public class ExtFlashSPIPageMemType extends PageMemType {
    ExtFlashSPIPageMemType(ScBoard board, int count) {
        super(board, count);
    }
}
