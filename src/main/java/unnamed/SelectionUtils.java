package unnamed;

import java.util.Random;

/** Small array helpers for the screens' selections. */
public class SelectionUtils {
    private static final Random random = new Random();

    /** Shuffles list in place (Fisher-Yates). */
    public static void shuffle(long[] list) {
        if (list == null) {
            return;
        }
        for (int i = list.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            long t = list[i];
            list[i] = list[j];
            list[j] = t;
        }
    }

    /** Index of value in items, -1 when it is not there. */
    public static int indexOf(String[] items, String value) {
        for (int i = 0; items != null && i < items.length; i++) {
            if (items[i].equals(value)) {
                return i;
            }
        }
        return -1;
    }
}
