package unnamed;

import android.content.Context;

/** Purchase and device state, set up once at the app's start. */
public class DeviceUtils {
    public static void init(Context ctx) {
    }
}
