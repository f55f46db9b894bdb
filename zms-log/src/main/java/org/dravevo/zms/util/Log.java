/*
 * Static logging facade that forwards each call to one subclass instance found through
 * ServiceLoader when the class is initialized. The v, d, i, w, e and wtf helpers each fix a level
 * and pass through the private log methods. Those call logImpl on the loaded instance, or print a
 * notice to standard error when none was found.
 */
package org.dravevo.zms.util;

import java.util.ServiceLoader;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class Log
{

    /**
     * Levels rise from VERBOSE at 2 to ASSERT at 7, and logImpl receives the chosen value
     * unchanged.
     */
    public static final int VERBOSE = 2;
    public static final int DEBUG = 3;
    public static final int INFO = 4;
    public static final int WARN = 5;
    public static final int ERROR = 6;
    public static final int ASSERT = 7;

    /**
     * Set once in the static block and never reassigned, so every call goes to the same instance,
     * or to none if this is null.
     */
    private static final Log LOGGER;

    static
    {
        final var loggers = ServiceLoader.load(Log.class);

        // findFirst keeps only the first provider in ServiceLoader's iteration order, so any
        // further registered providers are ignored.
        LOGGER = loggers.findFirst().orElse(null);
    }

    /**
     * The two-argument helpers reach this with tr set to null.
     */
    protected abstract void logImpl(
        final int level,
        final String tag,
        final String msg,
        final Throwable tr
    );

    public static void v(@Nullable final String tag, @NotNull final String msg)
    {
        log(VERBOSE, tag, msg);
    }

    public static void v(
        @Nullable final String tag,
        @Nullable final String msg,
        @Nullable final Throwable tr
    )
    {
        log(VERBOSE, tag, msg, tr);
    }

    public static void d(@Nullable final String tag, @NotNull final String msg)
    {
        log(DEBUG, tag, msg);
    }

    public static void d(
        @Nullable final String tag,
        @Nullable final String msg,
        @Nullable final Throwable tr
    )
    {
        log(DEBUG, tag, msg, tr);
    }

    public static void i(@Nullable final String tag, @NotNull final String msg)
    {
        log(INFO, tag, msg);
    }

    public static void i(
        @Nullable final String tag,
        @Nullable final String msg,
        @Nullable final Throwable tr
    )
    {
        log(INFO, tag, msg, tr);
    }

    public static void w(@Nullable final String tag, @NotNull final String msg)
    {
        log(WARN, tag, msg);
    }

    public static void w(
        @Nullable final String tag,
        @Nullable final String msg,
        @Nullable final Throwable tr
    )
    {
        log(WARN, tag, msg, tr);
    }

    public static void w(@Nullable final String tag, @Nullable final Throwable tr)
    {
        log(WARN, tag, "", tr);
    }

    public static void e(@Nullable final String tag, @NotNull final String msg)
    {
        log(ERROR, tag, msg);
    }

    public static void e(
        @Nullable final String tag,
        @Nullable final String msg,
        @Nullable final Throwable tr
    )
    {
        log(ERROR, tag, msg, tr);
    }

    public static void wtf(@Nullable final String tag, @Nullable final String msg)
    {
        log(ASSERT, tag, msg);
    }

    public static void wtf(@Nullable final String tag, @NotNull final Throwable tr)
    {
        // tr must not be null, since getMessage is called on it directly, and the message it
        // returns may itself be null.
        log(ASSERT, tag, tr.getMessage(), tr);
    }

    public static void wtf(
        @Nullable final String tag,
        @Nullable final String msg,
        @Nullable final Throwable tr
    )
    {
        log(ASSERT, tag, msg, tr);
    }

    private static void log(
        final int level,
        final String tag,
        final String msg,
        final Throwable tr
    )
    {
        if (LOGGER != null)
        {
            LOGGER.logImpl(level, tag, msg, tr);
        }
        else
        {
            // This notice is printed again on every call, and the level, tag, message and
            // throwable of that call are dropped.
            System.err.println("No Log implementation loaded, cannot log!");
        }
    }

    private static void log(final int level, final String tag, final String msg)
    {
        log(level, tag, msg, null);
    }

}
