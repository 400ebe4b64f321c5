/*
 * Static wrappers over android.util.Log for warn, debug, info and error. Overloads taking an
 * object build the tag from its class name, message-only overloads use DEBUG_TAG as the tag, and
 * both end in the String-tag overloads, which put DEBUG_TAG in front of the tag. Warn, debug and
 * info log a throwable's message as a second line; error passes the throwable itself to Log.e and
 * also prints its stack trace.
 */
package ru.lanmeno.shtrafy.util;

import android.util.Log;

public class Logger {
    /**
     * Prefix added to every tag; since the message-only overloads also pass it as the tag, their
     * tag becomes "Shtrafy Lanmeno: Shtrafy Lanmeno: ".
     */
    public static final String DEBUG_TAG = "Shtrafy Lanmeno: ";

    public static void warn(Object obj, String msg) {
        // obj must be non-null; getName gives the fully qualified class name, so the tag reads
        // like "Shtrafy Lanmeno: ru.lanmeno.shtrafy.SomeClass".
        warn(obj.getClass().getName(), msg);
    }

    public static void warn(Object obj, String msg, Throwable throwable) {
        warn(obj.getClass().getName(), msg, throwable);
    }

    public static void debug(Object obj, String msg) {
        debug(obj.getClass().getName(), msg);
    }

    public static void debug(Object obj, String msg, Throwable throwable) {
        debug(obj.getClass().getName(), msg, throwable);
    }

    public static void info(Object obj, String msg) {
        info(obj.getClass().getName(), msg);
    }

    public static void info(Object obj, String msg, Throwable throwable) {
        info(obj.getClass().getName(), msg, throwable);
    }

    public static void error(Object obj, String msg) {
        error(obj.getClass().getName(), msg);
    }

    public static void error(Object obj, String msg, Throwable throwable) {
        error(obj.getClass().getName(), msg, throwable);
    }

    public static void warn(String tag, String msg) {
        Log.w(DEBUG_TAG + tag, msg);
    }

    /**
     * Only the throwable's message is logged, not its stack trace, and only when it has one; info
     * behaves the same way.
     */
    public static void warn(String tag, String msg, Throwable throwable) {
        Log.w(DEBUG_TAG + tag, msg);
        if (throwable != null && throwable.getMessage() != null) {
            Log.w(DEBUG_TAG + tag, throwable.getMessage());
        }
    }

    public static void debug(String tag, String msg) {
        Log.d(DEBUG_TAG + tag, msg);
    }

    public static void debug(String tag, String msg, Throwable throwable) {
        Log.d(DEBUG_TAG + tag, msg);
        // A throwable without a message adds no second line, as in warn and info.
        if (throwable != null && throwable.getMessage() != null) {
            Log.d(DEBUG_TAG + tag, throwable.getMessage());
        }
    }

    public static void info(String tag, String msg) {
        Log.i(DEBUG_TAG + tag, msg);
    }

    public static void info(String tag, String msg, Throwable throwable) {
        Log.i(DEBUG_TAG + tag, msg);
        if (throwable != null && throwable.getMessage() != null) {
            Log.i(DEBUG_TAG + tag, throwable.getMessage());
        }
    }

    public static void error(String tag, String msg) {
        Log.e(DEBUG_TAG + tag, msg);
    }

    /**
     * throwable must be non-null, because its stack trace is printed after the log call.
     */
    public static void error(String tag, String msg, Throwable throwable) {
        Log.e(DEBUG_TAG + tag, msg, throwable);
        // The stack trace goes to the standard error stream in addition to the copy Log.e already
        // writes.
        throwable.printStackTrace();
    }

    /**
     * Passing DEBUG_TAG as the tag means the String-tag overload prefixes it a second time.
     */
    public static void warn(String msg) {
        warn(DEBUG_TAG, msg);
    }

    public static void warn(String msg, Throwable throwable) {
        warn(DEBUG_TAG, msg, throwable);
    }

    public static void debug(String msg) {
        debug(DEBUG_TAG, msg);
    }

    public static void debug(String msg, Throwable throwable) {
        debug(DEBUG_TAG, msg, throwable);
    }

    public static void info(String msg) {
        info(DEBUG_TAG, msg);
    }

    public static void info(String msg, Throwable throwable) {
        info(DEBUG_TAG, msg, throwable);
    }

    public static void error(String msg) {
        error(DEBUG_TAG, msg);
    }

    public static void error(String msg, Throwable throwable) {
        error(DEBUG_TAG, msg, throwable);
    }
}
