/*
 * Lists a unit's recurring bills and lets the user add or remove them. The list is refetched in
 * onResume, which also runs when the user comes back from the add form through the back stack. The
 * plus button swaps in BillRecursiveFormFragment. A successful fetch parses the "recursive" array
 * into RecursiveBill objects and installs a new RecursiveBillAdapter. Each row opens a dialog with
 * a single Remove action, which calls the server and drops the row locally on success. Every
 * request is repeated after a token refresh.
 */
package com.peltatro.app.fragment.management;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.peltatro.app.DialogActivity;
import com.peltatro.app.R;
import com.peltatro.app.fragment.BaseFragment;
import com.peltatro.app.model.RecursiveBill;
import com.peltatro.app.model.Unit;
import com.peltatro.sdk.client.RestClient;
import com.peltatro.sdk.client.RestClientAuthListener;
import com.peltatro.sdk.client.RestClientFactory;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillRecursiveFragment extends BaseFragment {
    /**
     * Arguments key for the Unit; it has the same value as the form fragment's key.
     */
    public static String INTENT_UNIT = "INTENT_UNIT";
    private RestClient restClient;

    private Unit unit;

    public static BillRecursiveFragment newInstance(Unit unit) {
        BillRecursiveFragment f = new BillRecursiveFragment();
        Bundle args = new Bundle();
        args.putParcelable(INTENT_UNIT, unit);
        f.setArguments(args);
        return f;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View convertView = inflater.inflate(R.layout.general_layout_list, container, false);
        TextView tvMenuTitle = (TextView) convertView.findViewById(R.id.tvMenuTitle);
        tvMenuTitle.setText("REPEAT BILLS");

        Bundle extras = getArguments();
        // The unit is needed by GetRecursiveBills and is passed on to the add form.
        unit = extras.getParcelable(INTENT_UNIT);

        ImageView ivMenuLeftButton = (ImageView) convertView.findViewById(R.id.ivMenuLeftButton);
        ivMenuLeftButton.setImageResource(R.drawable.ic_left_arrow);
        ivMenuLeftButton.setVisibility(View.VISIBLE);
        ivMenuLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });


        ImageView ivMenuRighttButton = (ImageView) convertView.findViewById(R.id.ivMenuRightButton);
        ivMenuRighttButton.setImageResource(R.drawable.ic_plus);
        ivMenuRighttButton.setVisibility(View.VISIBLE);
        ivMenuRighttButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Replaces the content container and records the transaction on the back stack.
                // Pressing back returns here, and onResume then reloads the list so the new bill
                // appears.
                FragmentTransaction t = getFragmentManager().beginTransaction();
                t.replace(R.id.fContent, BillRecursiveFormFragment.newInstance(unit));
                t.addToBackStack(null);
                t.commit();
            }
        });

        restClient = RestClientFactory.createInstance(getContext());
        return convertView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetching on every resume keeps the list current after an add made in the form fragment.
        GetRecursiveBills();
    }

    private void GetRecursiveBills() {
        restClient.GetRecursiveBills(unit.id, new RestClientAuthListener() {
            @Override
            public void OnRefreshTokenSuccess(String token, String refresh_token) {
                super.OnRefreshTokenSuccess(token, refresh_token);
                GetRecursiveBills();
            }

            @Override
            public void OnSuccess(JSONObject response) {
                super.OnSuccess(response);
                // The response can arrive after the view has been destroyed. In that case getView
                // is null and the result is dropped.
                View rootView = getView();
                if (rootView  != null) {
                    try {
                        ArrayList<RecursiveBill> recursiveBillList = new ArrayList<>();
                        // Matches the timestamp shape that the form sends, for example
                        // "2024-03-05T00:00:00+0800".
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZ", Locale.ENGLISH);

                        // If "recursive" or any field below is missing, a JSONException aborts the
                        // whole load, and the list keeps whatever adapter it had.
                        JSONArray recursive = response.getJSONArray("recursive");
                        int length = recursive.length();

                        for (int i = 0; i < length; i++) {
                            JSONObject r = recursive.getJSONObject(i);
                            String id = r.getString("id");
                            String title = r.getString("title");
                            String type = r.getString("type");
                            String currency = r.getString("currency");
                            double amount = r.getDouble("amount");
                            String renew_datetime = r.getString("renew_datetime");
                            String due_datetime = r.getString("due_datetime");
                            // One unparsable date throws ParseException out of the loop, so no
                            // bill from this response is shown, not just the bad one.
                            recursiveBillList.add(new RecursiveBill(id, title, type, currency, amount, format.parse(renew_datetime), format.parse(due_datetime)));
                        }
                        ListView lvListView = (ListView) rootView.findViewById(R.id.lvListView);
                        // Each load installs a fresh adapter over a fresh list instead of updating
                        // the old one.
                        lvListView.setAdapter(new RecursiveBillAdapter(getContext(), recursiveBillList));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Inner, non-static class, so it can use the fragment's restClient, getActivity and
     * startActivity.
     */
    class RecursiveBillAdapter extends BaseAdapter {
        private Context context;
        private ArrayList<RecursiveBill> recursiveBills = new ArrayList<>();

        public RecursiveBillAdapter(Context context,  ArrayList<RecursiveBill> recursiveBills) {
            this.context = context;
            this.recursiveBills = recursiveBills;
        }

        @Override
        public int getCount() {
            return this.recursiveBills.size();
        }

        @Override
        public RecursiveBill getItem(int position) {
            return this.recursiveBills.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; rows are addressed only by position.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call. The recycled convertView passed in is
            // overwritten, not reused.
            convertView = LayoutInflater.from(this.context).inflate(R.layout.view_row_bill_recursive, null);
            // Always two decimals: 1234.5 shows as "1234.50", so the row reads "MYR 1234.50".
            DecimalFormat formatCurrency = new DecimalFormat("0.00");
            // Each date is split across two views: 5 Mar 2024 shows "5" and "Mar 2024". Formatting
            // uses the device time zone, so the day shown can differ from the server's offset near
            // midnight.
            SimpleDateFormat formatDay = new SimpleDateFormat("d", Locale.ENGLISH);
            SimpleDateFormat formatMonthYear = new SimpleDateFormat("MMM yyyy", Locale.ENGLISH);

            // Final so that the click listener below can capture the bill this row shows.
            final RecursiveBill item = getItem(position);
            ((TextView)convertView.findViewById(R.id.tvTitle)).setText(item.title);
            ((TextView)convertView.findViewById(R.id.tvAmount)).setText(item.currency + " " + formatCurrency.format(item.amount));
            ((TextView)convertView.findViewById(R.id.tvDate)).setText(formatDay.format(item.renew_datetime));
            ((TextView)convertView.findViewById(R.id.tvMonthYear)).setText(formatMonthYear.format(item.renew_datetime));
            ((TextView)convertView.findViewById(R.id.tvDueDate)).setText(formatDay.format(item.due_datetime));
            ((TextView)convertView.findViewById(R.id.tvDueMonthYear)).setText(formatMonthYear.format(item.due_datetime));
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());
                    final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
                    arrayAdapter.add("Remove");

                    builderSingle.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The action is chosen by comparing its label text, so this string
                            // must match the one added to arrayAdapter.
                            if (arrayAdapter.getItem(which).equals("Remove")) {
                                RemoveRecursiveBill(item);
                            }
                        }
                    });
                    builderSingle.show();
                }
            });
            return convertView;
        }

        /**
         * Deletes the bill on the server by id. Only after success is it taken out of this
         * adapter's list, and the rows are redrawn without a refetch.
         */
        private void RemoveRecursiveBill(final RecursiveBill recursiveBill) {
            restClient.RemoveRecursiveBill(recursiveBill.id, new RestClientAuthListener() {
                @Override
                public void OnRefreshTokenSuccess(String token, String refresh_token) {
                    super.OnRefreshTokenSuccess(token, refresh_token);
                    RemoveRecursiveBill(recursiveBill);
                }

                @Override
                public void OnSuccess(JSONObject response) {
                    super.OnSuccess(response);
                    Intent i = new Intent(context, DialogActivity.class);
                    i.putExtra(DialogActivity.INTENT_CONTENT, "Remove Successfully.");
                    i.putExtra(DialogActivity.INTENT_TYPE, DialogActivity.TYPE_SUCCESS);
                    i.putExtra(DialogActivity.INTENT_BUTTON, DialogActivity.BUTTON_NONE);
                    i.putExtra(DialogActivity.INTENT_AUTOCLOSE, true);
                    startActivity(i);
                    // Removes the captured bill object from the backing list, so the deleted row
                    // disappears at once.
                    recursiveBills.remove(recursiveBill);
                    notifyDataSetChanged();
                }
            });
        }
    }
}
