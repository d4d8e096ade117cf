/*
 * Stand-in for the licence check, a service that can't be had here. It always refuses: the app
 * runs as a trial.
 */
package unnamed;

import android.content.Context;

public class TrialChecker {
    /** Whether the licence was confirmed: never. */
    public static final boolean valid = false;

    public static boolean isTrialVersion(Context context, boolean quiet) {
        return true;
    }
}
