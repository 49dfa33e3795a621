/*
 * Implements the platform Log by passing each level, with or without a throwable, to
 * android.util.Log under one fixed tag, so every message from this class carries that tag.
 */
package net.jallelio.textone.platform;

/**
 * Log over android.util.Log, under one tag.
 */
public class AndroidLog implements Log {

    private static final String TAG = "TextOne";

    /**
     * True only when the system's log level for the tag admits DEBUG, which it does not by
     * default; the debug methods below log without checking this.
     */
    public boolean isDebugEnabled() {
        return android.util.Log.isLoggable(TAG, android.util.Log.DEBUG);
    }

    public void debug(String message) {
        android.util.Log.d(TAG, message);
    }

    public void debug(String message, Throwable t) {
        android.util.Log.d(TAG, message, t);
    }

    public void info(String message) {
        android.util.Log.i(TAG, message);
    }

    public void info(String message, Throwable t) {
        android.util.Log.i(TAG, message, t);
    }

    public void warn(String message) {
        android.util.Log.w(TAG, message);
    }

    public void warn(String message, Throwable t) {
        android.util.Log.w(TAG, message, t);
    }

    public void error(String message) {
        android.util.Log.e(TAG, message);
    }

    public void error(String message, Throwable t) {
        android.util.Log.e(TAG, message, t);
    }
}
