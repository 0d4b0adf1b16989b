// Stand-in for the host platform API: written from this project's callers, not the host's source.
package org.jkiss.dbeaver;

import java.util.logging.Level;
import java.util.logging.Logger;

/** Writes through java.util.logging; debug goes to FINE. */
public class Log {
    private final Logger logger;

    private Log(String name) {
        this.logger = Logger.getLogger(name);
    }

    public static Log getLog(Class<?> type) {
        return new Log(type.getName());
    }

    public void debug(Object message) {
        logger.log(Level.FINE, String.valueOf(message));
    }

    public void debug(Object message, Throwable error) {
        logger.log(Level.FINE, String.valueOf(message), error);
    }

    public void info(Object message) {
        logger.log(Level.INFO, String.valueOf(message));
    }

    public void warn(Object message) {
        logger.log(Level.WARNING, String.valueOf(message));
    }

    public void error(Object message) {
        logger.log(Level.SEVERE, String.valueOf(message));
    }

    public void error(Object message, Throwable error) {
        logger.log(Level.SEVERE, String.valueOf(message), error);
    }
}
