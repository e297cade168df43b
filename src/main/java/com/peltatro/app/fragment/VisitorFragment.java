/*
 * Lists one unit's visitor passes for a chosen day and lets the user register, share, remove and,
 * as a guard, verify them. One layout holds three modes, switched only by visibility: the list
 * lvVisitor, and inside svDisplay either the new-pass form llForm or the pass detail llView, with
 * llMenuBar swapped for llMenuBarSub while svDisplay is open. The horizontal calendar sets
 * selectedDate; GetVisitors turns it into a timestamp, fetches the day's passes and fills
 * VisitorAdapter, whose rows open the detail view and set viewVisitor. Verification is a chain:
 * GetSupportingDocument starts the camera into supportDocument, onActivityResult hands the photo
 * to UploadFile, and the uploaded filename is passed to VerifyVisitor. Each REST call sends itself
 * again after a token refresh.
 */
package com.peltatro.app.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.zxing.WriterException;
import com.peltatro.app.DialogActivity;
import com.peltatro.app.R;
import com.peltatro.app.model.Session;
import com.peltatro.app.model.Unit;
import com.peltatro.app.model.Visitor;
import com.peltatro.sdk.client.RestClient;
import com.peltatro.sdk.client.RestClientAuthListener;
import com.peltatro.sdk.client.RestClientFactory;
import com.library.utils.QrUtils;

import devs.mulham.horizontalcalendar.HorizontalCalendar;
import devs.mulham.horizontalcalendar.HorizontalCalendarView;
import devs.mulham.horizontalcalendar.utils.HorizontalCalendarListener;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads Session.IDENTITY_TYPE in several places: any value other than "residence" shows the unit
 * label, and "guard" also shows the verify ticks, the verify icon and the verify button.
 */
public class VisitorFragment extends BaseFragment {

    /**
     * Key under which newInstance stores the Unit in the arguments bundle and onCreateView reads
     * it back.
     */
    public static String INTENT_UNIT = "INTENT_UNIT";

    /**
     * Request codes for startActivityForResult; both fit in the lower 16 bits that support-library
     * fragments accept. onActivityResult acts only on REQUEST_SNAPDOCUMENT, so the verified
     * dialog's result goes to super alone.
     */
    private final int REQUEST_DIALOG = 61594;
    private final int REQUEST_SNAPDOCUMENT = 61130;

    private Unit unit;
    private RestClient restClient;

    private HorizontalCalendar horizontalCalendar;
    private FloatingActionButton fabToday;

    /**
     * Selected calendar day as yyyy-MM-dd. It starts at today and is turned into a full timestamp
     * before each request, so a new pass gets whichever day is selected when Save is pressed.
     */
    private String selectedDate;
    /**
     * Type string sent by CreateVisitor. selectType sets it to delivery, pickup, parking,
     * overnight or contractor.
     */
    private String selectedType;

    /**
     * Camera target file and the visitor it belongs to. GetSupportingDocument sets both together,
     * and onActivityResult reads them once the camera returns.
     */
    private File supportDocument;
    private Visitor verifyVisitor;
    /**
     * Visitor whose detail view is open, used by the remove and verify buttons. A row click sets
     * it and onBackPressed clears it.
     */
    private Visitor viewVisitor;

    /**
     * The main bar (title, back, plus) shows with the list. The sub bar (close) replaces it while
     * the form or the detail view is open.
     */
    private LinearLayout llMenuBar;
    private LinearLayout llMenuBarSub;

    private ListView lvVisitor;
    private ScrollView svDisplay;
    private LinearLayout llForm;
    private EditText etName;
    private EditText etCarPlate;
    private TextView tvCarPlate;
    private TextView tvDelivery;
    private TextView tvPickup;
    private TextView tvParking;
    private TextView tvOvernight;
    private TextView tvContractor;
    private TextView tvSelected;

    private LinearLayout llView;
    private ImageView ivQrcode;
    private FrameLayout flViewLeftBar;
    private TextView tvViewName;
    private TextView tvViewCarPlate;
    private TextView tvViewType;
    private TextView tvViewStatus;
    private Button btnViewVerify;
    private ImageView ibViewVerify;

    /**
     * Packs the unit into the arguments. onCreateView reads them without a null check, so the
     * fragment has to be created through this method.
     */
    public static VisitorFragment newInstance(Unit unit) {
        VisitorFragment f = new VisitorFragment();

        Bundle args = new Bundle();
        args.putParcelable(INTENT_UNIT, unit);
        f.setArguments(args);

        return f;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Binds the views, wires the click handlers and starts on today's date. The calendar
        // itself is built later, in onActivityCreated.
        View convertView = inflater.inflate(R.layout.activity_visitor, container, false);

        llMenuBar = convertView.findViewById(R.id.llMenuBar);
        ((TextView) llMenuBar.findViewById(R.id.tvMenuTitle)).setText("VISITORS");

        svDisplay = convertView.findViewById(R.id.svDisplay);
        llForm = convertView.findViewById(R.id.llForm);
        llView = convertView.findViewById(R.id.llView);
        flViewLeftBar = llView.findViewById(R.id.flLeftBar);
        ibViewVerify = llView.findViewById(R.id.ibVerify);
        tvViewName = llView.findViewById(R.id.tvName);
        tvViewCarPlate =llView.findViewById(R.id.tvCarPlate);
        tvViewType = llView.findViewById(R.id.tvType);
        tvViewStatus = llView.findViewById(R.id.tvStatus);
        btnViewVerify = llView.findViewById(R.id.btnVerify);

        ivQrcode = convertView.findViewById(R.id.ivQrcode);

        etName = convertView.findViewById(R.id.etName);
        etCarPlate = convertView.findViewById(R.id.etCarPlate);
        tvCarPlate = convertView.findViewById(R.id.tvCarPlate);
        tvDelivery = convertView.findViewById(R.id.tvDelivery);
        tvPickup = convertView.findViewById(R.id.tvPickup);
        tvParking = convertView.findViewById(R.id.tvParking);
        tvOvernight = convertView.findViewById(R.id.tvOvernight);
        tvContractor = convertView.findViewById(R.id.tvContractor);
        // tvDelivery starts as the highlighted chip, so showForm's selectType(tvDelivery) skips
        // the restyling and only sets the type. The initial "visitor" is replaced by "delivery"
        // whenever showForm opens the form.
        tvSelected = tvDelivery;
        selectedType = "visitor";

        View.OnClickListener selectListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectType((TextView) v);
            }
        };
        tvDelivery.setOnClickListener(selectListener);
        tvPickup.setOnClickListener(selectListener);
        tvParking.setOnClickListener(selectListener);
        tvOvernight.setOnClickListener(selectListener);
        tvContractor.setOnClickListener(selectListener);

        convertView.findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CreateVisitor();
            }
        });

        llView.findViewById(R.id.btnShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The share text is built from what the detail view shows. For a delivery,
                // tvViewCarPlate holds the visitor name and tvViewType the label "Delivery", so
                // the message names only that value; for other types it reads name(plate).
                String name = tvViewName.getText().toString();
                String car_plate = tvViewCarPlate.getText().toString();
                String type = tvViewType.getText().toString();

                // Writes the QR bitmap that the row click put into ivQrcode to the shared media
                // store, and attaches the returned content URI string as the image stream.
                Bitmap bitmap = ((BitmapDrawable) ivQrcode.getDrawable()).getBitmap();
                String path = MediaStore.Images.Media.insertImage(getActivity().getContentResolver(), bitmap,"","");

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(path));
                shareIntent.putExtra(Intent.EXTRA_TEXT, "This is one time pass to enter " + Session.property.name + " for " + (type.equals("Delivery") ? car_plate : name + "(" + car_plate + ")") + ". Please show to the security guard to activate the one time pass.");
                shareIntent.setType("image/png");
                startActivity(Intent.createChooser(shareIntent, "Share with"));
            }
        });

        llView.findViewById(R.id.btnRemove).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RemoveVisitor();
            }
        });

        // A guard verifies a pass by first photographing a supporting document;
        // GetSupportingDocument starts that chain.
        btnViewVerify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GetSupportingDocument(viewVisitor);
            }
        });

        ImageView ivMenuLeftButton = llMenuBar.findViewById(R.id.ivMenuLeftButton);
        ivMenuLeftButton.setImageResource(R.drawable.ic_left_arrow);
        ivMenuLeftButton.setVisibility(View.VISIBLE);
        ivMenuLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // The unit's id scopes every list request and every new pass in this fragment.
        Bundle extras = getArguments();
        unit = extras.getParcelable(INTENT_UNIT);

        llMenuBarSub = convertView.findViewById(R.id.llMenuBarSub);
        ((TextView) llMenuBarSub.findViewById(R.id.tvMenuTitle)).setText("VISITORS");

        ImageView ivMenuSubLeftButton = llMenuBarSub.findViewById(R.id.ivMenuLeftButton);
        ivMenuSubLeftButton.setImageResource(R.drawable.ic_close);
        ivMenuSubLeftButton.setVisibility(View.VISIBLE);
        ivMenuSubLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        ImageView ivMenuRightButton = llMenuBar.findViewById(R.id.ivMenuRightButton);
        ivMenuRightButton.setImageResource(R.drawable.ic_plus);
        ivMenuRightButton.setVisibility(View.VISIBLE);
        ivMenuRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                lvVisitor.setVisibility(View.GONE);
                llMenuBar.setVisibility(View.GONE);
                llMenuBarSub.setVisibility(View.VISIBLE);
                showForm();
            }
        });

        // Any identity other than "residence" sees the unit number; a guard also gets the verify
        // icon in the detail view.
        if (!Session.IDENTITY_TYPE.equals("residence")) {
            TextView tvUnitLabel = convertView.findViewById(R.id.tvUnitLabel);
            tvUnitLabel.setText(unit.unitNo);
            tvUnitLabel.setVisibility(View.VISIBLE);

            if (Session.IDENTITY_TYPE.equals("guard")) {
                ibViewVerify.setVisibility(View.VISIBLE);
            }
        }

        lvVisitor = convertView.findViewById(R.id.lvVisitor);

        // Hidden while today is selected (see onDateSelected). A tap moves the calendar back to
        // today.
        fabToday = convertView.findViewById(R.id.fabToday);
        fabToday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                horizontalCalendar.goToday(true);
            }
        });

        // Starts on today so that onResume can load today's visitors before any date is picked.
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        selectedDate = inputFormat.format(Calendar.getInstance().getTime());

        // Created at the end of onCreateView, before onResume, where GetVisitors first needs it.
        restClient = RestClientFactory.createInstance(getActivity());

        return convertView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        /** start before 1 year from now */
        Calendar startDate = Calendar.getInstance();
        startDate.add(Calendar.YEAR, -1);

        /** end after 1 year from now */
        Calendar endDate = Calendar.getInstance();
        endDate.add(Calendar.YEAR, 1);

        // Shows seven days at a time within the two-year window. It is built after onCreateView so
        // that the hcvCalendar view from this layout exists when the builder looks it up through
        // the activity.
        horizontalCalendar = new HorizontalCalendar.Builder(getActivity(), R.id.hcvCalendar)
                .range(startDate, endDate)
                .datesNumberOnScreen(7)
                .build();

        horizontalCalendar.setCalendarListener(new HorizontalCalendarListener() {
            @Override
            public void onDateSelected(Calendar date, int position) {
                Calendar today = Calendar.getInstance();

                // Compares year and day-of-year, so the time of day is ignored and the same day
                // number in another year does not count as today.
                boolean is_today = date.get(Calendar.YEAR) == today.get(Calendar.YEAR) && date.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR);
                fabToday.setVisibility(is_today ? View.GONE : View.VISIBLE);

                SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                selectedDate = inputFormat.format(date.getTime());

                // What happens depends on the open mode. The list reloads for the new day, and an
                // open detail view closes through onBackPressed, which also reloads. An open form
                // only keeps the new date for its next save.
                if (lvVisitor.getVisibility() == View.VISIBLE) {
                    GetVisitors(selectedDate);
                } else if (llView.getVisibility() == View.VISIBLE) {
                    onBackPressed();
                }
            }

            @Override
            public void onCalendarScroll(HorizontalCalendarView calendarView, int dx, int dy) {

            }

            @Override
            public boolean onDateLongClicked(Calendar date, int position) {
                // Returning true consumes the long click, so a long press does nothing further.
                return true;
            }
        });
    }

    /**
     * A hidden list means the form or the detail view is open: back closes it, restores the main
     * bar and reloads the selected day. Back reaches BaseFragment only from the list.
     */
    @Override
    public void onBackPressed() {
        // Cleared first, so remove or verify cannot act on a visitor whose detail view is no
        // longer shown.
        viewVisitor = null;

        if (lvVisitor.getVisibility() == View.GONE) {
            llMenuBarSub.setVisibility(View.GONE);

            svDisplay.setVisibility(View.GONE);
            lvVisitor.setVisibility(View.VISIBLE);
            llMenuBar.setVisibility(View.VISIBLE);

            GetVisitors(selectedDate);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads each time the fragment returns to the foreground with the list showing, for
        // example after a dialog activity closes.
        if (lvVisitor.getVisibility() == View.VISIBLE) {
            GetVisitors(selectedDate);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled capture uploads nothing and leaves both fields set until the next
        // GetSupportingDocument overwrites them. After a successful capture the file and visitor
        // go to UploadFile and the visitor reference is dropped.
        if (requestCode == REQUEST_SNAPDOCUMENT && resultCode == Activity.RESULT_OK) {
            UploadFile(verifyVisitor, supportDocument);
            verifyVisitor = null;
        }
    }

    /**
     * Resets the form for a new pass: it clears both fields and selects delivery, which hides the
     * car plate input.
     */
    private void showForm() {
        svDisplay.setVisibility(View.VISIBLE);
        llView.setVisibility(View.GONE);
        llForm.setVisibility(View.VISIBLE);

        etName.setText("");
        etCarPlate.setText("");
        selectType(tvDelivery);
    }

    /**
     * Moves the highlight from the old chip to the clicked one, then maps the chip id to the type
     * string. Delivery alone hides the car plate field; the other four show it.
     */
    private void selectType(TextView select) {
        int id = select.getId();

        // An already selected chip skips the restyling, but the switch below still reassigns the
        // type and field visibility.
        if (id != tvSelected.getId()) {
            tvSelected.setBackgroundResource(R.drawable.selector_background_unselect);
            tvSelected.setTextColor(ContextCompat.getColor(getActivity(), R.color.themeColor4));

            tvSelected = select;
            tvSelected.setBackgroundResource(R.drawable.selector_background);
            tvSelected.setTextColor(Color.WHITE);
        }

        switch (id) {
            case R.id.tvDelivery:
                selectedType = "delivery";
                etCarPlate.setVisibility(View.GONE);
                tvCarPlate.setVisibility(View.GONE);
                break;
            case R.id.tvPickup:
                selectedType = "pickup";
                etCarPlate.setVisibility(View.VISIBLE);
                tvCarPlate.setVisibility(View.VISIBLE);
                break;
            case R.id.tvParking:
                selectedType = "parking";
                etCarPlate.setVisibility(View.VISIBLE);
                tvCarPlate.setVisibility(View.VISIBLE);
                break;
            case R.id.tvOvernight:
                selectedType = "overnight";
                etCarPlate.setVisibility(View.VISIBLE);
                tvCarPlate.setVisibility(View.VISIBLE);
                break;
            case R.id.tvContractor:
                selectedType = "contractor";
                etCarPlate.setVisibility(View.VISIBLE);
                tvCarPlate.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Turns the yyyy-MM-dd day into a local-midnight timestamp with a numeric zone offset; in a
     * +0800 zone the day becomes that date followed by T00:00:00+0800. It then asks the server for
     * the unit's visitors on that day and replaces the list adapter with the result.
     */
    private void GetVisitors(String date) {
        try {
            SimpleDateFormat inputFormat  = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZ", Locale.ENGLISH);
            final String d = outputFormat.format(inputFormat.parse(date));

            restClient.GetVisitors(unit.id, d, new RestClientAuthListener(){
                @Override
                public void OnRefreshTokenSuccess(String token, String refresh_token) {
                    // The retry passes d, the formatted timestamp. parse(String) reads only its
                    // leading yyyy-MM-dd part and ignores the rest, so the same day is requested
                    // again.
                    super.OnRefreshTokenSuccess(token, refresh_token);

                    GetVisitors(d);
                }

                @Override
                public void OnSuccess(JSONObject response) {
                    super.OnSuccess(response);

                    try {
                        String id;
                        String name;
                        String car_plate;
                        String type;
                        String datetime;
                        String status;
                        String checkin_datetime;
                        String checkout_datetime;
                        boolean is_same_day;
                        boolean is_expired;
                        String unit_id;
                        String unit_area_block;
                        String unit_no;
                        String unit_floor;
                        final ArrayList<Visitor> visitorList = new ArrayList<>();
                        // One formatter serves every entry, so the server's datetime, check-in and
                        // check-out strings have to match this pattern.
                        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZ", Locale.ENGLISH);

                        JSONArray visitors = response.getJSONArray("visitors");
                        int len = visitors.length();

                        // The inner catch covers only ParseException: a bad timestamp drops that
                        // one visitor. A missing field throws JSONException to the outer catch,
                        // which abandons the whole response and leaves the previous adapter in
                        // place.
                        for (int i = 0; i < len; i++) {
                            try {
                                JSONObject visitor = visitors.getJSONObject(i);

                                id = visitor.getString("id");
                                name = visitor.getString("name");
                                car_plate = visitor.getString("car_plate");
                                type = visitor.getString("type");
                                datetime = visitor.getString("datetime");
                                status = visitor.getString("status");
                                checkin_datetime = visitor.getString("checkin_datetime");
                                checkout_datetime = visitor.getString("checkout_datetime");
                                is_same_day = visitor.getBoolean("is_same_day");
                                is_expired = visitor.getBoolean("is_expired");
                                unit_id = visitor.getString("unit_id");
                                unit_area_block = visitor.getString("unit_area_block");
                                unit_no = visitor.getString("unit_no");
                                unit_floor = visitor.getString("unit_floor");

                                // An empty check-in or check-out string means that event has not
                                // happened. It becomes null, and getView uses that to decide
                                // whether to show the in and out times.
                                visitorList.add(new Visitor(id, name, car_plate, type, format.parse(datetime), status, checkin_datetime.isEmpty() ? null : format.parse(checkin_datetime), checkout_datetime.isEmpty() ? null : format.parse(checkout_datetime), is_same_day, is_expired, new Unit(unit_id, unit_area_block, unit_floor, unit_no)));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }

                        // Each response gets a new adapter; an empty visitors array gives an empty
                        // list.
                        lvVisitor.setAdapter(new VisitorAdapter(getActivity(), visitorList));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the form values, the selected day as a midnight timestamp and the type from
     * selectType. For a delivery the car plate comes from the hidden field, which is empty after
     * showForm unless text was typed before switching.
     */
    private void CreateVisitor() {
        try {
            final String name = etName.getText().toString();
            final String car_plate = etCarPlate.getText().toString();

            SimpleDateFormat inputFormat  = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZ", Locale.ENGLISH);
            final String d = outputFormat.format(inputFormat.parse(selectedDate));

            restClient.CreateVisitor(unit.id, name, car_plate, selectedType, d, new RestClientAuthListener(){
                @Override
                public void OnRefreshTokenSuccess(String token, String refresh_token) {
                    super.OnRefreshTokenSuccess(token, refresh_token);

                    // The retry runs the whole method again, so it reads the fields and
                    // selectedDate as they are at that moment.
                    CreateVisitor();
                }

                @Override
                public void OnSuccess(JSONObject response) {
                    super.OnSuccess(response);

                    Intent i = new Intent(getActivity(), DialogActivity.class);
                    i.putExtra(DialogActivity.INTENT_BUTTON, DialogActivity.BUTTON_NONE);
                    i.putExtra(DialogActivity.INTENT_AUTOCLOSE, true);
                    i.putExtra(DialogActivity.INTENT_TYPE, DialogActivity.TYPE_SUCCESS);
                    i.putExtra(DialogActivity.INTENT_CONTENT, "Successfully Registered");
                    startActivity(i);

                    // Returns to the list without calling GetVisitors. lvVisitor is made visible
                    // here, so onResume reloads the list when the dialog activity finishes.
                    llMenuBarSub.setVisibility(View.GONE);

                    svDisplay.setVisibility(View.GONE);
                    lvVisitor.setVisibility(View.VISIBLE);
                    llMenuBar.setVisibility(View.VISIBLE);
                }
            });
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the pass whose detail view is open, so it needs viewVisitor, which only a row click
     * sets. On success, onBackPressed closes the detail view, clears viewVisitor and reloads the
     * day.
     */
    private void RemoveVisitor() {
        restClient.RemoveVisitor(viewVisitor.id, new RestClientAuthListener(){
            @Override
            public void OnRefreshTokenSuccess(String token, String refresh_token) {
                super.OnRefreshTokenSuccess(token, refresh_token);

                RemoveVisitor();
            }

            @Override
            public void OnSuccess(JSONObject response) {
                super.OnSuccess(response);

                onBackPressed();
            }
        });
    }

    /**
     * Uploads the snapshot off the UI thread. The listener's OnSuccess publishes the server's
     * filename, and onProgressUpdate, which AsyncTask runs on the UI thread, passes it to
     * VerifyVisitor together with the visitor taken in doInBackground. A token refresh starts a
     * fresh task with the same arguments.
     */
    @SuppressLint("StaticFieldLeak")
    private void UploadFile(final Visitor mVisitor, final File source) {
        new AsyncTask<Visitor, String, Void>() {
            // Set from the execute argument in doInBackground and read in onProgressUpdate;
            // mVisitor and objects[0] are the same visitor.
            private Visitor visitor;

            @Override
            protected void onProgressUpdate(String... values) {
                super.onProgressUpdate(values);

                VerifyVisitor(visitor, values[0]);
            }

            @Override
            protected Void doInBackground(Visitor... objects) {
                visitor = objects[0];
                restClient.AuthUploadFile(source, source.getName(), new RestClientAuthListener() {
                    @Override
                    public void OnRefreshTokenSuccess(String token, String refresh_token) {
                        super.OnRefreshTokenSuccess(token, refresh_token);
                        UploadFile(mVisitor, source);
                    }

                    @Override
                    public void OnSuccess(JSONObject response) {
                        super.OnSuccess(response);

                        try {
                            String serverFilename = response.getString("filename");
                            publishProgress(serverFilename);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                return null;
            }
        }.execute(mVisitor);
    }

    /**
     * Tells the server that the visitor is verified with the uploaded document's filename. On
     * success it shows an auto-closing dialog with the unit number, the pass day and the visitor
     * line, then leaves the detail view if it is still open.
     */
    private void VerifyVisitor(final Visitor visitor, final String document) {
        restClient.VerifyVisitor(visitor.id, document, new RestClientAuthListener(){
            @Override
            public void OnRefreshTokenSuccess(String token, String refresh_token) {
                super.OnRefreshTokenSuccess(token, refresh_token);

                VerifyVisitor(visitor, document);
            }

            @Override
            public void OnSuccess(JSONObject response) {
                super.OnSuccess(response);

                // The pattern gives the unpadded day, the short English month and the year.
                // toUpperCase below capitalises the month.
                SimpleDateFormat format = new SimpleDateFormat("d MMM yyyy", Locale.ENGLISH);
                String dateInfo = format.format(visitor.datetime);

                Intent i = new Intent(getActivity(), DialogActivity.class);
                i.putExtra(DialogActivity.INTENT_CONTENT, "Visitor Verified.");
                i.putExtra(DialogActivity.INTENT_BUTTON, DialogActivity.BUTTON_NONE);
                i.putExtra(DialogActivity.INTENT_TYPE, DialogActivity.TYPE_SUCCESS);
                i.putExtra(DialogActivity.INTENT_AUTOCLOSE, true);
                i.putExtra(DialogActivity.INTENT_NOTIFICATIONUNIT, visitor.unit.unitNo);
                i.putExtra(DialogActivity.INTENT_INFO1, dateInfo.toUpperCase());
                // A delivery shows only the name; other types add the car plate in parentheses.
                i.putExtra(DialogActivity.INTENT_INFO2, visitor.name + (visitor.type.equals("delivery") ? "" : " (" + visitor.car_plate + ")"));
                startActivityForResult(i, REQUEST_DIALOG);

                // If the detail view is still open, onBackPressed closes it and also reloads the
                // list.
                if (lvVisitor.getVisibility() != View.VISIBLE) {
                    onBackPressed();
                }
            }
        });
    }

    /**
     * Builds a timestamped JPEG path, IMG_ followed by date and time to the second, in the app's
     * external pictures directory. It keeps that path with the visitor and asks a camera app to
     * write the photo there through a FileProvider URI. The authority, the package name plus
     * ".fileprovider", has to match a provider declared for the app.
     */
    private void GetSupportingDocument(Visitor item) {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date());
        String imageFileName = "IMG_" + timeStamp;
        File storageDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        supportDocument = new File(storageDir, imageFileName + ".jpg");
        verifyVisitor = item;

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri uri = FileProvider.getUriForFile(
                getActivity(),
                getActivity().getPackageName() + ".fileprovider",
                supportDocument);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

        // The camera starts only if some app handles image capture. The hint dialog below is
        // started either way.
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivityForResult(intent, REQUEST_SNAPDOCUMENT);
        }

        Intent i = new Intent(getActivity(), DialogActivity.class);
        i.putExtra(DialogActivity.INTENT_CONTENT, "Snap the supporting document to verify the visitor.");
        i.putExtra(DialogActivity.INTENT_BUTTON, DialogActivity.BUTTON_NONE);
        i.putExtra(DialogActivity.INTENT_TYPE, DialogActivity.TYPE_NORMAL);
        i.putExtra(DialogActivity.INTENT_AUTOCLOSE, true);
        startActivity(i);
    }

    /**
     * Binds the day's Visitor list to rows. Rows that are waiting and not expired open the detail
     * view on tap; that fills the fragment's detail views and sets viewVisitor.
     */
    class VisitorAdapter extends BaseAdapter {
        private Context context;
        private ArrayList<Visitor> visitors;

        public VisitorAdapter(Context context, ArrayList<Visitor> visitors) {
            this.context = context;
            this.visitors = visitors;
        }

        @Override
        public int getCount() {
            return visitors.size();
        }

        @Override
        public Visitor getItem(int position) {
            return visitors.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; nothing in this fragment looks rows up by id.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Each call inflates a fresh row instead of reusing convertView, so no view state from
            // another visitor can carry into this row.
            View view = LayoutInflater.from(context).inflate(R.layout.view_row_visitor, null);

            final Visitor item = getItem(position);
            // Status "waiting" decides the colours. A waiting row keeps the layout background and
            // uses themeColor9; any other row gets a themeColor12 background and themeColor8
            // accents.
            final boolean is_waiting = item.status.equals("waiting");

            if (!is_waiting) {
                view.setBackgroundColor(ContextCompat.getColor(context, R.color.themeColor12));
            }

            final int color = ContextCompat.getColor(context, is_waiting ? R.color.themeColor9 : R.color.themeColor8);

            view.findViewById(R.id.flLeftBar).setBackgroundColor(color);

            //set name and plate no
            if (item.type.equals("delivery")) {
                // For a delivery the name goes into the plate text view and the name view is
                // hidden, the same layout the detail view uses.
                view.findViewById(R.id.tvName).setVisibility(View.GONE);

                ((TextView) view.findViewById(R.id.tvCarPlate)).setText(item.name);
            } else {
                ((TextView) view.findViewById(R.id.tvName)).setText(item.name);
                ((TextView) view.findViewById(R.id.tvCarPlate)).setText(item.car_plate);
            }

            //display verification tick
            if (Session.IDENTITY_TYPE.equals("guard")) {
                // A guard sees a grey tick for a waiting pass and a green tick for any other
                // status.
                int resource = is_waiting ? R.drawable.ic_grey_tick : R.drawable.ic_green_tick;

                ImageView ivVerify = view.findViewById(R.id.ibVerify);
                ivVerify.setImageResource(resource);
                ivVerify.setVisibility(View.VISIBLE);
            }

            //set type
            String type = "";
            // Maps the type string to its label; an unknown type leaves the label empty. The share
            // button compares this label against "Delivery".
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
            ((TextView) view.findViewById(R.id.tvType)).setText(type);

            //set status
            final TextView tvStatus = view.findViewById(R.id.tvStatus);
            // A waiting pass that has expired reads EXPIRED; any other pass shows its status
            // upper-cased, so "waiting" becomes WAITING.
            tvStatus.setText(is_waiting && item.is_expired ? "EXPIRED" : item.status.toUpperCase());
            tvStatus.setTextColor(color);

            //set more detail
            if (!item.is_expired && item.status.equals("waiting")) {
                // Only live passes, waiting and not expired, get a click handler, so expired or
                // processed rows do nothing on tap. The label is kept for the detail view.
                final String finalType = type;

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Stored so that the remove, share and verify buttons act on this
                            // visitor.
                            viewVisitor = item;

                            lvVisitor.setVisibility(View.GONE);

                            svDisplay.setVisibility(View.VISIBLE);
                            llForm.setVisibility(View.GONE);
                            llView.setVisibility(View.VISIBLE);

                            // Encodes the visitor id as a 700 by 700 QR image in the app's QR
                            // colours. The share button later reads this bitmap back from
                            // ivQrcode.
                            Bitmap bitmap = QrUtils.Generate(item.id, 700, 700, ContextCompat.getColor(context, R.color.QRCodeBlackColor), ContextCompat.getColor(context, R.color.QRCodeWhiteColor));
                            ivQrcode.setImageBitmap(bitmap);

                            flViewLeftBar.setBackgroundColor(color);

                            if (item.type.equals("delivery")) {
                                tvViewName.setVisibility(View.GONE);

                                tvViewCarPlate.setText(item.name);
                            } else {
                                tvViewName.setVisibility(View.VISIBLE);

                                tvViewName.setText(item.name);
                                tvViewCarPlate.setText(item.car_plate);
                            }

                            tvViewType.setText(finalType);
                            // Only live passes get this handler, so the detail status here always
                            // reads WAITING.
                            tvViewStatus.setText(is_waiting && item.is_expired ? "EXPIRED" : item.status.toUpperCase());
                            tvViewStatus.setTextColor(color);

                            // The verify button shows only to a guard on a pass whose is_same_day
                            // flag is set. Inside this handler is_waiting is always true, so the
                            // outer else covers only non-guard users.
                            if (is_waiting && Session.IDENTITY_TYPE.equals("guard")) {
                                if (item.is_same_day) {
                                    btnViewVerify.setVisibility(View.VISIBLE);
                                } else {
                                    btnViewVerify.setVisibility(View.GONE);
                                }
                            } else {
                                btnViewVerify.setVisibility(View.GONE);
                            }
                        } catch (WriterException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            //set datetime
            if (item.checkin_datetime != null) {
                // Once the visitor has checked in, the in/out block replaces the status text.
                // Without a checkout only the check-in time shows.
                tvStatus.setVisibility(View.GONE);
                view.findViewById(R.id.llInOut).setVisibility(View.VISIBLE);

                // Gives the unpadded hour, the minutes and the AM/PM marker with no space, such as
                // 3:07PM, followed by the day, short month and year.
                SimpleDateFormat format = new SimpleDateFormat("h:mma, d MMM yyyy", Locale.ENGLISH);

                ((TextView) view.findViewById(R.id.tvIn)).setText(format.format(item.checkin_datetime));

                if (item.checkout_datetime != null) {
                    view.findViewById(R.id.tvOutLabel).setVisibility(View.VISIBLE);

                    TextView tvOut = view.findViewById(R.id.tvOut);
                    tvOut.setText(format.format(item.checkout_datetime));
                    tvOut.setVisibility(View.VISIBLE);
                }
            }

            return view;
        }
    }
}
