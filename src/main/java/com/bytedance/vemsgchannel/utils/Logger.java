/*
 * Offers static logging calls that all do nothing unless setDebug(true) was called. v, d, w and e
 * forward the message to an optional listener and to logcat, tagged with the calling method's name
 * and the current thread. fi and fe instead search the stack for the first frame outside this
 * class and log its class, method, file and line at info or error level. The flag and listener are
 * plain statics set by the two setters.
 */
package com.bytedance.vemsgchannel.utils;

import android.util.Log;

public class Logger {
    public static final String BASE_TAG = "VeMessageChannelClient";

    private static LogListener sLogListener;
    private static boolean DEBUG = false;

    public static void v(String msg) {
        if (DEBUG) {
            if (sLogListener != null) {
                sLogListener.onVerbose(BASE_TAG, msg);
            }
            Log.v(BASE_TAG, getMethodName() + ": " + msg + " [" + Thread.currentThread() + "]");
        }
    }

    public static void d(String msg) {
        if (DEBUG) {
            if (sLogListener != null) {
                sLogListener.onDebug(BASE_TAG, msg);
            }
            Log.d(BASE_TAG, getMethodName() + ": " + msg + " [" + Thread.currentThread() + "]");
        }
    }

    public static void w(String msg) {
        if (DEBUG) {
            if (sLogListener != null) {
                sLogListener.onWarn(BASE_TAG, msg);
            }
            Log.w(BASE_TAG, getMethodName() + ": " + msg + " [" + Thread.currentThread() + "]");
        }
    }

    public static void e(String msg) {
        if (DEBUG) {
            if (sLogListener != null) {
                sLogListener.onError(BASE_TAG, msg);
            }
            Log.e(BASE_TAG, getMethodName() + ": " + msg + " [" + Thread.currentThread() + "]");
        }
    }

    public static void setDebug(boolean isDebug) {
        DEBUG = isDebug;
    }

    public static void setLogListener(LogListener callback) {
        sLogListener = callback;
    }

    /**
     * The fixed index counts frames from the top of the trace, so it names the right caller only
     * when getMethodName is called directly from v, d, w or e.
     */
    private static String getMethodName() {
        final int position = 4;
        final StackTraceElement[] ste = Thread.currentThread().getStackTrace();
        return ste[position].getMethodName();
    }

    /**
     * Logs the message at info level with the caller's location, when debug is on.
     */
    public static void fi(String tag, String msg) {
        if (!DEBUG) {
            return;
        }
        StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        int offset = getStackOffset(elements);

        // Normally this runs once, with i = 1, logging elements[offset + 1], the first frame
        // outside Logger; e.g. if fi is at index 2 and its caller at 3, offset is 2 and
        // elements[3] is logged.
        for (int i = (offset + 1) > elements.length ? (elements.length - offset - 1) : 1; i > 0; i--) {
            int stackIndex = i + offset;
            if (stackIndex >= elements.length) {
                continue;
            }

            StackTraceElement element = elements[stackIndex];
            String className = getSimpleClassName(element.getClassName());
            String methodName = element.getMethodName();
            int lineNumber = element.getLineNumber();

            Log.i(tag, className + "." + methodName + " (" + element.getFileName() + ":" + lineNumber + ") | " + msg);
        }
    }

    /**
     * Logs the message at error level with the caller's location, when debug is on.
     */
    public static void fe(String tag, String msg) {
        if (!DEBUG) {
            return;
        }
        StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        int offset = getStackOffset(elements);

        for (int i = (offset + 1) > elements.length ? (elements.length - offset - 1) : 1; i > 0; i--) {
            int stackIndex = i + offset;
            if (stackIndex >= elements.length) {
                continue;
            }

            StackTraceElement element = elements[stackIndex];
            String className = getSimpleClassName(element.getClassName());
            String methodName = element.getMethodName();
            int lineNumber = element.getLineNumber();

            Log.e(tag, className + "." + methodName + " (" + element.getFileName() + ":" + lineNumber + ") | " + msg);
        }
    }

    /**
     * Keeps the text after the last dot, so "a.b.Foo" gives "Foo"; a name with no dot is returned
     * whole.
     */
    private static String getSimpleClassName(String className) {
        return className.substring(className.lastIndexOf(".") + 1);
    }

    /**
     * Returns the index just before the first non-Logger frame at or after index 2, or -1 if every
     * such frame belongs to Logger.
     */
    private static int getStackOffset(StackTraceElement[] trace) {
        for (int i = 2; i < trace.length; i++) {
            StackTraceElement e = trace[i];
            String name = e.getClassName();
            if (!name.equals(Logger.class.getName())) {
                return --i;
            }
        }
        return -1;
    }

    public interface LogListener {
        void onVerbose(String tag, String msg);

        void onDebug(String tag, String msg);

        void onInfo(String tag, String msg);

        void onWarn(String tag, String msg);

        void onError(String tag, String msg);

        void onError(String tag, String msg, Throwable th);
    }
}
