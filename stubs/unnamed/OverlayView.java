/*
 * Stand-in for the ad network's banner view, which can't be had here: it loads and shows no ad.
 */
package unnamed;

import android.app.Activity;
import android.view.View;

public class OverlayView extends View {
    public OverlayView(Activity activity) {
        super(activity);
    }

    /** Loads a full-screen ad to show later; there is none to load. */
    public static void loadInterstitial(Activity activity) {
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void release() {
    }
}
