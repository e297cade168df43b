/*
 * Shows the units of the current property in a list and opens a visitor, residence or history
 * screen for a tapped unit, depending on the action string the fragment was created with.
 * newInstance stores that action in the arguments. onCreateView inflates the layout, starts the
 * unit request, reads the action and sets up the back arrow. The request's success callback parses
 * the "units" array into Unit objects and installs a UnitAdapter. The adapter's rows read the
 * fragment's action field to choose where a tap leads. Session.property supplies the id sent in
 * the request and the type used for row labels.
 */
package com.peltatro.app.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.peltatro.app.R;
import com.peltatro.app.fragment.residence.HistoryFragment;
import com.peltatro.app.model.Session;
import com.peltatro.app.model.Unit;
import com.peltatro.sdk.client.RestClient;
import com.peltatro.sdk.client.RestClientAuthListener;
import com.peltatro.sdk.client.RestClientFactory;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnitFragment extends BaseFragment {

    /**
     * Bundle key under which newInstance stores the action; onCreateView reads it back with the
     * same key.
     */
    public static String INTENT_ACTION = "INTENT_ACTION";

    /**
     * Action values are compared with equals; any other value still shows the back arrow but
     * leaves rows without a click handler.
     */
    public static String ACTION_UNIT = "ACTION_UNIT";
    public static String ACTION_VISITOR = "ACTION_VISITOR";
    public static String ACTION_HISTORY = "ACTION_HISTORY";

    /**
     * Set in onCreateView from the arguments; getView reads it for every row it binds.
     */
    private String action;

    private RestClient restClient;
    private ListView lvUnit;

    /**
     * Keeping the action in the arguments Bundle lets it come back when Android re-creates the
     * fragment from its arguments.
     */
    public static UnitFragment newInstance(String action) {
        UnitFragment f = new UnitFragment();
        Bundle args = new Bundle();
        args.putString(INTENT_ACTION, action);
        f.setArguments(args);
        return f;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View convertView = inflater.inflate(R.layout.general_layout_list, container, false);

        // A client is created on each view creation and then used by GetUnits.
        restClient = RestClientFactory.createInstance(getActivity());
        GetUnits();

        // Menubar
        TextView tvMenuTitle = (TextView) convertView.findViewById(R.id.tvMenuTitle);
        tvMenuTitle.setText("UNIT");

        Bundle extras = getArguments();
        action = extras.getString(INTENT_ACTION);

        // In history mode the back arrow is not shown; every other action gets a left arrow that
        // calls onBackPressed.
        if (!action.equals(ACTION_HISTORY)) {
            ImageView ivMenuLeftButton = (ImageView) convertView.findViewById(R.id.ivMenuLeftButton);
            ivMenuLeftButton.setImageResource(R.drawable.ic_left_arrow);
            ivMenuLeftButton.setVisibility(View.VISIBLE);
            ivMenuLeftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });
        }

        lvUnit = (ListView) convertView.findViewById(R.id.lvListView);

        return convertView;
    }


    /**
     * Requests the units of the property whose id is held in Session.property.
     */
    private void GetUnits() {
        restClient.GetUnits(Session.property.id, new RestClientAuthListener() {

            @Override
            public void OnRefreshTokenSuccess(String newAccessToken, String newRefreshToken) {
                // After a successful token refresh the whole request is issued again, so the unit
                // list is loaded with the new token.
                super.OnRefreshTokenSuccess(newAccessToken, newRefreshToken);
                GetUnits();
            }

            @Override
            public void OnSuccess(JSONObject jsonResponse) {
                super.OnSuccess(jsonResponse);

                // Each entry needs string fields id, area_block, unit_no and floor. A missing key
                // makes getString throw, which abandons the whole list: the trace is printed and
                // no adapter is set.
                try {
                    ArrayList<Unit> unitList = new ArrayList<>();
                    JSONArray jsonArray = jsonResponse.getJSONArray("units");
                    int len = jsonArray.length();
                    for (int i=0; i<len; i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        String id = jsonObject.getString("id");
                        String area_block = jsonObject.getString("area_block");
                        String unit_no = jsonObject.getString("unit_no");
                        String floor = jsonObject.getString("floor");
                        // The Unit constructor takes floor before unit_no, unlike the order in
                        // which the fields are read above.
                        unitList.add(new Unit(id,area_block,floor,unit_no));
                    }
                    // Each successful response installs a new adapter, which replaces any earlier
                    // list.
                    lvUnit.setAdapter( new UnitAdapter(getActivity(), unitList));
                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }
        });

    }

    /**
     * An inner class, so its rows can read the fragment's action and call getFragmentManager.
     */
    class UnitAdapter extends BaseAdapter {

        private final Context context;
        private final ArrayList<Unit> units;

        public UnitAdapter(Context context, ArrayList<Unit> units) {
            this.context = context;
            this.units = units;
        }

        @Override
        public int getCount() {
            return units.size();
        }

        @Override
        public Unit getItem(int i) {
            return units.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row position doubles as the item id.
            return i;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            // A recycled row view is reused as is; only a fresh one is inflated.
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.view_row_unit, null);
            }

            final Unit item = getItem(i);



            TextView tvUnitNo = (TextView) view.findViewById(R.id.tvUnitNo);
            tvUnitNo.setText(item.unitNo);

            // For example, type "apartment" with area_block "A" and floor "3" gives "Block A" and
            // a visible "Floor 3". Any other type gives "Area A" and leaves the floor view
            // untouched.
            String blockLabel = "Area ";
            if(Session.property.type.equals("apartment")) {
                blockLabel = "Block ";
                TextView tvFloor = (TextView) view.findViewById(R.id.tvFloor);
                tvFloor.setText("Floor "+item.floor);
                tvFloor.setVisibility(View.VISIBLE);
            }

            TextView tvBlock = (TextView) view.findViewById(R.id.tvBlock);
            tvBlock.setText(blockLabel + item.area_block);

            // Each branch replaces the fContent container with a screen for the tapped unit and
            // adds the transaction to the back stack, so pressing back returns to this list.
            if(action.equals(ACTION_VISITOR)){
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        FragmentTransaction ft = getFragmentManager().beginTransaction();
                        ft.replace(R.id.fContent,VisitorFragment.newInstance(item));
                        ft.addToBackStack(null);
                        ft.commit();
                    }
                });
            }

            else if(action.equals(ACTION_UNIT)){
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        FragmentTransaction ft = getFragmentManager().beginTransaction();
                        ft.replace(R.id.fContent,ResidenceFragment.newInstance(item));
                        ft.addToBackStack(null);
                        ft.commit();
                    }
                });
            }

            else if(action.equals(ACTION_HISTORY)){
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        FragmentTransaction ft = getFragmentManager().beginTransaction();
                        ft.replace(R.id.fContent,HistoryFragment.newInstance(item));
                        ft.addToBackStack(null);
                        ft.commit();
                    }
                });
            }

            return view;
        }
    }

}
