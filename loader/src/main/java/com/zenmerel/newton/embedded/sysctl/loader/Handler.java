/*
 * Shared base for loader handlers: it declares the firmware file settings, finds a single board on
 * the subclass's chain, and burns or starts firmware on it. Nested Context operations tagged with
 * index values 1 and 2 log the chain and then call the subclass's handle(). A separate operation
 * tagged -1 deactivates the component. Subclasses supply chain() and handle(), and handle() passes
 * the constants below to the burn helpers.
 */
package com.zenmerel.newton.embedded.sysctl.loader;

import com.renrofen.tan.config.GlobalSettingString;
import com.renrofen.tan.context.impl.Context;
import com.renrofen.tan.explain.ExceptionDescription;
import com.renrofen.tan.explain.Explain;
import com.zenmerel.newton.embedded.sysctl.SysCtlException;
import com.zenmerel.newton.embedded.sysctl.system.board.ScBoard;
import com.zenmerel.newton.embedded.sysctl.system.board.ScFirmwareCategory;
import com.zenmerel.newton.embedded.sysctl.system.board.ScFirmwareID;
import com.zenmerel.newton.embedded.sysctl.system.chain.ScChain;
import com.zenmerel.newton.embedded.sysctl.utility.context.ContextFmtLog;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import java8.util.Optional;

abstract class Handler extends ContextFmtLog {

	@Context.Index(-1)
	private static class Z_Terminate extends Context.Operation<Handler> {

		@Override
		protected void init(Handler c) throws Exception {
			c.deactivateSelf();
		}
	}

	@Context.Index(1)
	private static class A_Chain extends Context.Operation<Handler> {

		@Override
		protected void init(Handler c) throws Exception {
			c.info("found chain %s", c.chain());
		}
	}

	@Context.Index(2)
	private static class B_Handle extends Context.Operation<Handler> {

		@Override
		protected void init(Handler c) throws Exception {
			c.handle();
		}
	}

	private static GlobalSettingString via(String key) {
		return new GlobalSettingString(key, Optional.empty());
	}

	static final GlobalSettingString FLAVOUR = via("loader.flavour");
	
	static final GlobalSettingString SYN_DP_EXT = via("loader.dinopark.ext");
	
	static final GlobalSettingString SYN_DP_APP = via("loader.dinopark.app");

	static final GlobalSettingString SYN_DP_BL = via("loader.dinopark.bl");

	static final GlobalSettingString IOM_GEN_8CVIN_APP = via("loader.gencvin.app");

	static final GlobalSettingString IOM_GEN_8CVIN_BL = via("loader.gencvin.bl");

	static final GlobalSettingString IOM_DNB_8CVIN_APP = via("loader.dnbcvin.app");

	static final GlobalSettingString IOM_DNB_8CVIN_BL = via("loader.dnbcvin.bl");

	static final GlobalSettingString UIM_MD_8E8B_APP = via("loader.midienc.app");

	static final GlobalSettingString UIM_MD_8E8B_BL = via("loader.midienc.bl");

	static final GlobalSettingString UIM_CV_8E8B_APP = via("loader.cvenc.app");

	static final GlobalSettingString UIM_CV_8E8B_BL = via("loader.cvenc.bl");

	static final GlobalSettingString UIM_MD_12E12B_APP = via("loader.midi12enc.app");

	static final GlobalSettingString UIM_MD_12E12B_BL = via("loader.midi12enc.bl");

	static final GlobalSettingString UIM_TL2E_APP = via("loader.txtlcd-2enc.app");

	static final GlobalSettingString UIM_TL2E_BL = via("loader.txtlcd-2enc.bl");

	/**
	 * The logger name carries the handler name and the start time. For example, chain-event
	 * started at 14:05:09 gives loader.chain-event.140509, which keeps apart runs started in
	 * different seconds.
	 */
	Handler(String name) {
		DateTimeFormatter dtf = DateTimeFormatter.ofPattern("HHmmss");
        String time = dtf.format(LocalTime.now());
		logger("loader.%s.%s", name, time);
	}
	
	/**
	 * Burning an application needs the board in bootloader mode, hence the BOOTLOADER lookup. The
	 * setting is read as a file path and handed over as a file URL. After the application starts,
	 * the JVM exits with status 0, so nothing after this call in handle() runs.
	 */
	void burnApplication(ScFirmwareID frmuid, GlobalSettingString setting) throws Exception {
		ScBoard board = find(ScFirmwareCategory.BOOTLOADER, frmuid);
		Path path = Paths.get(setting.get());
		info("burning '%s' into %s", path, board.ifpmApplication());
		board.burnApplication(path.toUri().toURL());
		info("executing application now");
		board.execApplication();
		System.exit(0);
	}

	/**
	 * Mirrors burnApplication: the target board must be running its application, and the process
	 * likewise ends with exit status 0 once the bootloader starts.
	 */
	void burnBootloader(ScFirmwareID frmuid, GlobalSettingString setting) throws Exception {
		ScBoard board = find(ScFirmwareCategory.APPLICATION, frmuid);
		Path path = Paths.get(setting.get());
		info("burning '%s' into %s", path, board.ifpmBootloader());
		board.burnBootloader(path.toUri().toURL());
		info("executing bootloader now");
		board.execBootloader();
		System.exit(0);
	}

	abstract ScChain chain();

	/**
	 * Switches a board from application to bootloader without burning anything, and unlike the
	 * burn helpers it returns instead of exiting.
	 */
	void execBootloader(ScFirmwareID frmuid) throws Exception {
		ScBoard board = find(ScFirmwareCategory.APPLICATION, frmuid);
		info("executing bootloader now");
		board.execBootloader();
	}

	/**
	 * Boards must match on both firmware category and firmware ID, and exactly one match is
	 * required. No match throws a missing-board SysCtlException. Two or more matches throw one
	 * that lists their processor IDs, so boards 3 and 7 give "3, 7".
	 */
	ScBoard find(final ScFirmwareCategory frmcat, final ScFirmwareID frmuid) {
		Stream<ScBoard> stream = chain().nidBoards().values().stream();
		stream = stream.filter(b -> b.info().firmwareCategory() == frmcat);
		stream = stream.filter(b -> b.info().firmwareID() == frmuid);
		List<ScBoard> matches = stream.collect(Collectors.toList());
		if (matches.size() == 0) {
			ExceptionDescription ed = Explain.msg("missing board!\n");
			ed.msg("\tno boards matching frm-cat:%s frm-uid:%s", frmcat, frmuid);
			throw ed.create(SysCtlException::new);
		}
		if (matches.size() > 1) {
			ExceptionDescription ed = Explain.msg("too many boards!\n");
			ed.msg("\tmore than one board matching frm-cat:%s frm-uid:%s\n", frmcat, frmuid);
			ed.msg("\t%s", matches.stream().map(b -> b.procID()).map(Object::toString)
					.collect(Collectors.joining(", ")));
			throw ed.create(SysCtlException::new);
		}
		return matches.get(0);
	}

	abstract void handle() throws Exception;
}
