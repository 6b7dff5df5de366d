/*
 * Reads a comma-separated list of port names from a global setting when activated, looks each one
 * up as a comm port, and publishes each serial one as a CommPortIdentifier service. Every
 * registration is kept in a list so that deactivation can withdraw all of them. A name that cannot
 * be looked up, or that names a port that is not serial, is logged and skipped, so one bad entry
 * does not stop the others from registering.
 */
package com.zenmerel.newton.embedded.sysctl.network.rxtx_p2b;

import com.renrofen.tan.config.GlobalSettingString;
import com.renrofen.tan.logger.FormattingLogger;
import com.renrofen.tan.logger.FormattingLoggerImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.stream.Collectors;

import java8.util.Optional;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.ServiceScope;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import purejavacomm.CommPortIdentifier;

@Component(scope = ServiceScope.SINGLETON, immediate = true)
public class ScStaticRxTxSerialManager {
	
	public static final GlobalSettingString PORT_NAMES = new GlobalSettingString("static-rxtx-serial.port-names", Optional.empty());
	
	private FormattingLogger logger = new FormattingLoggerImpl() {
		@Override
		public Logger logger() {
			return LoggerFactory.getLogger(ScStaticRxTxSerialManager.class);
		}
	};
	
	/**
	 * Filled by activate and emptied by deactivate, so a later activation starts with no stale
	 * registrations.
	 */
	private List<ServiceRegistration<CommPortIdentifier>> services = new ArrayList<>();
	
	@Activate
	protected void activate(BundleContext ctx) {
		String[] array = PORT_NAMES.get().split(",");
		// Spaces around names and empty entries are dropped, so a setting of "COM1, ,COM2" yields
		// the two names COM1 and COM2.
		List<String> list = Arrays.stream(array).map(String::trim).filter((s) -> !s.isEmpty()).collect(Collectors.toList());
		for (String name : list) {
			CommPortIdentifier cpi;
			try {
				cpi = CommPortIdentifier.getPortIdentifier(name);
			} catch (Exception e) {
				logger.trace(e, "failed to locate rxtx port - " + name);
				continue;
			}
			// ScRxTxSerialToBlock casts the opened port to SerialPort, so only serial ports are
			// published.
			if (cpi.getPortType() != CommPortIdentifier.PORT_SERIAL) {
				logger.error("com-port " + name + " is not a serial-port");
				continue;
			}
			Dictionary<String, String> p = new Hashtable<>();
			p.put("name", name);
			// Each registration carries the port name as its "name" property.
			ServiceRegistration<CommPortIdentifier> svc = ctx.registerService(CommPortIdentifier.class, cpi, p);
			services.add(svc);
		}
	}
	
	@Deactivate
	protected void deactivate(BundleContext ctx) {
		services.forEach(ServiceRegistration::unregister);
		services.clear();
	}
	
}
