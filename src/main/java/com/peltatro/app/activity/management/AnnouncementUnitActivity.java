/*
 * Lets the user pick units from a list passed in the launching intent, shows each pick as a
 * removable chip in a flexbox, and returns the picks as the activity result. Any selection passed
 * in under INTENT_SELECTED is added again before the adapter is built, so those units start out
 * hidden from the list. The list shows only units not yet selected whose unitNo contains the
 * lowercased search term. Each change to the term or to the selection rebuilds that list through
 * getFilter and hands it to the adapter. Done returns selectedUnit with RESULT_OK; the back icon
 * leaves without setting a result.
 */
package com.peltatro.app.activity.management;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.flexbox.FlexboxLayout;
import com.peltatro.app.R;
import com.peltatro.app.model.Session;
import com.peltatro.app.model.Unit;
import com.library.view.NonScrollListView;

import java.util.ArrayList;

public class AnnouncementUnitActivity extends AppCompatActivity {

    private ArrayList<Unit> unitList;
    /**
     * Units chosen so far, in pick order. getFilter, isSelected and the chip remove buttons all
     * share this list, and it is what Done returns.
     */
    private ArrayList<Unit> selectedUnit = new ArrayList<>();

    private UnitAdapter unitAdapter;

    private FlexboxLayout flSelected;

    public static String INTENT_UNIT = "INTENT_UNIT";
    public static String INTENT_SELECTED = "INTENT_SELECTED";

    /**
     * Last search term, already lowercased; kept so that adding or removing a selection filters
     * again with the same term.
     */
    private String term = "";

    private TextWatcher filterListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Lowercased because getFilter compares it with a lowercased unitNo, so typing "B2"
            // matches a unit numbered "b201".
            term = s.toString().toLowerCase();
            unitAdapter.updateList(getFilter(term));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_management_announcement_unit);

        this.flSelected = (FlexboxLayout) findViewById(R.id.flSelected);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        toolbar.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        toolbar.findViewById(R.id.ivDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                i.putParcelableArrayListExtra(INTENT_SELECTED, selectedUnit);
                setResult(RESULT_OK, i);
                onBackPressed();
            }
        });

        Intent i = getIntent();
        // No default is given here, and getFilter iterates this list, so the caller must supply
        // INTENT_UNIT.
        this.unitList = i.getParcelableArrayListExtra(INTENT_UNIT);
        // Must run after flSelected is found, because addSelected adds a chip to it; the adapter
        // is used only inside chip click handlers, so creating it later is fine.
        ArrayList<Unit> oldSelectedUnit = i.getParcelableArrayListExtra(INTENT_SELECTED);
        if(oldSelectedUnit != null){
            for(Unit item : oldSelectedUnit){
                addSelected(item);
            }
        }

        // An empty term keeps every unit that is not already selected.
        this.unitAdapter = new UnitAdapter(this, getFilter(""));
        ((NonScrollListView)findViewById(R.id.lvUnit)).setAdapter(unitAdapter);

        ((EditText)findViewById(R.id.etSearch)).addTextChangedListener(filterListener);
    }

    /**
     * Returns a fresh list on each call, skipping selected units by id; for example, units "A1",
     * "A2" and "B1" with "A2" selected and the term "a" give ["A1"].
     */
    private ArrayList<Unit> getFilter(String term){
        ArrayList<Unit> filtered = new ArrayList<>();
        for(Unit item : this.unitList){
            if(isSelected(item.id))
                continue;

            if(term.isEmpty() || item.unitNo.toLowerCase().contains(term))
                filtered.add(item);
        }

        return filtered;
    }

    /**
     * Compares ids rather than object identity, so a Unit read from INTENT_SELECTED hides the
     * matching entry of unitList even when the two are different objects.
     */
    private boolean isSelected(String id){
        for(Unit u : selectedUnit){
            if(u.id.equals(id))
                return true;
        }

        return false;
    }

    /**
     * Records the unit and adds its chip. The chip's remove button later undoes both steps and
     * brings the unit back into the filtered list.
     */
    private void addSelected(final Unit selected){
        selectedUnit.add(selected);

        LayoutInflater inflater = LayoutInflater.from(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Right and bottom margins of 5 px space the chips apart as they wrap.
        layoutParams.setMargins(0, 0, 5, 5);

        final LinearLayout llSelected = (LinearLayout) inflater.inflate(R.layout.view_selected_announcement_unit, null);
        flSelected.addView(llSelected, layoutParams);

        TextView tvLabel = (TextView) llSelected.findViewById(R.id.tvLabel);
        tvLabel.setText(selected.unitNo);

        llSelected.findViewById(R.id.ivRemove).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes the exact object captured when the chip was made. Refiltering afterwards
                // shows the unit again if it matches the current term.
                selectedUnit.remove(selected);
                flSelected.removeView(llSelected);
                unitAdapter.updateList(getFilter(term));
            }
        });
    }

    /**
     * Holds whatever list updateList last gave it; it never filters by itself.
     */
    class UnitAdapter extends BaseAdapter {
        private Context context;
        private ArrayList<Unit> units;

        public UnitAdapter(Context context, ArrayList<Unit> units){
            this.context = context;
            this.units = units;
        }

        public void updateList(ArrayList<Unit> units){
            this.units = units;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return this.units.size();
        }

        @Override
        public Unit getItem(int position) {
            return this.units.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Unit item = getItem(position);
            convertView = LayoutInflater.from(this.context).inflate(R.layout.view_row_announcement_unit, null);

            TextView tvAreaBlock = (TextView) convertView.findViewById(R.id.tvAreaBlock);
            tvAreaBlock.setText(item.area_block);

            // The floor is shown only when the session's property type is "apartment"; otherwise
            // the row keeps the layout's default visibility.
            if(Session.property.type.equals("apartment")) {
                TextView tvFloor = (TextView) convertView.findViewById(R.id.tvFloor);
                tvFloor.setVisibility(View.VISIBLE);
                tvFloor.setText(item.floor);
            }

            TextView tvUnitNo = (TextView) convertView.findViewById(R.id.tvUnitNo);
            tvUnitNo.setText(item.unitNo);

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Refiltering right after adding makes the tapped unit drop out of the list at
                    // once.
                    addSelected(item);
                    updateList(getFilter(term));
                }
            });

            return convertView;
        }
    }
}
