package com.peltatro.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.peltatro.app.R;

/**
 * Adapter over a fixed array of dashboard items. Each item's position is also its id.
 */
public class DashboardAdapter extends BaseAdapter {
    private final Context context;
    private final DashboardItem[] menuItems;
    private final Listener listener;

    public DashboardAdapter(Context context, DashboardItem[] menuItems, Listener listener) {
        this.context = context;
        this.menuItems = menuItems;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return menuItems.length;
    }

    @Override
    public DashboardItem getItem(int position) {
        return menuItems[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.view_dashboard_item, null);
        }

        final DashboardItem item = getItem(position);

        // Icon and text are set only when the label is non-null. An iconResourceId of 0 leaves the
        // icon as the view already has it. A blank item clears both, as its view may be recycled.
        if (item.label != null) {
            ImageView icon = (ImageView) convertView.findViewById(R.id.ivIcon);
            TextView label = (TextView) convertView.findViewById(R.id.tvLabel);

            if (item.iconResourceId != 0)
                icon.setImageResource(item.iconResourceId);
            label.setText(item.label);
        } else {
            ((ImageView) convertView.findViewById(R.id.ivIcon)).setImageDrawable(null);
            ((TextView) convertView.findViewById(R.id.tvLabel)).setText(null);
        }

        // A menu value of 0 marks an entry with no action. It gets no click listener and its view
        // is disabled; a recycled view is enabled again for an entry with an action.
        if (item.menu != 0) {
            convertView.setEnabled(true);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.OnClickListener(item.menu);
                }
            });
        } else {
            convertView.setOnClickListener(null);
            convertView.setEnabled(false);
        }


        return convertView;
    }


    /**
     * The menu value is what Listener receives on click, and 0 means none.
     */
    public static class DashboardItem {
        int menu;
        String label;
        int iconResourceId;

        public DashboardItem(int menu, String label, int iconResourceId) {
            this.menu = menu;
            this.label = label;
            this.iconResourceId = iconResourceId;
        }
    }

    public interface Listener {
        void OnClickListener(int menu);
    }
}
