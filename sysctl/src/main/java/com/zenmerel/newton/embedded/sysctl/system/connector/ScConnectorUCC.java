/*
 * UCC connector over a NetworkUB external network; its type, UCC_A or UCC_B, follows the BE
 * network's group, and its printout adds the backward flag.
 */
package com.zenmerel.newton.embedded.sysctl.system.connector;

import com.zenmerel.newton.embedded.sysctl.cmp.network.nbe.NetworkBE;
import com.zenmerel.newton.embedded.sysctl.cmp.network.nmee.NetworkMEE;
import com.zenmerel.newton.embedded.sysctl.cmp.network.nub.NetworkUB;
import com.zenmerel.newton.embedded.sysctl.system.chain.ScBoardFlatOrderInfo;
import com.zenmerel.newton.embedded.sysctl.utility.treeprint.TreePrinter;

/**
 * Представляет интерфейс UCC.
 */
public class ScConnectorUCC extends ScConnectorPhy<NetworkUB> {


    /**
     * Признак подключения коммутатора к обратному кабелю.
     */
    public boolean backward  = false;

    /**
     * Идентификационные данные для сопоставления коммутаторов при склейке обратного кабеля.
     */
    public ScConnectorUCC sibling;
    public ScBoardFlatOrderInfo siblingFlatInfo;


    public ScConnectorUCC(NetworkUB netExt, NetworkBE netBE, NetworkMEE netInt) {
        // The type is resolved before the group checks run. A group with no matching UCC type,
        // such as 'C', therefore fails in lookup with a SysCtlException, while 'A' gives UCC_A.
        super(ScConnectorID.lookup(netBE.group()), netExt, netBE, netInt);
    }

    @Override
    void subPrint(TreePrinter tp) {
        super.subPrint(tp);
        tp.println("backward = %s,", backward);
    }
}
