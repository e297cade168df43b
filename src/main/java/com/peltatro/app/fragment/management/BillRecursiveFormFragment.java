/*
 * Collects a recurring bill for one unit (title, recurrence type, currency, amount, start date and
 * due date) and submits it through the REST client. The three type labels share one click listener
 * that moves the highlight and sets `type`. Each date field opens a picker that starts from the
 * field's current text and cannot go earlier than a minimum date. The right menu button calls
 * CreateRecursiveForm, which reads every field at that moment and reports the result in a
 * DialogActivity. A token refresh runs the same submission again.
 */
package com.peltatro.app.fragment.management;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatSpinner;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.peltatro.app.DialogActivity;
import com.peltatro.app.R;
import com.peltatro.app.fragment.BaseFragment;
import com.peltatro.app.model.Unit;
import com.peltatro.sdk.client.RestClient;
import com.peltatro.sdk.client.RestClientAuthListener;
import com.peltatro.sdk.client.RestClientFactory;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class BillRecursiveFormFragment extends BaseFragment {
    /**
     * Arguments key for the Unit; BillRecursiveFragment uses the same string when it builds this
     * fragment.
     */
    public static String INTENT_UNIT = "INTENT_UNIT";

    private TextView tvOneTime;
    private TextView tvMonthly;
    private TextView tvAnnually;
    /**
     * Currently highlighted type label. selectListener dereferences it, so onCreateView must set
     * it before any label can be clicked.
     */
    private TextView tvSelected;

    /**
     * Recurrence value sent to the server: "one_time", "monthly" or "annually". It starts as
     * "one_time" so that it matches the initial highlight.
     */
    private String type;

    private EditText etDate;
    private EditText etDueDate;
    private EditText etAmount;
    private EditText etTitle;
    private AppCompatSpinner acsCurrency;

    private RestClient restClient;

    private Unit unit;

    /**
     * Restyles the previously selected label as unselected and highlights the clicked one.
     * Clicking the label that is already selected skips the restyle but still sets `type`, which
     * leaves it unchanged.
     */
    private View.OnClickListener selectListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id != tvSelected.getId()) {
                tvSelected.setBackgroundResource(R.drawable.selector_background_unselect);
                tvSelected.setTextColor(ContextCompat.getColor(getContext(), R.color.themeColor4));
                tvSelected = (TextView) v;
                tvSelected.setBackgroundResource(R.drawable.selector_background);
                tvSelected.setTextColor(Color.WHITE);
            }
            switch (id) {
                case R.id.tvOneTime:
                    type = "one_time";
                    break;
                case R.id.tvMonthly:
                    type = "monthly";
                    break;
                case R.id.tvAnnually:
                    type = "annually";
                    break;
            }
        }
    };

    /**
     * Stores the unit in the fragment arguments, where onCreateView reads it back with
     * getArguments.
     */
    public static BillRecursiveFormFragment newInstance(Unit unit) {
        BillRecursiveFormFragment f = new BillRecursiveFormFragment();
        Bundle args = new Bundle();
        args.putParcelable(INTENT_UNIT, unit);
        f.setArguments(args);
        return f;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View convertView = inflater.inflate(R.layout.activity_management_bill_recursive_form, container, false);
        TextView tvMenuTitle = (TextView) convertView.findViewById(R.id.tvMenuTitle);
        tvMenuTitle.setText("NEW RECURSIVE BILL");
        Bundle extras = getArguments();
        // unit.id is read later by CreateRecursiveForm, so this must run before the submit button
        // can be pressed.
        unit = extras.getParcelable(INTENT_UNIT);

        ImageView ivMenuLeftButton = (ImageView) convertView.findViewById(R.id.ivMenuLeftButton);
        ivMenuLeftButton.setImageResource(R.drawable.ic_arrow_left_white);
        ivMenuLeftButton.setVisibility(View.VISIBLE);
        ivMenuLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        ImageView ivMenuRightButton = (ImageView) convertView.findViewById(R.id.ivMenuRightButton);
        ivMenuRightButton.setImageResource(R.drawable.ic_done_white);
        ivMenuRightButton.setVisibility(View.VISIBLE);
        ivMenuRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CreateRecursiveForm();
            }
        });

        tvOneTime = (TextView) convertView.findViewById(R.id.tvOneTime);
        tvMonthly = (TextView) convertView.findViewById(R.id.tvMonthly);
        tvAnnually = (TextView) convertView.findViewById(R.id.tvAnnually);

        etDate = (EditText) convertView.findViewById(R.id.etDate);
        etDueDate = (EditText) convertView.findViewById(R.id.etDueDate);
        etAmount = (EditText) convertView.findViewById(R.id.etAmount);
        etTitle = (EditText) convertView.findViewById(R.id.etTitle);
        acsCurrency = (AppCompatSpinner) convertView.findViewById(R.id.acsCurrency);

        // This initial selection and `type` must agree; otherwise the highlighted label and the
        // value sent would differ.
        tvSelected = tvOneTime;
        type = "one_time";
        tvOneTime.setOnClickListener(this.selectListener);
        tvMonthly.setOnClickListener(this.selectListener);
        tvAnnually.setOnClickListener(this.selectListener);

        // The start date has no preceding field, so its minimum is today. The due date uses etDate
        // as its minimum, which is read each time the due date field is tapped. Changing etDate
        // afterwards does not clear a due date that is now earlier.
        initDatePickerDialog(etDate, null);
        initDatePickerDialog(etDueDate, this.etDate);

        // The spinner shows these in this order. The selected string is sent as the currency
        // as-is.
        String currencies[] = {"MYR", "SGD", "IDR"};
        ArrayAdapter<String> currencyAdapter = new ArrayAdapter<String>(
                getContext(), android.R.layout.simple_spinner_item, currencies);
        currencyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        acsCurrency.setAdapter(currencyAdapter);

        restClient = RestClientFactory.createInstance(getContext());

        return convertView;
    }

    /**
     * Attaches a click handler to `field` that opens a DatePickerDialog and writes the chosen date
     * back as text. If afterField is non-null, its parsed date becomes the picker's minimum.
     */
    private void initDatePickerDialog(final EditText field, final EditText afterField) {
        field.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar selected = Calendar.getInstance();
                // Default picker position: today at 00:00:00. It is used when the field is empty
                // or its text does not parse.
                selected.set(selected.get(Calendar.YEAR), selected.get(Calendar.MONTH), selected.get(Calendar.DATE), 0, 0, 0);

                SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM yyyy", Locale.ENGLISH);
                try {
                    String value = field.getText().toString();
                    // Empty text, for example before the first pick, throws ParseException. The
                    // catch keeps the default of today.
                    Date date = dateFormat.parse(value);
                    selected.setTime(date);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                final DatePickerDialog datePickerDialog = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        // The time of day stays at the current time, but only the date is written
                        // out, so it has no effect on the text.
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(Calendar.YEAR, year);
                        calendar.set(Calendar.MONTH, month);
                        calendar.set(Calendar.DATE, dayOfMonth);
                        SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM yyyy", Locale.ENGLISH);
                        // DatePicker months are zero-based, so year 2024, month 2, day 5 is
                        // written as "5 Mar 2024". That is the same pattern that the parse above
                        // and CreateRecursiveForm read back.
                        field.setText(dateFormat.format(calendar.getTime()));
                    }
                }, selected.get(Calendar.YEAR), selected.get(Calendar.MONTH), selected.get(Calendar.DATE));

                // Earliest selectable date: today, or the date of the preceding field if set
                Calendar min = Calendar.getInstance();
                min.set(min.get(Calendar.YEAR), min.get(Calendar.MONTH), min.get(Calendar.DATE), 0, 0, 0);
                if (afterField != null) {
                    try {
                        String value = afterField.getText().toString();
                        // Uses the outer "d MMM yyyy" format. If afterField is empty or
                        // unparsable, the minimum stays at today.
                        Date date = dateFormat.parse(value);
                        min.setTime(date);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                // setMinDate takes epoch milliseconds, so the Calendar is converted through Date
                // to a long.
                datePickerDialog.getDatePicker().setMinDate(min.getTime().getTime());
                datePickerDialog.show();
            }
        });
    }

    /**
     * Builds the request from the field values at the moment of submission. Both dates are
     * reparsed from "d MMM yyyy" and sent at local midnight as "yyyy-MM-dd'T'HH:mm:ssZZZ". For
     * example, "5 Mar 2024" in a UTC+8 zone becomes "2024-03-05T00:00:00+0800". If the amount
     * or either date fails to parse, a failure dialog is shown and no request is sent.
     */
    private void CreateRecursiveForm() {
        String title = etTitle.getText().toString();
        // The adapter always has three items, so the spinner has a selection to read here.
        String currency = acsCurrency.getSelectedItem().toString();
        String datetime =etDate.getText().toString();
        String due_datetime = etDueDate.getText().toString();
        SimpleDateFormat format = new SimpleDateFormat("d MMM yyyy", Locale.ENGLISH);
        SimpleDateFormat formatRequest = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZ", Locale.ENGLISH);
        try {
            // Parsed before any request is built. An empty or non-numeric amount, such as "",
            // throws NumberFormatException and goes straight to the failure dialog. "12.5" parses
            // to 12.5.
            double amount = Double.parseDouble(etAmount.getText().toString());
            restClient.CreateRecursiveBill(unit.id, title, type, currency, amount, formatRequest.format(format.parse(datetime)), formatRequest.format(format.parse(due_datetime)), new RestClientAuthListener() {
                @Override
                public void OnRefreshTokenSuccess(String token, String refresh_token) {
                    super.OnRefreshTokenSuccess(token, refresh_token);
                    // Runs the whole submission again after a token refresh, re-reading the fields
                    // instead of reusing the earlier values.
                    CreateRecursiveForm();
                }

                @Override
                public void OnSuccess(JSONObject response) {
                    super.OnSuccess(response);
                    // The success dialog has no button and closes itself. This fragment is then
                    // finished.
                    Intent i = new Intent(getActivity(), DialogActivity.class);
                    i.putExtra(DialogActivity.INTENT_TYPE, DialogActivity.TYPE_SUCCESS);
                    i.putExtra(DialogActivity.INTENT_BUTTON, DialogActivity.BUTTON_NONE);
                    i.putExtra(DialogActivity.INTENT_CONTENT, "Create Successfully");
                    i.putExtra(DialogActivity.INTENT_AUTOCLOSE, true);
                    startActivity(i);
                    finish();
                }
            });
        } catch (ParseException | NumberFormatException e) {
            e.printStackTrace();
            Intent i = new Intent(getActivity(), DialogActivity.class);
            i.putExtra(DialogActivity.INTENT_TYPE, DialogActivity.TYPE_FAIL);
            i.putExtra(DialogActivity.INTENT_CONTENT, "Create Failed");
            i.putExtra(DialogActivity.INTENT_SUBCONTENT, "Enter the amount, the date and the due date.");
            startActivity(i);
        }
    }
}
