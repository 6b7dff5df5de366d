/*
 * Handles the one flavour reached through the MIDI NRPN chain. For dp.app2bl it finds the dinopark
 * board that is running its application, then burns and starts the bootloader named by
 * loader.dinopark.bl. Any other flavour value leaves handle() with nothing to do.
 */
package com.zenmerel.newton.embedded.sysctl.loader;

import com.zenmerel.newton.embedded.sysctl.system.board.ScFirmwareID;
import com.zenmerel.newton.embedded.sysctl.system.chain.ScChain;
import com.zenmerel.newton.embedded.sysctl.system.chain.ScChainMidiNRPN;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ServiceScope;

@Component(scope = ServiceScope.PROTOTYPE)
public class ChainMidiNRPNHandler extends Handler {

	@Reference(cardinality = ReferenceCardinality.MANDATORY)
	private ScChainMidiNRPN chain;

	public ChainMidiNRPNHandler() {
		super("chain-midi-nrpn");
	}

	@Override
	ScChain chain() {
		return chain;
	}

	@Override
	void handle() throws Exception {
		if (FLAVOUR.get().equals("dp.app2bl")) {
			burnBootloader(ScFirmwareID.SYN_DINOPARK, SYN_DP_BL);
		}
	}
}
