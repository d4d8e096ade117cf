package unnamed;

import android.util.Log;

/** The app's log: one tag for every message. */
public class AppLog {
    private static final String TAG = "MusicPlayer";

    public static void log(String msg) {
        Log.d(TAG, msg);
    }
}
