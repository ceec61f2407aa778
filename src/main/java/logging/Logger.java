/*
 * A static logging front end that sends everything to android.util.Log under one tag. A message is
 * passed through String.format only when arguments are given.
 */
package logging;

import android.util.Log;

public final class Logger {
    private static final String TAG = "MobileDialer";

    private Logger() {
    }

    private static String format(String message, Object... args) {
        if (message == null) {
            return "null";
        }
        // A message without arguments is logged as it is, so a literal '%' in it cannot break
        // formatting. A null message is logged as "null".
        return args == null || args.length == 0 ? message : String.format(message, args);
    }

    public static void error(Throwable throwable, String message) {
        Log.e(TAG, message, throwable);
    }

    public static void info(String message) {
        Log.i(TAG, format(message));
    }

    public static void debug(String message, Object... args) {
        Log.d(TAG, format(message, args));
    }

    /**
     * trace and verbose both log at verbose level.
     */
    public static void trace(String message, Object... args) {
        Log.v(TAG, format(message, args));
    }

    public static void verbose(String message, Object... args) {
        Log.v(TAG, format(message, args));
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, throwable.toString(), throwable);
    }
}
