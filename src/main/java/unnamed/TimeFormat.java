package unnamed;

import java.util.Locale;

/** Playing times as the player shows them. */
public class TimeFormat {
    /** m:ss (h:mm:ss from an hour, or always with withHours); negative times get a minus sign. */
    public static String formatTime(int ms, boolean withHours) {
        long secs = Math.abs((long) ms) / 1000;
        String sign = ms < 0 && secs > 0 ? "-" : "";
        if (withHours || secs >= 3600) {
            return String.format(Locale.US, "%s%d:%02d:%02d", sign, secs / 3600, secs / 60 % 60, secs % 60);
        }
        return String.format(Locale.US, "%s%d:%02d", sign, secs / 60, secs % 60);
    }
}
