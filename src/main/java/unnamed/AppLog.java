package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.util.Log;

/** The app's log: one tag for every message. */
public class AppLog {
    private static final String TAG = "MusicPlayer";

    public static void log(String msg) {
        Log.d(TAG, msg);
    }

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }

    public static void error(String msg) {
        Log.e(TAG, msg);
    }

    public static void info(String msg) {
        Log.i(TAG, msg);
    }

    /** String.format, for short texts the screens show. */
    public static String format(String format, Object... args) {
        return String.format(format, args);
    }

    /** Unregisters receiver; one that is not registered (any more) is ignored. */
    public static void unregisterReceiverSafely(Context context, BroadcastReceiver receiver) {
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            // not registered
        }
    }
}
