package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;

/** The theme's accent colours and tints. */
public class ColorUtils {
    /** The accent colours, the main one first. */
    public static int[] getAccentColors(Context context) {
        return new int[] {context.getColor(R.color.accent)};
    }

    public static ColorStateList createTintList(Context context, int color) {
        return ColorStateList.valueOf(color);
    }
}
