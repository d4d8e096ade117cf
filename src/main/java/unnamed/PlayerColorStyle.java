package unnamed;

import android.content.Context;

/**
 * The player screen's colour style (preference playbackwindow_background_preferences, 0-8):
 * 0 dark grey, 1 grey, 2 art-tinted, 3 art gradient, 4 black, 5 accent, 6 light, 7 light
 * art-tinted, 8 light art gradient. Styles 6-8 are light.
 */
public class PlayerColorStyle {
    public static int styleIndex = 3;
    /** 1 for the black style, 0 for the other dark ones, 2 for the light ones. */
    public static int themeIndex;

    private static final int[] PRIMARY = {0xFF303030, 0xFF909090, 0xFF303030, 0xFF404040, 0xFF000000,
            0xFF202020, 0xFFF0F0F0, 0xFFF0F0F0, 0xFFF0F0F0};
    private static final int DEFAULT_ACCENT = 0xFF0CB0C4;
    private static int accent = DEFAULT_ACCENT;

    public static void applyTheme(Context context, int style) {
        styleIndex = style < 0 || style >= PRIMARY.length ? 3 : style;
        themeIndex = isLightTheme(styleIndex) ? 2 : styleIndex == 4 ? 1 : 0;
    }

    /** Reads the accent colour choice. */
    public static void loadAccentColor(Context context) {
        AccentColors.refreshAccents(context);
        int[] colors = AccentColors.getAccentColors(context);
        accent = colors != null ? colors[0] : DEFAULT_ACCENT;
    }

    public static boolean isLightTheme(int style) {
        return style >= 6;
    }

    public static boolean isDarkTheme() {
        return !isLightTheme(styleIndex);
    }

    public static int accentColor() {
        return accent;
    }

    /** The style resource the tag editor opens in, to match the player. */
    public static int getThemeStyle() {
        return isDarkTheme() ? (themeIndex == 1 ? R.style.Theme_Black : R.style.Theme_Dark) : R.style.Theme_Light;
    }

    public static int defaultColor() {
        return PRIMARY[styleIndex];
    }

    public static int getPrimaryColor() {
        return PRIMARY[styleIndex];
    }

    public static int getStatusBarColor() {
        return ColorUtils.darken(PRIMARY[styleIndex], 0.2f);
    }

    public static int getBottomColor() {
        return ColorUtils.withAlpha(PRIMARY[styleIndex], 0xC0);
    }

    public static int getBackgroundDrawable() {
        return isDarkTheme() ? R.drawable.player_panel_dark : R.drawable.player_panel_light;
    }

    public static int getBottomDrawable() {
        return getBackgroundDrawable();
    }

    /** How art is put behind the player: 1 for the light styles (lightened), else 0. */
    public static int getEffectStyle() {
        return isDarkTheme() ? 0 : 1;
    }

    /** Artwork is decoded in full colour on screens denser than mdpi. */
    public static boolean isHighQuality() {
        return android.content.res.Resources.getSystem().getDisplayMetrics().density > 1f;
    }
}
