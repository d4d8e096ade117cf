package unnamed;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A popup menu of ActionItems (icon and title, one row each) shown below a view; the listener
 * hears which item was chosen.
 */
public class ViewHandler {
    public interface OnActionItemClickListener {
        void onItemClick(ViewHandler source, int pos, int actionId);

        void onItemLongClick(ViewHandler source, int pos, int actionId);
    }

    private final Context context;
    private final LinearLayout list;
    private final PopupWindow window;
    private final ArrayList<View> itemViews = new ArrayList<View>();
    private OnActionItemClickListener listener;

    public ViewHandler(Context context) {
        this.context = context;
        list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setBackgroundColor(0xff303030);
        window = new PopupWindow(list, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        window.setBackgroundDrawable(new ColorDrawable(0));
        window.setOutsideTouchable(true);
    }

    public void addActionItem(final ActionItem item) {
        final int pos = itemViews.size();
        TextView row = new TextView(context);
        row.setText(item.title);
        row.setTextColor(0xffffffff);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(24, 16, 24, 16);
        row.setCompoundDrawablesWithIntrinsicBounds(item.icon, null, null, null);
        row.setCompoundDrawablePadding(16);
        row.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (listener != null) listener.onItemClick(ViewHandler.this, pos, item.actionId);
                if (item.dismiss) window.dismiss();
            }
        });
        row.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                if (listener != null) listener.onItemLongClick(ViewHandler.this, pos, item.actionId);
                return true;
            }
        });
        itemViews.add(row);
        list.addView(row);
    }

    public void setOnActionItemClickListener(OnActionItemClickListener l) {
        listener = l;
    }

    /** The row of the item at index (in the order added). */
    public View getItemView(int index) {
        return index >= 0 && index < itemViews.size() ? itemViews.get(index) : null;
    }

    /** Shows the menu below anchor. */
    public void showAt(View anchor) {
        window.showAsDropDown(anchor);
    }
}
