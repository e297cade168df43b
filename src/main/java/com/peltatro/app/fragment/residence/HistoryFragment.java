/*
 * Shows one unit's visitor history as an expandable list grouped by date. newInstance stores the
 * Unit in the arguments bundle, and onCreateView reads it back and sets up the list view. Every
 * onResume asks the REST client for that unit's histories. The response's "histories" object maps
 * each date key to an array of visitor records. These are parsed into History groups holding
 * Visitor children and handed to HistoryAdapter, which draws date headers and visitor rows. Groups
 * stay open, because header clicks only expand and every header render expands its group again.
 */
package com.peltatro.app.fragment.residence;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.peltatro.app.R;
import com.peltatro.app.fragment.BaseFragment;
import com.peltatro.app.model.Session;
import com.peltatro.app.model.Unit;
import com.peltatro.app.model.Visitor;
import com.peltatro.sdk.client.RestClient;
import com.peltatro.sdk.client.RestClientAuthListener;
import com.peltatro.sdk.client.RestClientFactory;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryFragment extends BaseFragment {
    /**
     * Key shared by newInstance, which writes the Unit, and onCreateView, which reads it back.
     */
    public static String INTENT_UNIT = "INTENT_UNIT";

    /**
     * Set in onCreateView from the arguments; GetHistories uses unit.id, so it relies on
     * onCreateView having run before onResume.
     */
    private Unit unit;
    /**
     * Kept as a field because the response callback sets its adapter and the adapter's
     * getGroupView expands its groups.
     */
    private ExpandableListView elvHistory;

    /**
     * Create the fragment through this method: onCreateView calls getParcelable on getArguments(),
     * so a fragment built with the plain constructor has no arguments to read.
     */
    public static HistoryFragment newInstance(Unit unit) {
        HistoryFragment f = new HistoryFragment();
        Bundle args = new Bundle();
        args.putParcelable(INTENT_UNIT, unit);
        f.setArguments(args);
        return f;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View convertView = inflater.inflate(R.layout.activity_history, container, false);

        ((TextView) convertView.findViewById(R.id.tvMenuTitle)).setText("VISITOR HISTORY");

        Bundle extras = getArguments();
        unit = extras.getParcelable(INTENT_UNIT);

        // The back arrow is set up only when the identity type is not "residence"; for residence
        // users the left button stays as the layout defines it.
        if (!Session.IDENTITY_TYPE.equals("residence")) {
            ImageView ivMenuLeftButton = (ImageView) convertView.findViewById(R.id.ivMenuLeftButton);
            ivMenuLeftButton.setImageResource(R.drawable.ic_left_arrow);
            ivMenuLeftButton.setVisibility(View.VISIBLE);
            ivMenuLeftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        elvHistory = (ExpandableListView) convertView.findViewById(R.id.elvHistory);
        // Returning true consumes the click, so the list's default expand/collapse toggle never
        // runs and a tapped header can only expand.
        elvHistory.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, final int groupPosition, long id) {
                elvHistory.expandGroup(groupPosition);
                return true;
            }
        });

        return convertView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Fetching here rather than in onCreateView reloads the list each time the fragment
        // resumes, with a fresh adapter replacing the old one.
        GetHistories();
    }

    private void GetHistories() {
        RestClient restClient = RestClientFactory.createInstance(getActivity());
        // On a successful token refresh the whole request is issued again from the start, so each
        // refresh adds one more call.
        restClient.GetHistories(unit.id, new RestClientAuthListener() {
            @Override
            public void OnRefreshTokenSuccess(String token, String refresh_token) {
                super.OnRefreshTokenSuccess(token, refresh_token);
                GetHistories();
            }

            @Override
            public void OnSuccess(JSONObject response) {
                super.OnSuccess(response);
                try {
                    // One formatter parses both the date keys and the visitor timestamps, so every
                    // key must be a full timestamp with a numeric zone offset. Locale.ENGLISH
                    // keeps parsing independent of the device language.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZ", Locale.ENGLISH);

                    ArrayList<History> historyList = new ArrayList<>();

                    JSONObject histories = response.getJSONObject("histories");
                    // Groups are added in the order keys() yields them; nothing here sorts them.
                    Iterator<String> dates = histories.keys();
                    while (dates.hasNext()) {
                        String date = dates.next();
                        JSONArray visitors = histories.getJSONArray(date);

                        int length = visitors.length();
                        ArrayList<Visitor> visitorList = new ArrayList<>();
                        for (int i = 0; i < length; i++) {
                            // Only ParseException is caught per visitor, so a visitor with a bad
                            // timestamp is skipped and the rest are kept. A missing key or a wrong
                            // type throws JSONException, which ends the whole parse at the outer
                            // catch before any adapter is set.
                            try {
                                JSONObject visitor = visitors.getJSONObject(i);

                                String id = visitor.getString("id");
                                String name = visitor.getString("name");
                                String car_plate = visitor.getString("car_plate");
                                String type = visitor.getString("type");
                                String datetime = visitor.getString("datetime");
                                String status = visitor.getString("status");
                                // An empty check-in or check-out string becomes null, which
                                // getChildView uses to leave tvIn unset and to keep the out fields
                                // hidden. "datetime" gets no such handling, so an empty value
                                // there drops the visitor.
                                String checkin_datetime = visitor.getString("checkin_datetime");
                                String checkout_datetime = visitor.getString("checkout_datetime");
                                boolean is_same_day = visitor.getBoolean("is_same_day");
                                boolean is_expired = visitor.getBoolean("is_expired");

                                String unit_id = visitor.getString("unit_id");
                                String unit_area_block = visitor.getString("unit_area_block");
                                String unit_no = visitor.getString("unit_no");
                                // Unit's constructor takes (id, area_block, floor, no), which is
                                // not the order the fields are read here.
                                String unit_floor = visitor.getString("unit_floor");

                                visitorList.add(new Visitor(id, name, car_plate, type, simpleDateFormat.parse(datetime), status,
                                        checkin_datetime.isEmpty()?null:simpleDateFormat.parse(checkin_datetime),
                                        checkout_datetime.isEmpty()?null:simpleDateFormat.parse(checkout_datetime),
                                        is_same_day, is_expired,
                                        new Unit(unit_id, unit_area_block, unit_floor, unit_no)));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }

                        // A date key that fails to parse drops its group along with all its
                        // visitors; a group whose visitors were all skipped still appears, with
                        // zero children.
                        try {
                            historyList.add(new History(simpleDateFormat.parse(date), visitorList));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }

                    // The adapter is replaced only after every group has been parsed, so a
                    // JSONException leaves whatever adapter was there before.
                    elvHistory.setAdapter(new HistoryAdapter(getActivity(), historyList));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * An inner class rather than a static one, because getGroupView calls the fragment's
     * elvHistory. The list it holds is built once in OnSuccess and is not changed afterwards.
     */
    private class HistoryAdapter extends BaseExpandableListAdapter {
        private Context context;
        private ArrayList<History> histories;

        public HistoryAdapter(Context context, ArrayList<History> histories) {
            this.context = context;
            this.histories = histories;
        }

        @Override
        public int getGroupCount() {
            return histories.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return histories.get(groupPosition).visitors.size();
        }

        @Override
        public History getGroup(int groupPosition) {
            return histories.get(groupPosition);
        }

        @Override
        public Visitor getChild(int groupPosition, int childPosition) {
            return histories.get(groupPosition).visitors.get(childPosition);
        }

        /**
         * Every group and child id is 0, and hasStableIds returns false, so the list cannot use
         * ids to track rows.
         */
        @Override
        public long getGroupId(int groupPosition) {
            return 0;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // A new header view is inflated on every call, and the convertView passed in for reuse
            // is ignored.
            convertView = LayoutInflater.from(context).inflate(R.layout.view_row_history_header, null);

            History item = getGroup(groupPosition);

            // This formatter uses the device locale, unlike the English one used for rows, so
            // month names follow the device language.
            SimpleDateFormat format = new SimpleDateFormat("d MMM yyyy");

            TextView tvDate = (TextView) convertView.findViewById(R.id.tvDate);
            tvDate.setText(format.format(item.date));

            // Expanding while drawing each header keeps every group open, working together with
            // the group click listener.
            elvHistory.expandGroup(groupPosition);

            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            // Rows are inflated fresh each time, so visibility changes made for one row, such as
            // hiding tvName, cannot carry over to another row.
            convertView = LayoutInflater.from(context).inflate(R.layout.view_row_visitor, null);

            Visitor item = getChild(groupPosition, childPosition);

            convertView.setBackgroundColor(ContextCompat.getColor(context, R.color.themeColor12));

            // One accent color serves both the left bar and the status text, so every row looks
            // the same whatever its status.
            int color = ContextCompat.getColor(context, R.color.themeColor8);

            convertView.findViewById(R.id.flLeftBar).setBackgroundColor(color);

            // Delivery rows have no separate name line: the name goes into the car-plate field and
            // tvName is hidden.
            if (item.type.equals("delivery")) { // delivery
                convertView.findViewById(R.id.tvName).setVisibility(View.GONE);
                ((TextView) convertView.findViewById(R.id.tvCarPlate)).setText(item.name);
            } else {
                ((TextView) convertView.findViewById(R.id.tvName)).setText(item.name);
                ((TextView) convertView.findViewById(R.id.tvCarPlate)).setText(item.car_plate);
            }

            // A type not listed below leaves the label empty.
            String type = "";
            switch (item.type) {
                case "delivery":
                    type = "Delivery";
                    break;
                case "pickup":
                    type = "Drop Off / Pickup";
                    break;
                case "parking":
                    type = "Parking";
                    break;
                case "overnight":
                    type = "Overnight Parking";
                    break;
                case "contractor":
                    type = "Contractor / Worker";
                    break;
            }
            ((TextView) convertView.findViewById(R.id.tvType)).setText(type);

            TextView tvStatus = ((TextView) convertView.findViewById(R.id.tvStatus));
            tvStatus.setText(item.status.toUpperCase());
            tvStatus.setTextColor(color);
            // The status is filled in and colored, but then hidden, so it never shows.
            tvStatus.setVisibility(View.GONE);

            convertView.findViewById(R.id.llInOut).setVisibility(View.VISIBLE);

            // "h:mma" gives the hour without a leading zero, followed by an English AM/PM marker.
            SimpleDateFormat format = new SimpleDateFormat("h:mma, d MMM yyyy", Locale.ENGLISH);

            if (item.checkin_datetime != null) {
                ((TextView) convertView.findViewById(R.id.tvIn)).setText(format.format(item.checkin_datetime));
            }
            // The out label and value are made visible only when a check-out time exists.
            if (item.checkout_datetime != null) {
                convertView.findViewById(R.id.tvOutLabel).setVisibility(View.VISIBLE);

                TextView tvOut = (TextView) convertView.findViewById(R.id.tvOut);
                tvOut.setText(format.format(item.checkout_datetime));
                tvOut.setVisibility(View.VISIBLE);

            }

            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Rows cannot be selected; the list is for display only.
            return false;
        }
    }

    /**
     * One group: the parsed date key and the visitors listed under it. getChildrenCount reads
     * visitors.size().
     */
    private class History {
        public Date date;
        public ArrayList<Visitor> visitors;

        public History(Date date, ArrayList<Visitor> visitors) {
            this.date = date;
            this.visitors = visitors;
        }
    }
}
