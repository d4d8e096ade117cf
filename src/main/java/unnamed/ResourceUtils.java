package unnamed;

import android.content.Context;

/** The current theme's colours and drawables, read through the app's context. */
public class ResourceUtils {
    private static Context context;

    public static void setContext(Context ctx) {
        context = ctx.getApplicationContext();
    }
}
