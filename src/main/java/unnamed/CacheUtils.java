package unnamed;

import java.io.File;

/** Where the app keeps its caches (artwork and the like); set once at start. */
public class CacheUtils {
    private static File cacheDir;

    public static void setCacheDir(File dir) {
        cacheDir = dir;
    }
}
