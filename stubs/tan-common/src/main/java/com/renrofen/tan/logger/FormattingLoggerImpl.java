// Stand-in for the maker's framework library: written from its callers, not the original.
package com.renrofen.tan.logger;

import java.util.IllegalFormatException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link FormattingLogger} over the slf4j logger returned by {@link #logger()}, which is fetched
 * anew on every call. The message is only formatted when the level is enabled; a format that does
 * not fit its arguments is logged raw.
 */
public abstract class FormattingLoggerImpl implements FormattingLogger {

    public FormattingLoggerImpl() {
    }

    /**
     * {@code LoggerFactory.getLogger(String.format(fmt, args))}.
     */
    public static Logger newLogger(String fmt, Object... args) {
        return LoggerFactory.getLogger(String.format(fmt, args));
    }

    /**
     * The logger every call goes to; subclasses may swap it at any time.
     */
    public abstract Logger logger();

    @Override
    public void trace(String fmt, Object... args) {
        Logger logger = logger();
        if (logger.isTraceEnabled())
            logger.trace(formatOrRaw(fmt, args));
    }

    @Override
    public void trace(Throwable t, String fmt, Object... args) {
        Logger logger = logger();
        if (logger.isTraceEnabled())
            logger.trace(formatOrRaw(fmt, args), t);
    }

    @Override
    public void debug(String fmt, Object... args) {
        Logger logger = logger();
        if (logger.isDebugEnabled())
            logger.debug(formatOrRaw(fmt, args));
    }

    @Override
    public void debug(Throwable t, String fmt, Object... args) {
        Logger logger = logger();
        if (logger.isDebugEnabled())
            logger.debug(formatOrRaw(fmt, args), t);
    }

    @Override
    public void info(String fmt, Object... args) {
        Logger logger = logger();
        if (logger.isInfoEnabled())
            logger.info(formatOrRaw(fmt, args));
    }

    @Override
    public void info(Throwable t, String fmt, Object... args) {
        Logger logger = logger();
        if (logger.isInfoEnabled())
            logger.info(formatOrRaw(fmt, args), t);
    }

    @Override
    public void warn(String fmt, Object... args) {
        Logger logger = logger();
        if (logger.isWarnEnabled())
            logger.warn(formatOrRaw(fmt, args));
    }

    @Override
    public void warn(Throwable t, String fmt, Object... args) {
        Logger logger = logger();
        if (logger.isWarnEnabled())
            logger.warn(formatOrRaw(fmt, args), t);
    }

    @Override
    public void error(String fmt, Object... args) {
        Logger logger = logger();
        if (logger.isErrorEnabled())
            logger.error(formatOrRaw(fmt, args));
    }

    @Override
    public void error(Throwable t, String fmt, Object... args) {
        Logger logger = logger();
        if (logger.isErrorEnabled())
            logger.error(formatOrRaw(fmt, args), t);
    }

    @Override
    public void log(FormattingLevel level, String fmt, Object... args) {
        switch (level) {
            case TRACE:
                trace(fmt, args);
                break;
            case DEBUG:
                debug(fmt, args);
                break;
            case INFO:
                info(fmt, args);
                break;
            case WARN:
                warn(fmt, args);
                break;
            case ERROR:
            default:
                error(fmt, args);
                break;
        }
    }

    private static String formatOrRaw(String fmt, Object[] args) {
        if (fmt == null)
            return "null";
        try {
            return String.format(fmt, args);
        } catch (IllegalFormatException e) {
            return fmt;
        }
    }
}
