package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;

/** Tints made from colours. */
public class ColorUtils {
    public static ColorStateList createTintList(Context context, int color) {
        return ColorStateList.valueOf(color);
    }
}
