package unnamed;

import android.app.Activity;
import android.app.AlertDialog;

/** The app's help. */
public class HelpUtils {
    /** Shows how the store works (its only caller). */
    public static void show(Activity activity) {
        new AlertDialog.Builder(activity).setTitle(R.string.menu_help).setMessage(R.string.store_help)
                .setPositiveButton(android.R.string.ok, null).show();
    }
}
