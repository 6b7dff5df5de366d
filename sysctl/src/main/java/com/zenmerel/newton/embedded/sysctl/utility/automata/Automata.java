package com.zenmerel.newton.embedded.sysctl.utility.automata;

import com.renrofen.tan.logger.FormattingLogger;
import com.renrofen.tan.logger.FormattingLoggerImpl;
import com.renrofen.tan.util.TanUtil;

import java.util.Objects;
import java.util.function.Consumer;

import org.slf4j.Logger;

/**
 * A simple Automata<br>
 * Changes of a {@link Node} are reported to {@link Automata#logger}
 */
public class Automata {
	/**
	 * Lifecycle: init when a node is entered, iter to choose the next node, exit when it is left.
	 * If iter returns the same node, exit and init still run on it.
	 */
	public interface Node {

		/**
		 * @param prev the previous {@link Node}
		 * @param automata the current {@link Automata}
		 */
		public default void init(Node prev, Automata automata) {
		}

		/**
		 * @param automata the current {@link Automata}
		 * @return the next {@link Node}
		 */
		public Node iter(Automata automata);

		/**
		 * @param next the next {@link Node}
		 * @param automata the current {@link Automata}
		 */
		public default void exit(Node next, Automata automata) {
		}

		/**
		 * @return the name of the {@link Node}
		 */
		public default String name() {
			Class<?> dc = this.getClass().getDeclaringClass();
			String sn = this.getClass().getSimpleName();
			// For example, a nested class Bar inside Foo is named "Foo.Bar".
			return (dc != null ? new StringBuilder(dc.getSimpleName()).append(".").toString() : "") + sn;
		}
	}

	/**
	 * This field is the marker for terminating the automata.
	 */
	public final static Node TERMINAL = (_a) -> {return null;};

	/**
	 * Name of this {@link Automata}
	 */
	private String				name;

	/**
	 * Logger
	 */
	private FormattingLogger	logger;

	/**
	 * Handler for processing uncaught exceptions
	 */
	private Consumer<Exception>	handler;

	/**
	 * Attributes of the state
	 */
	private Node				prev;
	private Node				node;
	private Node				next;

	/**
	 * Flag if the Automata runs until the next {@link Node} is null
	 */
	private boolean				iterUntilNull;

	/**
	 * Constructs an {@link Automata}, without an exception-handler.
	 * 
	 * @param name the name of the automata
	 * @param initialNode the initial {@link Node}
	 * @param iterUntilNull automata will only terminate if next node is null
	 * @see #Automata(String, Node, boolean, Consumer)
	 */
	public Automata(String name, Node initialNode, boolean iterUntilNull) {
		this(name, initialNode, iterUntilNull, null);
	}

	/**
	 * @param name the name of the automata
	 * @param initialNode the initial {@link Node}
	 * @param iterUntilNull if this automata should iterate until the next {@link Node} is null
	 * @param handler the {@link Exception}-handler to use
	 */
	public Automata(String name, Node initialNode, boolean iterUntilNull, Consumer<Exception> handler) {
		TanUtil.checkUriSegment(name);

		this.name = Objects.requireNonNull(name);

		Objects.requireNonNull(initialNode);

		this.node = initialNode;
		this.iterUntilNull = iterUntilNull;
		this.handler = handler;
		this.logger = new FormattingLoggerImpl() {
			// The name also becomes part of the logger name, as sysctl.automata.<name>.
			private final Logger logger = newLogger("sysctl.automata.%s", name);

			@Override
			public Logger logger() {
				return logger;
			}
		};

		// A failing initial init is reported but does not abort construction; the automata still
		// starts at initialNode.
		try {
			initialNode.init(null, this);
		} catch (Exception e) {
			handle(e);
		}
	}

	/**
	 * Run the {@link Automata}
	 */
	public void iter() {
		try {
			// If iterUntilNull is false, each call makes at most one transition. If it is true,
			// the loop runs until some iter returns null, as TERMINAL does.
			do {
				// iterate
				next = node.iter(this);

				// A null next leaves the current node in place without calling exit, so the next
				// call iterates it again.
				if (next == null) {
					return;
				}

				logger.trace("%s | %s -> %s", name, node, next);

				// The old node is exited before the new one is entered. prev and node are updated
				// before init, so init sees the new state.
				node.exit(next, this);

				// update
				prev = node;
				node = next;

				node.init(prev, this);
			} while (iterUntilNull);
		} catch (Exception e) {
			// An exception ends this call. If init threw, node has already moved to the new node.
			handle(e);
		}
	}

	protected void handle(Exception e) {
		logger.error(e, "failure during automata-iteration");

		if (handler != null) {
			handler.accept(e);
		}
	}
}
