package unnamed;

import android.graphics.Bitmap;

/** Colours taken from artwork, to tint the player around it. */
public class PaletteExtractor {
    /** count colours: the average colour of count horizontal bands, top to bottom. */
    public static int[] extractPalette(Bitmap bitmap, int count) {
        int[] colors = new int[count];
        for (int i = 0; i < count; i++) {
            colors[i] = average(bitmap, 0, bitmap.getHeight() * i / count, bitmap.getWidth(),
                    Math.max(1, bitmap.getHeight() / count));
        }
        return colors;
    }

    /** The average colour of the row (mode 2) or column (mode 1) at pos (0-1) of the artwork. */
    public static int extractPaletteAt(Bitmap bitmap, float pos, int mode) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        return mode == 1 ? average(bitmap, Math.min(w - 1, (int) (pos * w)), 0, 1, h)
                : average(bitmap, 0, Math.min(h - 1, (int) (pos * h)), w, 1);
    }

    private static int average(Bitmap bitmap, int x, int y, int w, int h) {
        long r = 0, g = 0, b = 0, n = 0;
        int stepX = Math.max(1, w / 16);
        int stepY = Math.max(1, h / 16);
        for (int j = y; j < Math.min(y + h, bitmap.getHeight()); j += stepY) {
            for (int i = x; i < Math.min(x + w, bitmap.getWidth()); i += stepX) {
                int c = bitmap.getPixel(i, j);
                r += (c >> 16) & 0xFF;
                g += (c >> 8) & 0xFF;
                b += c & 0xFF;
                n++;
            }
        }
        return n == 0 ? 0xFF000000 : 0xFF000000 | (int) (r / n) << 16 | (int) (g / n) << 8 | (int) (b / n);
    }
}
