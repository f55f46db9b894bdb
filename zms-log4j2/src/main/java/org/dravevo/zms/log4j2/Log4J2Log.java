package org.dravevo.zms.log4j2;

import org.dravevo.zms.util.Log;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Bridges the Log facade onto Log4j 2 loggers.
 */
public class Log4J2Log extends Log {
    private static final String LOG_TAG = Log4J2Log.class.getSimpleName();

    @Override
    protected void logImpl(int level, String tag, String msg, Throwable tr) {
        // One Log4j logger per tag, looked up on every call.
        Logger logger = LogManager.getLogger(tag);
        // Numeric levels 2..7 map to trace, debug, info, warn, error and fatal
        switch (level) {
            case VERBOSE:
                logger.trace(msg, tr);
                break;
            case DEBUG:
                logger.debug(msg, tr);
                break;
            case INFO:
                logger.info(msg, tr);
                break;
            case WARN:
                logger.warn(msg, tr);
                break;
            case ERROR:
                logger.error(msg, tr);
                break;
            case ASSERT:
                logger.fatal(msg, tr);
                break;
            default:
                // An unmapped level is reported once at fatal under this class's tag; ASSERT
                // always matches a case, so this call cannot recurse further.
                logImpl(ASSERT, LOG_TAG, "Tried to log unknown level: " + level, null);
                break;
        }
    }
}
