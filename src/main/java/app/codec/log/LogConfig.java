/*
 * Holds one shared, publicly assignable Logger, which is null until set.
 */
package app.codec.log;

/** The logger every LoggerFactory.getLogger call shares once it is set. */
public final class LogConfig {
    public static Logger logger;

    private LogConfig() {
    }
}
