// Stand-in for the quick-action popup (net.londatiga.android, not served by any registry here):
// shows its items with icon and title under the anchor, and reports a tap to the listener.
package net.londatiga.android;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a focusable popup of icon-and-title rows under the anchor on each show. A tap reports the
 * row's position and action id to the listener, then closes the popup unless the item is sticky.
 */
public class QuickAction {
    public interface OnActionItemClickListener {
        void onItemClick(QuickAction source, int pos, int actionId);
    }

    private final Context context;
    private final int orientation;
    private final List<ActionItem> items = new ArrayList<ActionItem>();
    private OnActionItemClickListener listener;
    private PopupWindow window;

    /** orientation 1 lists the items one under the other, any other value side by side. */
    public QuickAction(Context context, int orientation) {
        this.context = context;
        this.orientation = orientation;
    }

    public void addActionItem(ActionItem item) {
        items.add(item);
    }

    public void setOnActionItemClickListener(OnActionItemClickListener listener) {
        this.listener = listener;
    }

    public void show(View anchor) {
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(orientation == 1 ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        for (int i = 0; i < items.size(); i++) {
            final int pos = i;
            final ActionItem item = items.get(i);
            LinearLayout row = new LinearLayout(context);
            ImageView icon = new ImageView(context);
            icon.setImageDrawable(item.getIcon());
            row.addView(icon);
            TextView title = new TextView(context);
            title.setText(item.getTitle());
            row.addView(title);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) listener.onItemClick(QuickAction.this, pos, item.getActionId());
                    if (!item.isSticky()) dismiss();
                }
            });
            list.addView(row);
        }
        window = new PopupWindow(list, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        window.showAsDropDown(anchor);
    }

    public void dismiss() {
        if (window != null) window.dismiss();
    }
}
