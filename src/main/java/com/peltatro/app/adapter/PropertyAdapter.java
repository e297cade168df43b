/*
 * Shows an array of properties as rows with name, address and an optional unit number, reusing row
 * views when the list offers them. A tapped row's property goes to the Listener given at
 * construction.
 */
package com.peltatro.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.peltatro.app.R;
import com.peltatro.app.model.Property;

public class PropertyAdapter extends BaseAdapter {
    private final Context context;
    private final Property[] menuItems;
    private Listener listener;

    public PropertyAdapter(Context context, Property[] menuItems, Listener listener) {
        this.context = context;
        this.menuItems = menuItems;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return menuItems.length;
    }

    @Override
    public Property getItem(int position) {
        return menuItems[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A row is inflated, with no parent, only when no recycled view is offered.
            convertView = LayoutInflater.from(context).inflate(R.layout.view_property_item, null);
        }

        final Property item = getItem(position);
        ((TextView) convertView.findViewById(R.id.tvName)).setText(item.name);
        ((TextView) convertView.findViewById(R.id.tvAddress)).setText(item.address);

        // The unit row is VISIBLE only for a property with a unit, so a recycled row drops the
        // unit of the property it showed before.
        if (item.unit != null) {
            convertView.findViewById(R.id.llUnitNo).setVisibility(View.VISIBLE);
            ((TextView) convertView.findViewById(R.id.tvUnitNo)).setText(item.unit.unitNo);
        } else {
            convertView.findViewById(R.id.llUnitNo).setVisibility(View.GONE);
        }

        // The listener is set again on each bind, so a recycled row reports the property it now
        // shows and not the one it was created for.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.OnClick(item);
            }
        });

        return convertView;
    }

    public interface Listener {
        void OnClick(Property property);
    }
}
