package unnamed;

import android.graphics.drawable.Drawable;

/** One entry of a QuickAction popup menu: its id, title and icon. */
public class ActionItem {
    final int actionId;
    final String title;
    final Drawable icon;
    /** Whether choosing the item closes the menu. */
    final boolean dismiss;

    public ActionItem(int actionId, String title, Drawable icon, boolean dismiss) {
        this.actionId = actionId;
        this.title = title;
        this.icon = icon;
        this.dismiss = dismiss;
    }
}
