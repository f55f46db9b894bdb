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
            case 2:
                logger.trace(msg, tr);
                break;
            case 3:
                logger.debug(msg, tr);
                break;
            case 4:
                logger.info(msg, tr);
                break;
            case 5:
                logger.warn(msg, tr);
                break;
            case 6:
                logger.error(msg, tr);
                break;
            case 7:
                logger.fatal(msg, tr);
                break;
            default:
                // An unmapped level is reported once at fatal under this class's tag; level 7
                // always matches a case, so this call cannot recurse further.
                logImpl(7, LOG_TAG, "Tried to log unknown level: " + level, null);
                break;
        }
    }
}
