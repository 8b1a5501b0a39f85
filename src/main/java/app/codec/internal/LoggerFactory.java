/*
 * Returns the logger set in LogConfig when there is one, otherwise a new SimpleLogger named after
 * the requesting class.
 */
package app.codec.internal;

import app.codec.log.LogConfig;
import app.codec.log.Logger;

public final class LoggerFactory {
	
	private LoggerFactory() {
		
	}
	
    public static Logger getLogger(Class clazz) {
    	return LogConfig.logger != null ? LogConfig.logger : new SimpleLogger(clazz.getName());
    };
}
