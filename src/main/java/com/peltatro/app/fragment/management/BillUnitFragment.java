/*
 * Loads the billing units of the current session property from the REST client and lists them, one
 * row per unit with its amount due and status. onCreateView builds the header and back button,
 * creates the client and starts GetBillUnits. The response is parsed into BillUnit objects, which
 * BillUnitAdapter renders. Tapping a row opens a BillFragment for that unit in the fContent
 * container and puts the transaction on the back stack.
 */
package com.peltatro.app.fragment.management;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.peltatro.app.R;
import com.peltatro.app.fragment.BaseFragment;
import com.peltatro.app.fragment.BillFragment;
import com.peltatro.app.model.Session;
import com.peltatro.app.model.Unit;
import com.peltatro.sdk.client.RestClient;
import com.peltatro.sdk.client.RestClientAuthListener;
import com.peltatro.sdk.client.RestClientFactory;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillUnitFragment extends BaseFragment {
    /**
     * Created in onCreateView before the first request, so GetBillUnits must not run before the
     * view is built.
     */
    private RestClient restClient;

    public static BillUnitFragment newInstance() {
        return new BillUnitFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View convertView = inflater.inflate(R.layout.general_layout_list, container, false);
        ((TextView)convertView.findViewById(R.id.tvMenuTitle)).setText("UNITS");

        ImageView ivMenuLeftButton = (ImageView) convertView.findViewById(R.id.ivMenuLeftButton);
        ivMenuLeftButton.setImageResource(R.drawable.ic_left_arrow);
        ivMenuLeftButton.setVisibility(View.VISIBLE);
        ivMenuLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        restClient = RestClientFactory.createInstance(getContext());
        // The list stays empty until the asynchronous response arrives and an adapter is attached.
        GetBillUnits();

        return convertView;
    }

    /**
     * Requests units for Session.property.id; every successful response builds a new list and a
     * new adapter, so nothing is merged with earlier results.
     */
    private void GetBillUnits() {
        restClient.GetBillUnits(Session.property.id, new RestClientAuthListener() {
            @Override
            public void OnRefreshTokenSuccess(String token, String refresh_token) {
                super.OnRefreshTokenSuccess(token, refresh_token);
                // After a refreshed token is reported, the same request is sent again from the
                // start.
                GetBillUnits();
            }

            @Override
            public void OnSuccess(JSONObject response) {
                super.OnSuccess(response);
                View view = getView();
                // The response can arrive after the fragment's view is gone; getView() then
                // returns null and the response is ignored.
                if (view != null) {
                    try {
                        ArrayList<BillUnit> billUnitList = new ArrayList<>();
                        JSONArray units = response.getJSONArray("units");
                        int length = units.length();
                        // Every key is read with a throwing getter, so one unit missing any field,
                        // or a non-numeric amount, ends the parse and no adapter is set at all.
                        for (int i = 0; i < length; i++) {
                            JSONObject unit = units.getJSONObject(i);

                            String id = unit.getString("id");
                            String area_block = unit.getString("area_block");
                            String floor = unit.getString("floor");
                            String unit_no = unit.getString("unit_no");
                            String currency = unit.getString("currency");
                            double pending_amount = unit.getDouble("pending_amount");
                            double overdue_amount = unit.getDouble("overdue_amount");
                            billUnitList.add(new BillUnit(id, area_block, floor, unit_no, currency, pending_amount, overdue_amount));
                        }


                        ListView lvListView = (ListView) view.findViewById(R.id.lvListView);
                        lvListView.setAdapter(new BillUnitAdapter(getContext(), billUnitList));
                    } catch (JSONException e) {
                        // On a parse failure the trace is printed and the previous list, if any,
                        // stays on screen.
                        e.printStackTrace();
                    }

                }
            }
        });
    }

    /**
     * Adds the billing currency and the pending and overdue totals to the id, area/block, floor
     * and unit number passed on to Unit.
     */
    class BillUnit extends Unit {
        public String currency;
        public double pending_amount;
        public double overdue_amount;

        public BillUnit(String id, String area_block, String floor, String unitNo, String currency, double pending_amount, double overdue_amount) {
            super(id, area_block, floor, unitNo);
            this.currency = currency;
            this.pending_amount = pending_amount;
            this.overdue_amount = overdue_amount;
        }
    }

    /**
     * Renders BillUnit rows from the list it is given, using that list directly, so the row count
     * follows that list.
     */
    class BillUnitAdapter extends BaseAdapter {
        private Context context;
        private ArrayList<BillUnit> billUnits;

        public BillUnitAdapter(Context context, ArrayList<BillUnit> billUnits) {
            this.context = context;
            this.billUnits = billUnits;
        }

        @Override
        public int getCount() {
            return billUnits.size();
        }

        @Override
        public BillUnit getItem(int position) {
            return billUnits.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            convertView = LayoutInflater.from(context).inflate(R.layout.view_row_bill_unit, null);
            final BillUnit item = getItem(position);
            ((TextView) convertView.findViewById(R.id.tvUnitNo)).setText(item.unitNo);
            String type = "Area ";
            // Only apartment properties label the area as a block and show the floor; any other
            // type keeps the "Area " prefix and never makes tvFloor visible.
            if (Session.property.type.equals("apartment")) {
                type = "Block ";
                TextView tvFloor = (TextView) convertView.findViewById(R.id.tvFloor);
                tvFloor.setText("Floor " + item.floor);
                tvFloor.setVisibility(View.VISIBLE);
            }
            ((TextView) convertView.findViewById(R.id.tvBlock)).setText(type + item.area_block);
            DecimalFormat decimalFormat = new DecimalFormat("0.00");
            // Overdue takes precedence over pending: with overdue 12.5 and pending 40, the row
            // shows the currency followed by 12.50, with OVERDUE in themeColor9, and the pending
            // 40 is not shown. DecimalFormat "0.00" pads to two decimals, so 7 prints as 7.00.
            if (item.overdue_amount > 0.0) {
                ((TextView) convertView.findViewById(R.id.tvPrice)).setText(item.currency + " " + decimalFormat.format(item.overdue_amount));
                TextView tvStatus = (TextView) convertView.findViewById(R.id.tvStatus);
                tvStatus.setText("OVERDUE");
                int color = ContextCompat.getColor(context, R.color.themeColor9);
                tvStatus.setTextColor(color);
                convertView.findViewById(R.id.flLeftBar).setBackgroundColor(color);
            } else if (item.pending_amount > 0.0) {
                ((TextView) convertView.findViewById(R.id.tvPrice)).setText(item.currency + " " + decimalFormat.format(item.pending_amount));
                TextView tvStatus = (TextView) convertView.findViewById(R.id.tvStatus);
                tvStatus.setText("PENDING");
                int color = Color.BLACK;
                tvStatus.setTextColor(color);
                convertView.findViewById(R.id.flLeftBar).setBackgroundColor(color);
            } else {
                // Reached when neither amount is above zero, negative values included; the status
                // label is hidden.
                convertView.findViewById(R.id.tvStatus).setVisibility(View.GONE);

                // Without a currency the whole price block is hidden; otherwise the zero amount is
                // shown as the currency followed by 0.00.
                if (TextUtils.isEmpty(item.currency)) {
                    convertView.findViewById(R.id.llPrice).setVisibility(View.GONE);
                } else {
                    ((TextView) convertView.findViewById(R.id.tvPrice)).setText(item.currency + " 0.00");
                }
            }

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // item is final, so the listener captures this row's unit; the back stack
                    // entry lets back navigation return to this list.
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.fContent, BillFragment.newInstance(item));
                    transaction.addToBackStack(null);
                    transaction.commit();
                }
            });
            return convertView;
        }
    }
}
