package com.zenmerel.newton.embedded.sysctl.utility.annotation;

import com.google.common.collect.ImmutableMap;
import com.renrofen.tan.explain.ExceptionDescription;
import com.renrofen.tan.explain.Explain;
import com.zenmerel.newton.embedded.sysctl.SysCtlException;
import com.zenmerel.newton.embedded.sysctl.message.event.ScCommandID;
import com.zenmerel.newton.embedded.sysctl.message.event.ScComponentID;
import com.zenmerel.newton.embedded.sysctl.message.event.ScEvent;
import com.zenmerel.newton.embedded.sysctl.system.chain.ScChain;
import com.zenmerel.newton.embedded.sysctl.system.component.ScComponentBase;
import com.zenmerel.newton.embedded.sysctl.system.component.ScComponentType;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * This class provides methods to lookup the {@link ScCommandID CommandID}-Annotations of {@link ScComponentBase Components}.
 */
public class Annotations {
	/**
	 * Both per-class caches are filled lazily and are only read or written inside the synchronized
	 * lookup methods.
	 */
	private static Map<Class<?>, Map<ScCommandID, Object>>	CMD_IDS	= new HashMap<>();
	private static Map<Class<?>, ScComponentID>				COM_IDS	= new HashMap<>();

	/**
	 * Returns a map that with key: {@link ScCommandID} and value: {@link ScChain.EventListener} {@link Field} / {@link Method}
	 * 
	 * @param component the {@link ScComponentBase}
	 * @return an immutable and unmodifiable {@link Map}
	 */
	public static synchronized Map<ScCommandID, Object> getCmdID(Class<?> component) {
		Map<ScCommandID, Object> ret = null;

		// A class is scanned once; later calls return the same shared immutable map.
		if ((ret = CMD_IDS.get(component)) != null){
			return ret;
		}

		ret = new HashMap<>();

		// continue looking in superclasses; an ID the subclass already handles keeps its handler
		for (Class<?> cType = component; cType != null; cType = cType.getSuperclass()) {
			findCmdID(cType, ret);
		}
		// If validation throws during the walk, the partial map is discarded and nothing is cached
		// for the class.
		ret = ImmutableMap.copyOf(ret);
		CMD_IDS.put(component, ret);

		return ret;
	}

	/**
	 * @param component a {@link ScComponentBase}
	 * @return the component id of the given class {@link ScComponentType.ScComponentIdentity}
	 */
	public static synchronized ScComponentID getComID(Class<?> component) {
		ScComponentID id = null;

		// Only found IDs are cached, so a class without the annotation throws again on every call.
		if ((id = COM_IDS.get(component)) != null){
			return id;
		}

		// The annotation must sit on the class itself; one on a superclass is not found.
		ScComponentType.ScComponentIdentity annotation = component
				.getDeclaredAnnotation(ScComponentType.ScComponentIdentity.class);

		if (annotation != null) {
			id = annotation.value();
			COM_IDS.put(component, id);
			return id;
		}

		ExceptionDescription ed = Explain.msg("%s derivating missing ID\n", ScComponentType.class);
		ed.msg("expected class '%s' to be annotated with '%s'", component, ScComponentType.ScComponentIdentity.class);
		throw ed.create(SysCtlException::new);
	}

	// search for fields and methods annotated with ReceiveCommand(s) and add them to the given map
	private static void findCmdID(Class<?> type, Map<ScCommandID, Object> map) {
		for (Field f : type.getDeclaredFields()) {
			ScComponentBase.ReceiveCommands rcs = f.getAnnotation(ScComponentBase.ReceiveCommands.class);

			if (rcs != null) {
				// The member is validated before any of its IDs are added to the map.
				checkCmdIDField(f);
				for (ScComponentBase.ReceiveCommand rc : rcs.value()) {
					map.putIfAbsent(rc.value(), f);
				}
			}

			// A member carrying both annotations gets entries from both. Within one class, a
			// duplicate ID keeps whichever member reflection returns first.
			ScComponentBase.ReceiveCommand rc = f.getAnnotation(ScComponentBase.ReceiveCommand.class);

			if (rc != null) {
				checkCmdIDField(f);
				map.putIfAbsent(rc.value(), f);
			}
		}

		for (Method m : type.getDeclaredMethods()) {
			ScComponentBase.ReceiveCommands rcs = m.getAnnotation(ScComponentBase.ReceiveCommands.class);

			if (rcs != null) {
				checkCmdIDMethod(m);
				for (ScComponentBase.ReceiveCommand rc : rcs.value()) {
					map.putIfAbsent(rc.value(), m);
				}
			}

			ScComponentBase.ReceiveCommand rc = m.getAnnotation(ScComponentBase.ReceiveCommand.class);

			if (rc != null) {
				checkCmdIDMethod(m);
				map.putIfAbsent(rc.value(), m);
			}
		}
	}

	private static void checkCmdIDField(Field f) {
		if (Modifier.isStatic(f.getModifiers())) {
			throw new SysCtlException("method cannot be static", null);
		}

		if (Modifier.isAbstract(f.getModifiers())) {
			throw new SysCtlException("method cannot be abstract", null);
		}

		// The field type must be EventListener or a subtype of it.
		if (!(ScChain.EventListener.class.isAssignableFrom(f.getType()))) {
			throw new SysCtlException("field is an EventListener", null);
		}
	}

	private static void checkCmdIDMethod(Method m) {
		if (Modifier.isStatic(m.getModifiers())) {
			throw new SysCtlException("method cannot be static", null);
		}

		if (Modifier.isAbstract(m.getModifiers())) {
			throw new SysCtlException("method cannot be abstract", null);
		}

		Class<?>[] args = m.getParameterTypes();

		// The parameter type must be exactly ScEvent; subclasses and supertypes are rejected.
		if (args.length != 1 || args[0] != ScEvent.class) {
			ExceptionDescription ed = Explain.msg("invalid method signature");
			ed.msg("'%s' must take only one argument of type '%s'", m, ScEvent.class);
			throw ed.create(SysCtlException::new);
		}
	}

	private Annotations() {
	}
}
