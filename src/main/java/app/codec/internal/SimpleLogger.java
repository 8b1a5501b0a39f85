/*
 * Logger that prints each message to standard output as the level, the name given at construction
 * and the text, for example "WARN: app.codec.BinaryBuffer: " followed by the message;
 * LoggerFactory falls back to it when LogConfig has no logger.
 */
package app.codec.internal;

import app.codec.log.Logger;

public final class SimpleLogger extends Logger {

    public SimpleLogger(String name) {
        prefix = "";
        prefix = name;
    }

    @Override
    public final void debug(String message) {
        System.out.println("DEBUG: " + prefix + ": " + message);
    }

    @Override
    public final void warn(String message) {
        System.out.println("WARN: " + prefix + ": " + message);
    }

    @Override
    public final void info(String message) {
        System.out.println("INFO: " + prefix + ": " + message);
    }

    @Override
    public final void error(String message) {
        System.out.println("ERROR: " + prefix + ": " + message);
    }

    private String prefix;
}
