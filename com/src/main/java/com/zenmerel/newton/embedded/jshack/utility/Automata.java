/*
 * Drives a state machine of Node states: iter asks the current node for a successor and, on a
 * non-null answer, calls exit on the old node, makes the successor current and calls init on it
 * with the old node as source. With iterUntilNull it keeps stepping until a node returns null;
 * otherwise each iter makes at most one step. Exceptions from any hook are logged and passed to
 * the optional handler.
 */
package com.zenmerel.newton.embedded.jshack.utility;

import com.renrofen.tan.logger.FormattingLogger;
import com.renrofen.tan.logger.FormattingLoggerImpl;
import com.renrofen.tan.util.TanUtil;

import java.util.Objects;
import java.util.function.Consumer;

import org.slf4j.Logger;

public class Automata {

	public static interface Node {

		default void exit(Node dst, Automata automata) {
		}

		default void init(Node src, Automata automata) {
		}

		Node iter(Automata automata);

		default String name() {
			Class<?> dc = getClass().getDeclaringClass();
			String sn = getClass().getSimpleName();
			return (dc != null ? dc.getSimpleName() + "." : "") + sn;
		}
	}

	/**
	 * Returns null every time, so a machine that reaches it stays there.
	 */
	public static final Node TERMINAL = (Automata automata) -> null;

	private Consumer<Exception> handler;
	private boolean iterUntilNull;
	private FormattingLogger logger;
	private String name;
	private Node next;
	private Node node;
	private Node prev;

	public Automata(String name, Node initialNode, boolean iterUntilNull) {
		this(name, initialNode, iterUntilNull, null);
	}

	public Automata(String name, Node initialNode, boolean iterUntilNull, Consumer<Exception> handler) {
		TanUtil.checkUriSegment(name);
		Objects.requireNonNull(name);
		Objects.requireNonNull(initialNode);
		this.name = name;
		this.node = initialNode;
		this.iterUntilNull = iterUntilNull;
		this.handler = handler;
		logger = new FormattingLoggerImpl() {
			private final Logger logger = FormattingLoggerImpl.newLogger("sysctl.automata.%s", name);

			@Override
			public Logger logger() {
				return logger;
			}
		};
		// The initial node's init receives a null source node.
		try {
			node.init(null, this);
		} catch (Exception e) {
			handle(e);
		}
	}

	public void iter() {
		try {
			do {
				next = node.iter(this);
				if (next == null)
					break;
				logger.trace("%s | %s -> %s", name, node, next);
				node.exit(next, this);
				prev = node;
				node = next;
				node.init(prev, this);
			} while (iterUntilNull);
		} catch (Exception e) {
			handle(e);
		}
	}

	protected void handle(Exception exception) {
		logger.error(exception, "failure during automata-iteration");
		if (handler != null)
			handler.accept(exception);
	}
}
