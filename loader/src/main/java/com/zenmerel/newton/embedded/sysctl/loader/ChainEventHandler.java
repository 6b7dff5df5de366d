/*
 * Picks one firmware transfer for boards reached through the event chain, chosen by the
 * loader.flavour setting. The component framework injects the chain service, and chain() hands it
 * to the base Handler so find() can look up boards. handle() then compares the flavour with each
 * known value and calls the matching burn helpers. Only the dp.bl2app flavour also writes external
 * flash, and it does so before the application burn, because burnApplication ends the process.
 */
package com.zenmerel.newton.embedded.sysctl.loader;

import com.renrofen.tan.config.GlobalSettingString;
import com.zenmerel.newton.embedded.sysctl.cmp.pagemem.PageMem;
import com.zenmerel.newton.embedded.sysctl.cmp.pagemem.PageMemType;
import com.zenmerel.newton.embedded.sysctl.loader.ext.Ext;
import com.zenmerel.newton.embedded.sysctl.message.event.ScComponentID;
import com.zenmerel.newton.embedded.sysctl.system.board.ScBoard;
import com.zenmerel.newton.embedded.sysctl.system.board.ScFirmwareCategory;
import com.zenmerel.newton.embedded.sysctl.system.board.ScFirmwareID;
import com.zenmerel.newton.embedded.sysctl.system.chain.ScChain;
import com.zenmerel.newton.embedded.sysctl.system.chain.ScChainEvent;
import com.zenmerel.newton.embedded.sysctl.utility.memblk.MemoryBlock;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ServiceScope;

import lombok.SneakyThrows;

@Component(scope = ServiceScope.PROTOTYPE)
public class ChainEventHandler extends Handler {

	/**
	 * Because this reference is mandatory, the component is not activated until a chain event
	 * service is bound, and find() reads its boards.
	 */
	@Reference(cardinality = ReferenceCardinality.MANDATORY)
	private ScChainEvent chain;

	public ChainEventHandler() {
		super("chain-event");
	}

	/**
	 * Writes the file named by the setting into page memory 0 of the external SPI flash. The
	 * target is the single board that runs the bootloader with this firmware ID. The MemoryBlock
	 * is closed by try-with-resources once saveBlock returns or throws. SneakyThrows lets checked
	 * exceptions escape even though the method declares none.
	 */
	@SneakyThrows
	void burnExternalFlash(ScFirmwareID frmuid, GlobalSettingString firmware) {
		ScBoard board = find(ScFirmwareCategory.BOOTLOADER, frmuid);
        PageMemType mctype = (PageMemType) board.componentType(ScComponentID.x5b_PAGEMEM_EXTFLASH_SPI);
        PageMem mchip = mctype.components(0);
        Ext ext = new Ext(mchip, firmware.get());
        try (MemoryBlock mb = new MemoryBlock(ext)) {
            mchip.saveBlock(mb, false);
		}
	}

	@Override
	ScChain chain() {
		return chain;
	}

	@Override
	void handle() throws Exception {
		// The flavour strings are all distinct, and burnApplication and burnBootloader both exit
		// the JVM on success, so at most one branch completes per run.
		if (FLAVOUR.get().equals("dp.bl2app")) {
			burnExternalFlash(ScFirmwareID.SYN_DINOPARK, SYN_DP_EXT);
			burnApplication(ScFirmwareID.SYN_DINOPARK, SYN_DP_APP);
		}
		if (FLAVOUR.get().equals("gencvin.bl2app")) {
			burnApplication(ScFirmwareID.IOM_8CVIN__DINOPARK_GEN, IOM_GEN_8CVIN_APP);
		}
		if (FLAVOUR.get().equals("gencvin.app2bl")) {
			burnBootloader(ScFirmwareID.IOM_8CVIN__DINOPARK_GEN, IOM_GEN_8CVIN_BL);
		}
		if (FLAVOUR.get().equals("dnbcvin.bl2app")) {
			burnApplication(ScFirmwareID.IOM_8CVIN__DINOPARK_DNB, IOM_DNB_8CVIN_APP);
		}
		if (FLAVOUR.get().equals("dnbcvin.app2bl")) {
			burnBootloader(ScFirmwareID.IOM_8CVIN__DINOPARK_DNB, IOM_DNB_8CVIN_BL);
		}
		if (FLAVOUR.get().equals("midienc.bl2app")) {
			burnApplication(ScFirmwareID.UIM_8ENC_8BUT__DINOPARK_MIDIENC, UIM_MD_8E8B_APP);
		}
		if (FLAVOUR.get().equals("midienc.app2bl")) {
			burnBootloader(ScFirmwareID.UIM_8ENC_8BUT__DINOPARK_MIDIENC, UIM_MD_8E8B_BL);
		}
		if (FLAVOUR.get().equals("cvenc.bl2app")) {
			burnApplication(ScFirmwareID.UIM_8ENC_8BUT__DINOPARK_CVENC, UIM_CV_8E8B_APP);
		}
		if (FLAVOUR.get().equals("cvenc.app2bl")) {
			burnBootloader(ScFirmwareID.UIM_8ENC_8BUT__DINOPARK_CVENC, UIM_CV_8E8B_BL);
		}
		if (FLAVOUR.get().equals("midi12enc.bl2app")) {
			burnApplication(ScFirmwareID.UIM_12ENC_12BUT__DINOPARK_MIDIENC, UIM_MD_12E12B_APP);
		}
		if (FLAVOUR.get().equals("midi12enc.app2bl")) {
			burnBootloader(ScFirmwareID.UIM_12ENC_12BUT__DINOPARK_MIDIENC, UIM_MD_12E12B_BL);
		}
		if (FLAVOUR.get().equals("tl2e.bl2app")) {
			burnApplication(ScFirmwareID.UIM_TXTLCD_2ENC__PGPRINFO, UIM_TL2E_APP);
		}
		if (FLAVOUR.get().equals("tl2e.app2bl")) {
			burnBootloader(ScFirmwareID.UIM_TXTLCD_2ENC__PGPRINFO, UIM_TL2E_BL);
		}
	}
}
