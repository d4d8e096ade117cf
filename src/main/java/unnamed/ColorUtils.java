package unnamed;

/** Colour arithmetic. */
public class ColorUtils {
    /** color with its alpha replaced by alpha (0-255). */
    public static int withAlpha(int color, int alpha) {
        return (alpha << 24) | (color & 0x00FFFFFF);
    }

    /** color with delta (-255..255) added to its alpha, kept within 0-255. */
    public static int adjustAlpha(int color, int delta) {
        return withAlpha(color, Math.max(0, Math.min(255, (color >>> 24) + delta)));
    }

    /** Each channel scaled down by amount (0 keeps the colour, 1 gives black). */
    public static int darken(int color, float amount) {
        return scale(color, 1f - amount, 0f);
    }

    /** Each channel moved towards white by amount (0 keeps the colour, 1 gives white). */
    public static int lighten(int color, float amount) {
        return scale(color, 1f - amount, 255f * amount);
    }

    /** The colour mixed with mid grey by amount (0 keeps the colour, 1 gives grey). */
    public static int blendWithGray(int color, float amount) {
        return scale(color, 1f - amount, 128f * amount);
    }

    /** Saturation multiplied by factor. */
    public static int adjustSaturation(int color, float factor) {
        float[] hsv = new float[3];
        android.graphics.Color.colorToHSV(color, hsv);
        hsv[1] = Math.max(0f, Math.min(1f, hsv[1] * factor));
        return android.graphics.Color.HSVToColor(color >>> 24, hsv);
    }

    /** Brightness (HSV value) moved by delta (-1..1). */
    public static int adjustBrightness(int color, float delta) {
        float[] hsv = new float[3];
        android.graphics.Color.colorToHSV(color, hsv);
        hsv[2] = Math.max(0f, Math.min(1f, hsv[2] + delta));
        return android.graphics.Color.HSVToColor(color >>> 24, hsv);
    }

    private static int scale(int color, float keep, float add) {
        int r = Math.round(((color >> 16) & 0xFF) * keep + add);
        int g = Math.round(((color >> 8) & 0xFF) * keep + add);
        int b = Math.round((color & 0xFF) * keep + add);
        return (color & 0xFF000000) | (Math.min(255, r) << 16) | (Math.min(255, g) << 8) | Math.min(255, b);
    }
}
