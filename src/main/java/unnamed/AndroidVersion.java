package unnamed;

import android.os.Build;

/** Platform version checks. */
public class AndroidVersion {
    public static boolean isJellyBeanOrLater() {
        return Build.VERSION.SDK_INT >= 16;
    }

    /** Honeycomb brought the action bar. */
    public static boolean isHoneycombOrLater() {
        return Build.VERSION.SDK_INT >= 11;
    }

    /** Before Honeycomb the platform's own tabs suit the tag editor; later it draws its own. */
    public static boolean usesDefaultTabStyle() {
        return Build.VERSION.SDK_INT < 11;
    }

    public static boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= 21;
    }

    /** Dialogs keep their title bar from Honeycomb on (Holo and later themes). */
    public static boolean showsDialogTitle() {
        return Build.VERSION.SDK_INT >= 11;
    }

    public static boolean isIceCreamSandwichOrLater() {
        return Build.VERSION.SDK_INT >= 14;
    }

    public static boolean isKitKatOrLater() {
        return Build.VERSION.SDK_INT >= 19;
    }

    /** Devices whose storage was reached through /sdcard and /mnt/sdcard (before scoped storage). */
    public static boolean isLegacyStorage() {
        return Build.VERSION.SDK_INT < 29;
    }

    /** Devices of this size class get large (500 px) artwork. */
    public static boolean isNewApi() {
        return Build.VERSION.SDK_INT >= 21;
    }

    /** The system's navigation bar can overlay the window from KitKat on. */
    public static boolean supportsNavBar() {
        return Build.VERSION.SDK_INT >= 19;
    }
}
