// Stand-in for the maker's framework library: written from its callers, not the original.
package com.renrofen.tan.logger;

/**
 * Logging with printf-style formats ({@code %s}, {@code %d}, {@code %02x} ...), not slf4j's
 * {@code {}} placeholders. Arguments beyond those the format uses are ignored.
 */
public interface FormattingLogger {

    void trace(String fmt, Object... args);

    void trace(Throwable t, String fmt, Object... args);

    void debug(String fmt, Object... args);

    void debug(Throwable t, String fmt, Object... args);

    void info(String fmt, Object... args);

    void info(Throwable t, String fmt, Object... args);

    void warn(String fmt, Object... args);

    void warn(Throwable t, String fmt, Object... args);

    void error(String fmt, Object... args);

    void error(Throwable t, String fmt, Object... args);

    /**
     * Logs at the given level, as the method of that name would.
     */
    void log(FormattingLevel level, String fmt, Object... args);
}
