package com.zenmerel.newton.embedded.sysctl.system.connector;

import com.renrofen.tan.explain.ExceptionDescription;
import com.renrofen.tan.explain.Explain;
import com.zenmerel.newton.embedded.sysctl.SysCtlException;

/**
 * Тип коммутатора.
 */
public enum ScConnectorID {

    /** Коммутатор типа '<i>FW LINK</i>'. */
    FW,
    /** Коммутатор типа '<i>UCC LINK</i>', направление 'A'. */
    UCC_A,
    /** Коммутатор типа '<i>UCC LINK</i>', направление 'B'. */
    UCC_B,
    /** Коммутатор типа '<i>USB LINK</i>'. */
    USB;


    /**
     * Получить UCC коммутатор для указанной группы.
     *
     * @param group Идентификатор группы.
     *
     * @return UCC коммутатор.
     */
    public static ScConnectorID lookup(char group) {
        // The group character is matched by constant name, so 'A' gives UCC_A. Any other
        // character, including lower-case 'a', becomes a SysCtlException with the original
        // exception as its cause.
        try {
            return ScConnectorID.valueOf("UCC_" + group);
        } catch (IllegalArgumentException e) {
            // прокидываем ошибку дальше
            ExceptionDescription ed = Explain.cause(e);
            ed.msg("\tno UCC connector found against group '%s'!", group);
            throw ed.create(SysCtlException::new);
        }
    }


    public boolean isFW() {
        return this == FW;
    }

    public boolean isUCC() {
        // True for every constant whose name starts with "UCC", so adding a UCC direction needs no
        // change here.
        return (name().startsWith("UCC"));
    }

    public boolean isUSB() {
        return this == USB;
    }
}
