/*
 * Logging base whose short methods cascade into four empty sinks, so a subclass that overrides
 * nothing discards every message.
 */
package app.codec.log;

/**
 * Every short name hands on to a long one: debug and trace to logTrace, info to logInfo, warn and
 * warning to logWarning, error to logError. A subclass overrides either set to write its output.
 */
public abstract class Logger {

    /**
     * trace goes through debug, so a subclass that overrides debug also catches trace; warning
     * goes through warn the same way.
     */
    public void trace(String message) {
        debug(message);
    }

    public void warning(String message) {
        warn(message);
    }

    public void debug(String message) {
        logTrace(message);
    }

    public void info(String message) {
        logInfo(message);
    }

    public void warn(String message) {
        logWarning(message);
    }

    public void error(String message) {
        logError(message);
    }

    public void logTrace(String message) {
    }

    public void logInfo(String message) {
    }

    public void logWarning(String message) {
    }

    public void logError(String message) {
    }
}
