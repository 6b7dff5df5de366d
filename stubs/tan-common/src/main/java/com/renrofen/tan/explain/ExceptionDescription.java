// Stand-in for the maker's framework library: written from its callers, not the original.
package com.renrofen.tan.explain;

import java.util.ArrayList;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.function.BiFunction;

/**
 * Collects the text, cause and further problems of a failure, then builds one exception from
 * them with {@link #create(BiFunction)}.
 */
public class ExceptionDescription {

    private final StringBuilder text = new StringBuilder();
    private final List<Throwable> suppressed = new ArrayList<>();
    private Throwable cause;

    ExceptionDescription() {
    }

    /**
     * Appends the printf-formatted text as is (no separator is added; callers put in their own
     * {@code \n} and {@code \t}). A format that does not fit its arguments is appended raw.
     */
    public ExceptionDescription msg(String fmt, Object... args) {
        try {
            text.append(String.format(fmt, args));
        } catch (IllegalFormatException e) {
            text.append(fmt);
        }
        return this;
    }

    public ExceptionDescription cause(Throwable cause) {
        this.cause = cause;
        return this;
    }

    /**
     * Records a further problem; {@link #create(BiFunction)} attaches it as suppressed.
     */
    public ExceptionDescription suppress(Throwable problem) {
        suppressed.add(problem);
        return this;
    }

    public String getMessage() {
        return text.toString();
    }

    public Throwable getCause() {
        return cause;
    }

    /**
     * Builds (does not throw) the exception: {@code ctor.apply(getMessage(), getCause())}. The
     * suppressed problems are added to the cause if there is one, otherwise to the result.
     */
    public <E extends Throwable> E create(BiFunction<String, Throwable, E> ctor) {
        E result = ctor.apply(getMessage(), cause);
        Throwable target = cause != null ? cause : result;
        for (Throwable problem : suppressed)
            if (problem != null && problem != target)
                target.addSuppressed(problem);
        return result;
    }
}
