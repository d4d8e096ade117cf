package unnamed;

import android.content.Context;

/** The build's switches. */
public class FeatureFlags {
    /** Debug builds show extra toasts; this is a release build. */
    public static boolean isDebugMode() {
        return false;
    }

    // The edition: the free (trial) one sold through Google Play. What is sold stays behind its
    // purchase (DeviceUtils) and the licence (TrialChecker).

    /** Purchases go through Google Play billing. */
    public static boolean isGooglePlay() {
        return true;
    }

    /** Purchases go through the Amazon Appstore; not in this edition. */
    public static boolean isAmazonStore() {
        return false;
    }

    public static boolean isInAppBillingEnabled() {
        return true;
    }

    /** Asks before a purchase starts. */
    public static boolean isPurchaseConfirmRequired(Context context) {
        return true;
    }

    public static boolean isHomeButtonHidden(Context context) {
        return false;
    }

    /** The store's separate ad item; this edition sells the ad unlocker instead. */
    public static boolean isAdItemAvailable(Context context) {
        return false;
    }

    public static boolean isAdUnlockerAvailable(Context context) {
        return true;
    }

    public static boolean isUiUnlockerAvailable(Context context) {
        return true;
    }

    public static boolean isSoundUnlockerAvailable(Context context) {
        return true;
    }

    public static boolean isWidgetUnlockerAvailable(Context context) {
        return true;
    }

    public static boolean isEffectsUnlockerAvailable(Context context) {
        return true;
    }

    public static boolean isVisualizerUnlockerAvailable() {
        return true;
    }

    public static boolean isLyricsUnlockerAvailable() {
        return true;
    }

    public static boolean isSkinUnlockerAvailable() {
        return true;
    }

    public static boolean isFreeVersion() {
        return true;
    }

    public static boolean isTrial() {
        return true;
    }

    public static boolean isLite() {
        return false;
    }

    public static boolean isRestrictedVersion() {
        return false;
    }

    public static boolean isPlus() {
        return false;
    }

    /** The player's menu offers the store (its "Remove ads" item); this edition sells through it. */
    public static boolean isPremium(Context context) {
        return true;
    }

    /** Lyrics may be downloaded and installed beside the songs. */
    public static boolean canInstall(Context context) {
        return true;
    }

    // Sound effects built in (the paid ones stay behind their purchase).

    public static boolean isSfxMenuEnabled() {
        return true;
    }

    public static boolean isAm3dEnabled() {
        return true;
    }

    public static boolean isBgvEnabled() {
        return true;
    }

    public static boolean isXtalEnabled() {
        return true;
    }

    public static boolean hasAdvancedEffects() {
        return true;
    }

    public static boolean hasSurroundEffects() {
        return true;
    }

    public static boolean hasXtalEffect() {
        return true;
    }

    /** Shows the 20-band switch; using it needs DeviceUtils.isProBandAllowed. */
    public static boolean isProBandEnabled(Context context) {
        return true;
    }

    // Player layout choices.

    public static boolean isHideBottomBarAvailable() {
        return true;
    }

    public static boolean isHideExtraSpaceAvailable() {
        return true;
    }

    public static boolean isSimpleLayoutAvailable() {
        return true;
    }

    public static boolean isSearchAvailable(Context context) {
        return true;
    }

    public static boolean isSearchDisabled() {
        return false;
    }

    // Library browsers.

    /** The artist and album screens offer play all and shuffle all. */
    public static boolean isPlayAllEnabled() {
        return true;
    }

    /** The browsers' context menus offer the web look-up of artwork and information. */
    public static boolean isArtworkDownloadEnabled(Context context) {
        return true;
    }

    /** The folder browser comes back to each folder where it was scrolled. */
    public static boolean isStateRestoreEnabled() {
        return true;
    }
}
