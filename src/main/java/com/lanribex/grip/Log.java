/*
 * Thin wrappers over android.util.Log that pass each message on only while Grip.isDebuggable() is
 * true, and drop it otherwise. Because that flag is false until Grip.setDebuggable runs, nothing
 * is logged before then. Each level has a plain and a Throwable overload with the same check.
 */
package com.lanribex.grip;

public class Log {
    /**
     * The flag is read on every call, so a later setDebuggable takes effect at once.
     */
    public static void i(String tag, String msg) {
        if (Grip.isDebuggable())
            android.util.Log.i(tag, msg);
    }

    public static void i(String tag, String msg, Throwable tr) {
        if (Grip.isDebuggable())
            android.util.Log.i(tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        if (Grip.isDebuggable())
            android.util.Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (Grip.isDebuggable())
            android.util.Log.e(tag, msg, tr);
    }

    public static void d(String tag, String msg) {
        if (Grip.isDebuggable())
            android.util.Log.d(tag, msg);
    }

    public static void d(String tag, String msg, Throwable tr) {
        if (Grip.isDebuggable())
            android.util.Log.d(tag, msg, tr);
    }

    public static void v(String tag, String msg) {
        if (Grip.isDebuggable())
            android.util.Log.v(tag, msg);
    }

    public static void v(String tag, String msg, Throwable tr) {
        if (Grip.isDebuggable())
            android.util.Log.v(tag, msg, tr);
    }

    public static void w(String tag, String msg) {
        if (Grip.isDebuggable())
            android.util.Log.w(tag, msg);
    }

    public static void w(String tag, String msg, Throwable tr) {
        if (Grip.isDebuggable())
            android.util.Log.w(tag, msg, tr);
    }
}
