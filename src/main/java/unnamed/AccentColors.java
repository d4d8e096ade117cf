package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;

/**
 * The player's accent colour (preference player_accent_color): 0 none (the platform's colours),
 * 1 teal, 2 orange, 3 green, 4 pink, 5 blue.
 */
public class AccentColors {
    public static int colorMode;

    private static final int[] COLORS = {0, 0xFF0CB0C4, 0xFFFF8A00, 0xFF6CC04A, 0xFFE0457B, 0xFF3D7FE0};

    public static void refreshAccents(Context context) {
        try {
            colorMode = Integer.parseInt(AppUtils.prefs(context).getString("player_accent_color", "0"));
        } catch (NumberFormatException e) {
            colorMode = 0;
        }
    }

    /** {progress, pressed, thumb} colours of the accent, or null without one. */
    public static int[] getAccentColors(Context context) {
        if (colorMode <= 0 || colorMode >= COLORS.length) {
            return null;
        }
        int c = COLORS[colorMode];
        return new int[] {c, ColorUtils.darken(c, 0.3f), ColorUtils.lighten(c, 0.2f)};
    }

    /** Buttons: the accent when selected or pressed, white otherwise; null without an accent. */
    public static ColorStateList getButtonTint(Context context) {
        int[] c = getAccentColors(context);
        return c == null ? null : new ColorStateList(new int[][] {{android.R.attr.state_selected},
                {android.R.attr.state_pressed}, {}}, new int[] {c[0], c[1], 0xFFFFFFFF});
    }

    public static ColorStateList getProgressTint(Context context) {
        int[] c = getAccentColors(context);
        return c == null ? null : ColorStateList.valueOf(c[0]);
    }

    public static ColorStateList getThumbTint(Context context) {
        int[] c = getAccentColors(context);
        return c == null ? null : ColorStateList.valueOf(c[2]);
    }
}
