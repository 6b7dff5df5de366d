/*
 * Reads a list of port names, a single server host and a single server port from global settings
 * when activated, and registers one ScSocketSerialInfo service for each name. Every name shares
 * the same host and port, and each registration carries name, host and port as string properties.
 * A name whose info cannot be built or registered is logged with its details and skipped.
 * Deactivation unregisters everything that was registered.
 */
package com.zenmerel.newton.embedded.sysctl.network.socketser_p2b;

import com.renrofen.tan.config.GlobalSettingIntRange;
import com.renrofen.tan.config.GlobalSettingString;
import com.renrofen.tan.config.GlobalSettingStringInetAddress;
import com.renrofen.tan.explain.ExceptionDescription;
import com.renrofen.tan.explain.Explain;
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
import org.osgi.service.component.annotations.Deactivate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScStaticSocketSerialManager {
	
	public static final GlobalSettingString PORT_NAMES = new GlobalSettingString("static-socket-serial.port-names", Optional.empty());
	/**
	 * Unlike the names, host and port are single values applied to every listed port.
	 */
	public static final GlobalSettingStringInetAddress SERVER_HOST = new GlobalSettingStringInetAddress("static-socket-serial.server-host", Optional.empty());
	public static final GlobalSettingIntRange SERVER_PORT = new GlobalSettingIntRange("static-socket-serial.server-port", 1000, 65535, Optional.empty());
	
	private FormattingLogger logger = new FormattingLoggerImpl() {
		@Override
		public Logger logger() {
			return LoggerFactory.getLogger(ScStaticSocketSerialManager.class);
		}
	};
	
	private List<ServiceRegistration<ScSocketSerialInfo>> services = new ArrayList<>();
	
	@Activate
	protected void activate(BundleContext ctx) {
		String[] array = PORT_NAMES.get().split(",");
		List<String> list = Arrays.stream(array).map(String::trim).filter((s) -> !s.isEmpty()).collect(Collectors.toList());
		String host = SERVER_HOST.get();
		int port = SERVER_PORT.get();
		for (String name : list) {
			try {
				// The constructor rejects a name longer than 32 UTF-8 bytes, and a null name or
				// host; the catch below logs that entry and moves on to the next.
				ScSocketSerialInfo ssi = new ScSocketSerialInfo(name, host, port);
				Dictionary<String, String> p = new Hashtable<>();
				p.put("name", name);
				p.put("host", host);
				// Service properties here are strings, so the port number is converted.
				p.put("port", Integer.toString(port));
				ServiceRegistration<ScSocketSerialInfo> svc = ctx.registerService(ScSocketSerialInfo.class, ssi, p);
				services.add(svc);
			} catch (Exception e) {
				ExceptionDescription ed = Explain.msg("could not register socket-serial-info\n");
				ed.msg("\twith name='%s' host='%s' port=='%s'", name, host, port).cause(e);
				logger.error(e, ed.getMessage());
			}
		}
	}
	
	@Deactivate
	protected void deactivate(BundleContext ctx) {
		// Unregisters every entry in the order it was registered, then empties the list.
		services.forEach(ServiceRegistration::unregister);
		services.clear();
	}
}
