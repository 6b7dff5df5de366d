/*
 * Fans out each call on one proxy to every registered listener of an interface type. Listeners sit
 * in a copy-on-write list made on the first add; after close, add and remove return false and
 * proxy calls do nothing.
 */
package com.zenmerel.newton.embedded.jshack.utility;

import com.google.common.reflect.Reflection;
import com.renrofen.tan.explain.ExceptionDescription;
import com.renrofen.tan.explain.Explain;
import com.renrofen.tan.logger.FormattingLogger;
import com.zenmerel.newton.embedded.jshack.JsHackException;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

public class Listeners<L> implements AutoCloseable {

	private boolean closed = false;
	private List<L> list = null;
	private FormattingLogger logger;
	private L proxy;
	private Class<?> type;

	@SuppressWarnings("unchecked")
	public Listeners(Class<?> listenerType, FormattingLogger fmtlog) {
		type = listenerType;
		logger = fmtlog;
		proxy = (L) Reflection.newProxy(listenerType, this::invoke);
	}

	public synchronized boolean addListener(L listener) {
		testListener(listener);
		if (closed)
			return false;
		if (list == null)
			list = new CopyOnWriteArrayList<>();
		// Duplicates are kept, so a listener added twice is called twice and needs two removes.
		list.add(listener);
		return true;
	}

	@Override
	public synchronized void close() {
		if (list != null)
			list.clear();
		list = null;
		logger = null;
		type = null;
		closed = true;
	}

	public L proxy() {
		return proxy;
	}

	public synchronized boolean removeListener(L listener) {
		testListener(listener);
		if (closed || (list == null))
			return false;
		return list.remove(listener);
	}

	/**
	 * Dispatch iterates the snapshot outside the lock, so adds and removes made during it do not
	 * affect the current round. Listeners that do not implement the method's declaring type are
	 * skipped; an exception from one listener, wrapped by Method.invoke, is logged and the others
	 * still run. Each call returns null.
	 */
	private Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		List<L> listeners;
		FormattingLogger log;
		// Takes the list and the logger under the lock but calls listeners without it.
		synchronized (this) {
			if (closed || (list == null))
				return null;
			listeners = list;
			log = logger;
		}
		for (L listener : listeners) {
			if (!method.getDeclaringClass().isInstance(listener))
				continue;
			try {
				method.invoke(listener, args);
			} catch (Exception e) {
				log.warn(e, "fault while notifing explorer-listeners");
			}
		}
		return null;
	}

	/**
	 * closed is tested first because close sets type to null.
	 */
	private void testListener(L listener) {
		Objects.requireNonNull(listener);
		// After close, add and remove return false for any listener.
		if (closed || type.isInstance(listener))
			return;
		ExceptionDescription ed = Explain.msg("invalid listener type\n");
		ed.msg("expected listener of type '%s' got '%s'", this.type, listener.getClass());
		throw ed.create(JsHackException::new);
	}
}
