package unnamed;

import android.content.Context;

import java.util.Collections;

/** Purchase and device state, set up once at the app's start. */
public class DeviceUtils {
    public static final String AD_UNLOCKER_SKU = "adunlocker_plugin_v1_basic";
    public static final String UI_UNLOCKER_SKU = "ui_unlocker_plugin_v1_basic";
    public static final String SOUND_UNLOCKER_SKU = "sound_unlocker_plugin_v1_basic";
    public static final String WIDGET_UNLOCKER_SKU = "widget_unlocker_plugin_v1_basic";
    public static final String EFFECTS_UNLOCKER_SKU = "effects_unlocker_plugin_v1_basic";
    public static final String VISUALIZER_UNLOCKER_SKU = "visualizer_unlocker_plugin_v1_basic";
    public static final String LYRICS_UNLOCKER_SKU = "lyrics_unlocker_plugin_v1_basic";
    public static final String SKIN_UNLOCKER_SKU = "skin_unlocker_plugin_v1_basic";
    /** The sound plug-ins sold in their own screens (BGV and XTAL). */
    public static final String storeProductId = "bgv_plugin_v1_basic";
    public static final String xtalProductId = "xtal_plugin_v1_basic";

    /** Cleared for the whole process once billing fails to start. */
    public static boolean billingAvailable = true;

    /** What the store last reported as owned. */
    private static Inventory inventory = new Inventory(Collections.<String>emptySet());

    public static void init(Context ctx) {
        setInventory(BillingHelper.getInventory());
    }

    /** Takes the owned items from a store inventory answer (a restore). */
    public static void setInventory(Inventory owned) {
        inventory = owned;
    }

    private static boolean owns(String sku) {
        return inventory.hasPurchase(sku);
    }

    public static boolean isAdUnlockerPurchased(Context context) {
        return owns(AD_UNLOCKER_SKU);
    }

    public static boolean isUiUnlockerPurchased(Context context) {
        return owns(UI_UNLOCKER_SKU);
    }

    public static boolean isSoundUnlockerPurchased(Context context) {
        return owns(SOUND_UNLOCKER_SKU);
    }

    public static boolean isWidgetUnlockerPurchased(Context context) {
        return owns(WIDGET_UNLOCKER_SKU);
    }

    public static boolean isEffectsUnlockerPurchased() {
        return owns(EFFECTS_UNLOCKER_SKU);
    }

    public static boolean isVisualizerUnlockerPurchased() {
        return owns(VISUALIZER_UNLOCKER_SKU);
    }

    public static boolean isLyricsUnlockerPurchased() {
        return owns(LYRICS_UNLOCKER_SKU);
    }

    public static boolean isSkinUnlockerPurchased() {
        return owns(SKIN_UNLOCKER_SKU);
    }

    /** The BGV plug-in. */
    public static boolean isUnlocked() {
        return owns(storeProductId);
    }

    public static boolean isXtalPurchased() {
        return owns(xtalProductId);
    }

    /** The 20-band equalizer comes with the sound unlocker. */
    public static boolean isProBandAllowed(Context context) {
        return isSoundUnlockerPurchased(context);
    }

    /** Free speed control comes with the sound unlocker. */
    public static boolean isSpeedControlEnabled(Context context) {
        return isSoundUnlockerPurchased(context);
    }

    /** The player's artwork background choices come with the UI unlocker. */
    public static boolean isBackgroundEnabled(Context context) {
        return isUiUnlockerPurchased(context);
    }
}
