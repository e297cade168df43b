/*
 * Shows a unit's pending bill total and a list of its bills filtered by year. onCreateView reads
 * the Unit from the fragment arguments, builds a REST client and requests the unit summary. The
 * summary response fills in the pending amount and fills the year spinner, running from the
 * current year back to the unit's start year. Choosing a year, or resuming while the spinner
 * already has an adapter, requests that year's bills and binds them through the inner adapter.
 * Each row of that adapter opens the bill detail fragment. Management identities also get a
 * right-menu button that opens BillRecursiveFragment for the same unit.
 */
package com.peltatro.app.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatSpinner;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.peltatro.app.R;
import com.peltatro.app.fragment.management.BillRecursiveFragment;
import com.peltatro.app.model.Bill;
import com.peltatro.app.model.Session;
import com.peltatro.app.model.Unit;
import com.peltatro.sdk.client.RestClient;
import com.peltatro.sdk.client.RestClientAuthListener;
import com.peltatro.sdk.client.RestClientFactory;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillFragment extends BaseFragment {

    /**
     * Argument key: newInstance stores the Unit under it and onCreateView reads it back.
     */
    public static String INTENT_UNIT = "INTENT_UNIT";

    /**
     * Puts the unit into the arguments Bundle, which the framework keeps when it recreates the
     * fragment. Precondition: onCreateView expects these arguments, so create the fragment through
     * this method.
     */
    public static BillFragment newInstance(Unit unit) {
        BillFragment f = new BillFragment();
        Bundle args = new Bundle();
        args.putParcelable(INTENT_UNIT, unit);
        f.setArguments(args);
        return f;
    }

    /**
     * Assigned in onCreateView, then read by both REST calls and by the management button's click
     * handler.
     */
    private Unit unit;
    private RestClient restClient;
    /**
     * Year spinner. Its adapter stays null until the summary response arrives, and onResume checks
     * for that.
     */
    private AppCompatSpinner acsYear;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View convertView = inflater.inflate(R.layout.activity_bill, container, false);

        TextView tvMenuTitle = (TextView) convertView.findViewById(R.id.tvMenuTitle);
        tvMenuTitle.setText("BILLS");

        ImageView ivMenuLeftButton = (ImageView) convertView.findViewById(R.id.ivMenuLeftButton);
        ivMenuLeftButton.setImageResource(R.drawable.ic_left_arrow);
        ivMenuLeftButton.setVisibility(View.VISIBLE);
        ivMenuLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Only the "management" identity shows and wires the right button. The handler reads unit
        // when clicked, which is after the assignment below.
        if(Session.IDENTITY_TYPE.equals("management")){
            ImageView ivMenuRightButton = (ImageView) convertView.findViewById(R.id.ivMenuRightButton);
            ivMenuRightButton.setImageResource(R.drawable.ic_menu_navigation_blue);
            ivMenuRightButton.setVisibility(View.VISIBLE);
            ivMenuRightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentManager fragmentManager = getFragmentManager();
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.replace(R.id.fContent, BillRecursiveFragment.newInstance(unit));
                    transaction.addToBackStack(null);
                    transaction.commit();
                }
            });
        }

        Bundle extras = getArguments();
        // Throws if the arguments are missing, which is why newInstance is the intended entry
        // point.
        unit = (Unit) extras.getParcelable(INTENT_UNIT);

        acsYear = (AppCompatSpinner) convertView.findViewById(R.id.acsYear);

        restClient = RestClientFactory.createInstance(getContext());

        // Starts the chain: the summary response sets the spinner adapter, and the spinner's
        // selection listener then loads the first bill list.
        GetBillUnitSummary();

        return convertView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // On the first resume the summary has not arrived yet, so the adapter is null and GetBills
        // is skipped, since it needs a selected item. The list is reloaded only when the fragment
        // resumes with its view intact, for example after the host activity was paused.
        if(acsYear.getAdapter() != null){
            GetBills();
        }
    }

    private void GetBillUnitSummary() {
        restClient.GetBillUnitSummary(unit.id, new RestClientAuthListener(){

            @Override
            public void OnRefreshTokenSuccess(String token, String refresh_token) {
                super.OnRefreshTokenSuccess(token, refresh_token);
                // Once the auth listener reports a refreshed token, the same summary request is
                // issued again.
                GetBillUnitSummary();
            }

            @Override
            public void OnSuccess(JSONObject response) {
                super.OnSuccess(response);

                View view = getView();
                // The response can arrive after the view is destroyed. getView then returns null
                // and the response is dropped.
                if(view == null) return;

                Calendar startCalender = Calendar.getInstance();
                int thisYear = startCalender.get(Calendar.YEAR);

                ArrayList<String> years = new ArrayList<>();
                // The current year is always the first entry, so the spinner has an item even if
                // the summary parsing below fails.
                years.add(thisYear + "");

                try {
                    JSONObject summary = response.getJSONObject("summary");
                    String currency = summary.getString("currency");
                    double pendingAmount = summary.getDouble("pending_amount");
                    String start_datetime = summary.getString("start_datetime");

                    // "0.00" forces two decimals, so 12.5 shows as "12.50" and 3 as "3.00".
                    DecimalFormat decimalFormat = new DecimalFormat("0.00");

                    TextView tvPendingAmount = (TextView) view.findViewById(R.id.tvPendingAmount);
                    tvPendingAmount.setText(currency + " " + decimalFormat.format(pendingAmount));

                    // "ZZZ" parses numeric zone offsets such as +0800, which matches the datetime
                    // strings the server sends.
                    SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZ", java.util.Locale.ENGLISH);

                    try {
                        java.util.Date unitStartDatetime = format1.parse(start_datetime);

                        startCalender.setTime(unitStartDatetime);
                        int start_year = startCalender.get(Calendar.YEAR);

                        // Appends years in descending order from last year down to the start year,
                        // inclusive. If this year is Y and the start year is Y-2, the list becomes
                        // Y, Y-1, Y-2. If the start year is Y or later, the loop does not run.
                        for(int i = thisYear - 1; i >= start_year; i--){
                            years.add(i + "");
                        }

                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                ArrayAdapter<String> yearAdapter = new ArrayAdapter<String>(getContext(), R.layout.view_bill_year_spinner_item, years);
                yearAdapter.setDropDownViewResource(R.layout.view_bill_year_spinner_item);

                // The spinner's initial selection of position 0, the current year, triggers the
                // listener below. That is what issues the first GetBills.
                acsYear.setAdapter(yearAdapter);
                acsYear.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        GetBills();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
            }
        });
    }

    private void GetBills() {
        // Spinner entries are plain year strings, so parsing one back gives the year to query.
        int year = Integer.parseInt(this.acsYear.getSelectedItem().toString());

        SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZ", java.util.Locale.ENGLISH);
        Calendar calendar = Calendar.getInstance();

        // Builds the bounds of the whole calendar year in the device time zone. Example: year Y
        // gives Y-01-01 00:00:00 as the start. Adding one year and then subtracting one second
        // gives Y-12-31 23:59:59 as the end.
        calendar.set(year, Calendar.JANUARY, 1, 0, 0, 0);
        Date startDate = calendar.getTime();

        calendar.add(Calendar.YEAR, 1);
        calendar.add(Calendar.SECOND, -1);

        Date endDate = calendar.getTime();

        // Both bounds are sent in the same pattern the server uses for its own datetimes.
        restClient.GetBills(unit.id, format1.format(startDate), format1.format(endDate), new RestClientAuthListener(){

            @Override
            public void OnRefreshTokenSuccess(String token, String refresh_token) {
                super.OnRefreshTokenSuccess(token, refresh_token);
                // After a token refresh, repeats the request for the year that is selected at that
                // moment.
                GetBills();
            }

            @Override
            public void OnSuccess(JSONObject response) {
                super.OnSuccess(response);

                View view = getView();
                if(view == null) return;

                try {
                    ArrayList<Bill> billList = new ArrayList<>();

                    JSONArray bills = response.getJSONArray("bills");
                    int billLength = bills.length();

                    for(int i = 0; i < billLength; i++){
                        JSONObject bill = bills.getJSONObject(i);

                        String id = bill.getString("id");
                        String title = bill.getString("title");
                        String currency = bill.getString("currency");
                        double amount = bill.getDouble("amount");
                        String datetime = bill.getString("datetime");
                        String due_datetime = bill.getString("due_datetime");
                        String status = bill.getString("status");
                        // The server sends overdue as an integer, and only the value 1 counts as
                        // overdue.
                        boolean overdue = bill.getInt("overdue") == 1;

                        // The adapter is set only after the loop finishes. A missing field or an
                        // unparsable date in any bill goes to the catch blocks, and the previously
                        // shown list stays on screen.
                        billList.add(new Bill(id, title, currency, amount,
                                format1.parse(datetime),
                                format1.parse(due_datetime),
                                status, overdue));
                    }

                    ListView lvBill = (ListView) view.findViewById(R.id.lvBill);
                    // Every successful response replaces the adapter, so switching years swaps the
                    // whole list.
                    lvBill.setAdapter(new BillAdapter(getContext(), billList));

                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Read-only adapter over the bill list built in GetBills. Each row shows the bill's date,
     * title and amount, plus due-date styling for bills that are not verified.
     */
    class BillAdapter extends BaseAdapter {
        private Context context;
        private ArrayList<Bill> bills;

        public BillAdapter(Context context, ArrayList<Bill> bills) {
            this.context = context;
            this.bills = bills;
        }

        @Override
        public int getCount() {
            return this.bills.size();
        }

        @Override
        public Bill getItem(int position) {
            return this.bills.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated on each call. Views that the branch below changes therefore
            // start from the layout's defaults.
            convertView = LayoutInflater.from(context).inflate(R.layout.view_row_bill, null);

            SimpleDateFormat format1 = new SimpleDateFormat("d MMM yyyy", java.util.Locale.ENGLISH);
            // Day without a leading zero and a three-letter English month, shown in separate
            // views.
            SimpleDateFormat flDayFormat = new SimpleDateFormat("d", java.util.Locale.ENGLISH);
            SimpleDateFormat flMonthFormat = new SimpleDateFormat("MMM", java.util.Locale.ENGLISH);
            DecimalFormat decimalFormat = new DecimalFormat("0.00");

            final Bill item = this.getItem(position);

            TextView tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
            tvTitle.setText(item.title);

            TextView tvMonth = (TextView) convertView.findViewById(R.id.tvMonth);
            tvMonth.setText(flMonthFormat.format(item.datetime));

            TextView tvDate = (TextView) convertView.findViewById(R.id.tvDate);
            tvDate.setText(flDayFormat.format(item.datetime));

            TextView tvAmount = (TextView) convertView.findViewById(R.id.tvAmount);
            tvAmount.setText(item.currency + " " + decimalFormat.format(item.amount));

            // For verified bills, the due date and the bar colour are left at the layout's
            // defaults.
            if(!item.status.equals("verified")){
                TextView tvDueDate = (TextView) convertView.findViewById(R.id.tvDueDate);
                tvDueDate.setText("Due Date: " + format1.format(item.due_datetime));
                tvDueDate.setVisibility(View.VISIBLE);

                // An unpaid bill that is not overdue gets a black bar. An overdue one gets
                // themeColor9.
                int flLeftBarColor = Color.BLACK;

                if(item.overdue){
                    flLeftBarColor = ContextCompat.getColor(this.context, R.color.themeColor9);
                }

                convertView.findViewById(R.id.flLeftBar).setBackgroundColor(flLeftBarColor);
            }

            // Replaces fContent with the bill's detail fragment and adds the transaction to the
            // back stack, so Back returns to this list.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentManager fragmentManager = getFragmentManager();
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.replace(R.id.fContent, BillViewFragment.newInstance(item));
                    transaction.addToBackStack(null);
                    transaction.commit();
                }
            });

            return convertView;
        }
    }

}
