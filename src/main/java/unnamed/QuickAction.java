/*
 * Builds a vertical list of rows, one per ActionItem, inside a focusable PopupWindow.
 * addActionItem adds the rows in order and wires each row's click and long-click to the listener.
 * getItemView finds a row again by its action id. Rows should be added before showAt shows the
 * window below an anchor.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A popup menu of ActionItems (icon and title, one row each) shown below a view; the listener
 * hears which item was chosen.
 */
public class QuickAction {
    public interface OnActionItemClickListener {
        void onItemClick(QuickAction source, int pos, int actionId);

        void onItemLongClick(QuickAction source, int pos, int actionId);
    }

    private final Context context;
    private final LinearLayout list;
    private final PopupWindow window;
    private OnActionItemClickListener listener;

    public QuickAction(Context context) {
        this.context = context;
        list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        // The grey comes from the list itself; the window's own background is a fully transparent
        // colour.
        list.setBackgroundColor(0xff303030);
        window = new PopupWindow(list, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        window.setBackgroundDrawable(new ColorDrawable(0));
        window.setOutsideTouchable(true);
    }

    public void addActionItem(final ActionItem item) {
        // The row's index at the time it is added; rows are only ever appended, so it stays the
        // row's position in the list.
        final int pos = list.getChildCount();
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(24, 16, 24, 16);
        // The tag is the boxed action id. findViewWithTag compares tags with equals, so
        // getItemView can find the row by id. With duplicate ids, the first matching row is
        // returned.
        row.setTag(item.actionId);
        ImageView image = new ImageView(context);
        image.setId(com.selneria.jetaudio.R.id.menu_item_image);
        image.setImageDrawable(item.icon);
        row.addView(image);
        TextView text = new TextView(context);
        text.setId(com.selneria.jetaudio.R.id.menu_item_text);
        text.setText(item.title);
        text.setTextColor(0xffffffff);
        text.setPadding(16, 0, 0, 0);
        row.addView(text);
        row.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (listener != null) listener.onItemClick(QuickAction.this, pos, item.actionId);
                // The popup closes only for items whose dismiss flag is set; the listener is told
                // either way.
                if (item.dismiss) window.dismiss();
            }
        });
        row.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                if (listener != null) listener.onItemLongClick(QuickAction.this, pos, item.actionId);
                // Returning true consumes the long press, so no click follows it.
                return true;
            }
        });
        list.addView(row);
    }

    public void setOnActionItemClickListener(OnActionItemClickListener l) {
        listener = l;
    }

    /** The row of the item with actionId (its image menu_item_image, its title menu_item_text). */
    public View getItemView(int actionId) {
        return list.findViewWithTag(actionId);
    }

    /** Shows the menu below anchor. */
    public void showAt(View anchor) {
        window.showAsDropDown(anchor);
    }
}
