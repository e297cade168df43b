/*
 * Shows one day's facility bookings for the current property on a scrollable date strip, and what
 * each user can do depends on Session.IDENTITY_TYPE. Residents can book a facility or remove a
 * pending booking, management users can approve or reject pending ones, and guards only view. The
 * picked day is kept in selectedDate as yyyy-MM-dd. A date change, a resume or a back press turns
 * that day into an ISO timestamp and reloads the list through restClient, whose listener rebuilds
 * BookingAdapter from the JSON reply. Residents can swap the same screen to a FacilityAdapter
 * list, whose expanded row is a from/to form that posts a booking for that day. Remove and approve
 * first ask through DialogActivity, with actionBooking carrying the chosen booking to
 * onActivityResult.
 */
package com.peltatro.app.fragment;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.peltatro.app.DialogActivity;
import com.peltatro.app.R;
import com.peltatro.app.fragment.management.BookingRejectFragment;
import com.peltatro.app.fragment.management.FacilityFragment;
import com.peltatro.app.model.Booking;
import com.peltatro.app.model.Facility;
import com.peltatro.app.model.Session;
import com.peltatro.sdk.client.RestClient;
import com.peltatro.sdk.client.RestClientAuthListener;
import com.peltatro.sdk.client.RestClientFactory;

import devs.mulham.horizontalcalendar.HorizontalCalendar;
import devs.mulham.horizontalcalendar.HorizontalCalendarView;
import devs.mulham.horizontalcalendar.utils.HorizontalCalendarListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookingFragment extends BaseFragment {

    /**
     * Request codes for the two yes/no DialogActivity prompts, told apart in onActivityResult;
     * both stay below 65536, the limit support-library fragments place on request codes.
     */
    private int REQUEST_REMOVE = 17151;
    private int REQUEST_APPROVE = 24323;

    /**
     * llMenuBar with elvBooking make up booking mode, and llMenuBarSub with elvFacility make up
     * facility mode. Only one pair is shown at a time, and the other methods read elvBooking's
     * visibility to tell which mode is active.
     */
    private LinearLayout llMenuBar;
    /**
     * Assigned only for the residence identity, the only one whose right button can switch to
     * facility mode.
     */
    private LinearLayout llMenuBarSub;
    private ExpandableListView elvBooking;
    private ExpandableListView elvFacility;
    private FloatingActionButton fabToday;
    private HorizontalCalendar horizontalCalendar;

    /**
     * Day shown by the calendar, as yyyy-MM-dd. GetBookings receives it, and the facility form's
     * save button takes only its date part.
     */
    private String selectedDate;
    /**
     * Booking whose remove or approve dialog is open; set by the button click and cleared in
     * onActivityResult when that dialog returns, whatever the answer.
     */
    private Booking actionBooking;
    private RestClient restClient;

    /* Constructors / Initializations*/

    public static BookingFragment newInstance() {
        BookingFragment f = new BookingFragment();
        Bundle args = new Bundle();
        f.setArguments(args);
        return f;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View convertView = inflater.inflate(R.layout.activity_booking, container, false);
        // Created before GetFacilities, which uses it straight away.
        restClient = RestClientFactory.createInstance(getActivity());
        // The facility list is requested on every view creation for every identity, though only
        // residents can switch to it here.
        GetFacilities();

        /* Menu Bar*/

        llMenuBar = (LinearLayout) convertView.findViewById(R.id.llMenuBar);
        TextView tvTitle = (TextView) llMenuBar.findViewById(R.id.tvMenuTitle);
        tvTitle.setText("FACILITIES");
        ImageView ivLeft = (ImageView) llMenuBar.findViewById(R.id.ivMenuLeftButton);
        ivLeft.setImageResource(R.drawable.ic_left_arrow);
        ivLeft.setVisibility(View.VISIBLE);
        ivLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        /* Menu Bar Right Button*/

        if (!Session.IDENTITY_TYPE.equals("guard")) {
            ImageView ivRight = (ImageView) llMenuBar.findViewById(R.id.ivMenuRightButton);
            ivRight.setVisibility(View.VISIBLE);

            /* Change button icon*/

            if (Session.IDENTITY_TYPE.equals("residence")) {
                ivRight.setImageResource(R.drawable.ic_plus);

                /* Submenu bar*/

                llMenuBarSub = (LinearLayout) convertView.findViewById(R.id.llMenuBarSub);
                TextView tvTitleSub = (TextView) llMenuBarSub.findViewById(R.id.tvMenuTitle);
                tvTitleSub.setText("FACILITIES");
                ImageView ivLeftSub = (ImageView) llMenuBarSub.findViewById(R.id.ivMenuLeftButton);
                ivLeftSub.setImageResource(R.drawable.ic_close);
                ivLeftSub.setVisibility(View.VISIBLE);

                ivLeftSub.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });
            }
            else {
                ivRight.setImageResource(R.drawable.ic_menu_navigation_blue);
            }
            ivRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Session.IDENTITY_TYPE.equals("residence")) {
                        ExpandableListAdapter ela = elvFacility.getExpandableListAdapter();

                        /* Collapse any expanded view*/

                        if (ela != null) {
                            int len = ela.getGroupCount();
                            for (int i = 0; i < len; i++) {
                                elvFacility.collapseGroup(i);
                            }
                        }

                        /* Change menu screen*/

                        llMenuBar.setVisibility(View.GONE);
                        elvBooking.setVisibility(View.GONE);
                        llMenuBarSub.setVisibility(View.VISIBLE);
                        elvFacility.setVisibility(View.VISIBLE);
                    }
                    else {
                        // Added to the back stack so back returns to this screen.
                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        transaction.replace(R.id.fContent, FacilityFragment.newInstance());
                        transaction.addToBackStack(null);
                        transaction.commit();
                    }
                }
            });
        }

        /* List used for displaying bookings*/

        elvBooking = (ExpandableListView) convertView.findViewById(R.id.elvBooking);

        /* Override group onclick*/

        elvBooking.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Only a rejected booking opens BookingViewFragment, and returning true stops the
                // list from also toggling the group. For any other status false lets the default
                // expand or collapse run.
                boolean consumed = false;
                Booking item = ((BookingAdapter) parent.getExpandableListAdapter()).getGroup(groupPosition);
                if (item.status.equals("rejected")) {
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.fContent, BookingViewFragment.newInstance(item.id));
                    transaction.addToBackStack(null);
                    transaction.commit();
                    consumed = true;
                }
                return consumed;
            }
        });

        /* List used for displaying available facilities*/

        elvFacility = (ExpandableListView) convertView.findViewById(R.id.elvFacility);

        fabToday = (FloatingActionButton) convertView.findViewById(R.id.fabToday);
        fabToday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                horizontalCalendar.goToday(true);
            }
        });

        /* Default current date for selected date*/

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        selectedDate = dateFormat.format(Calendar.getInstance().getTime());
        return convertView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        /* Calendar range from 1 year before to 1 year after today*/

        final Calendar startCal = Calendar.getInstance();
        startCal.add(Calendar.YEAR, -1);
        final Calendar endCal = Calendar.getInstance();
        endCal.add(Calendar.YEAR, 1);

        // The strip spans one year either side of the moment the activity is created, with seven
        // dates visible at once.
        horizontalCalendar = new HorizontalCalendar.Builder(getActivity(), R.id.hcvCalendar)
                .range(startCal, endCal)
                .datesNumberOnScreen(7)
                .build();

        horizontalCalendar.setCalendarListener(new HorizontalCalendarListener() {
            @Override
            public void onDateSelected(Calendar date, int position) {
                Calendar today = Calendar.getInstance();
                // Matching YEAR and DAY_OF_YEAR compares calendar days and ignores the time of
                // day, so the today button is hidden only while today itself is selected.
                boolean isToday = date.get(Calendar.YEAR) == today.get(Calendar.YEAR) && date.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR);
                fabToday.setVisibility(isToday ? View.GONE : View.VISIBLE);

                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                // The date is stored even in facility mode, where nothing is fetched, so a booking
                // saved from the form falls on the newly picked day.
                selectedDate = dateFormat.format(date.getTime());

                if (elvBooking.getVisibility() == View.VISIBLE) {
                    GetBookings(selectedDate);
                }
            }

            @Override
            public boolean onDateLongClicked(Calendar date, int position) {
                // Returning true marks long clicks as handled, with no action taken.
                return true;
            }

            @Override
            public void onCalendarScroll(HorizontalCalendarView calendarView, int dx, int dy) {
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // actionBooking is acted on only for a RESULT_OK reply; a cancel or any other result just
        // clears it below.
        if (requestCode == REQUEST_REMOVE || requestCode == REQUEST_APPROVE) {
            if (resultCode == Activity.RESULT_OK) {
                // Skips the request when no booking is pending, such as a second result after the
                // field was already cleared.
                if (actionBooking != null) {
                    if (requestCode == REQUEST_REMOVE) {
                        RemoveBooking(actionBooking);
                    }
                    else {
                        ApproveBooking(actionBooking);
                    }
                }
            }
            actionBooking = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        /* Refresh list of bookings when in booking mode*/

        if (elvBooking.getVisibility() == View.VISIBLE) {
            GetBookings(selectedDate);
        }
    }

    /* Back button override*/

    @Override
    public void onBackPressed() {
        // In facility mode, back returns to the booking list and reloads it instead of leaving.
        // Only in booking mode is the press handed to BaseFragment.
        if (elvBooking.getVisibility() == View.GONE) {
            /* Change menu screen*/

            llMenuBarSub.setVisibility(View.GONE);
            elvFacility.setVisibility(View.GONE);
            elvBooking.setVisibility(View.VISIBLE);
            llMenuBar.setVisibility(View.VISIBLE);

            GetBookings(selectedDate);
        }
        else {
            super.onBackPressed();
        }
    }

    /* Requests*/

    private void GetFacilities() {
        // Facilities are requested for Session.property.id, and after a token refresh the whole
        // request is sent again.
        restClient.GetFacilities(Session.property.id, new RestClientAuthListener() {
            @Override
            public void OnRefreshTokenSuccess(String access_token, String refresh_token) {
                super.OnRefreshTokenSuccess(access_token, refresh_token);
                GetFacilities();
            }

            @Override
            public void OnSuccess(JSONObject data) {
                super.OnSuccess(data);
                try {
                    ArrayList<Facility> facilities = new ArrayList<>();
                    // A missing facilities array, or a facility without id, name or category,
                    // throws JSONException, which leaves the previous adapter, or none, in place.
                    JSONArray array = data.getJSONArray("facilities");
                    int len = array.length();
                    for (int i = 0; i < len; i++) {
                        JSONObject facilityObj = array.getJSONObject(i);
                        String id, name, category;
                        id = facilityObj.getString("id");
                        name = facilityObj.getString("name");
                        category = facilityObj.getString("category");
                        facilities.add(new Facility(id, name, category));
                    }
                    elvFacility.setAdapter(new FacilityAdapter(getActivity(), facilities));
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Builds the listener shared by both GetBookings variants. format is the ISO pattern used for
     * the request, and it is reused to parse each booking's timestamps from the reply.
     */
    private RestClientAuthListener getBookingAuthListener(final String date, final SimpleDateFormat format) {
        return new RestClientAuthListener() {
            @Override
            public void OnRefreshTokenSuccess(String access_token, String refresh_token) {
                super.OnRefreshTokenSuccess(access_token, refresh_token);
                // Retries with the date this request was made for, not the current selectedDate.
                GetBookings(date);
            }

            @Override
            public void OnSuccess(JSONObject data) {
                super.OnSuccess(data);
                try {
                    ArrayList<Booking> bookings = new ArrayList<>();
                    JSONArray array = data.getJSONArray("bookings");
                    int len = array.length();
                    for (int i = 0; i < len; i++) {
                        // A ParseException drops only that booking, so one bad timestamp shortens
                        // the list instead of emptying it; a JSONException still abandons the
                        // whole reply.
                        try {
                            JSONObject bookingObj = array.getJSONObject(i);
                            String id, requestor, unitNo, status, facility_id, facility, category;
                            Date start_datetime, end_datetime, created_at;
                            id = bookingObj.getString("id");
                            requestor = bookingObj.getString("requestor");
                            // Each timestamp must fit yyyy-MM-dd'T'HH:mm:ssZZZ, with a time part
                            // such as T14:00:00+0800, or the booking is skipped.
                            start_datetime = format.parse(bookingObj.getString("start_datetime"));
                            end_datetime = format.parse(bookingObj.getString("end_datetime"));
                            unitNo = bookingObj.getString("unit_no");
                            status = bookingObj.getString("status");
                            created_at = format.parse(bookingObj.getString("created_at"));
                            facility_id = bookingObj.getString("facility_id");
                            facility = bookingObj.getString("facility");
                            category = bookingObj.getString("category");
                            // The facility id, name and category come flat on the booking object
                            // and are regrouped into a Facility for the row views.
                            bookings.add(new Booking(id, requestor, start_datetime, end_datetime, unitNo, status, created_at, new Facility(facility_id, facility, category)));
                        }
                        catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                    // A new adapter for each reply also starts its lastPosition at -1.
                    elvBooking.setAdapter(new BookingAdapter(getActivity(), bookings));
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Parsing yyyy-MM-dd gives local midnight of that day, so isoDate carries a time part of
     * T00:00:00 plus the device offset, for example +0800.
     */
    private void GetBookings(String date) {

        /* Convert selected date into ISO date format*/

        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            // ZZZ prints an RFC 822 offset such as +0800 or -0500, with no colon.
            SimpleDateFormat dateISOFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZ", Locale.ENGLISH);
            String isoDate = dateISOFormat.format(dateFormat.parse(date));

            // Residents ask only for their own unit's bookings, and every other identity gets the
            // whole property's.
            if (Session.IDENTITY_TYPE.equals("residence")) {
                restClient.GetBookings(Session.property.id, Session.property.unit.id, isoDate, getBookingAuthListener(date, dateISOFormat));
            }
            else {
                restClient.GetBookings(Session.property.id, isoDate, getBookingAuthListener(date, dateISOFormat));
            }
        }
        catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * facility is the facility id. The booking is filed under Session.property.unit.id, and the
     * only caller is the facility form, which residents alone can open.
     */
    private void CreateBooking(final String facility, final String start_datetime, final String end_datetime) {
        restClient.CreateBooking(facility, Session.property.unit.id, start_datetime, end_datetime, new RestClientAuthListener() {
            @Override
            public void OnRefreshTokenSuccess(String access_token, String refresh_token) {
                super.OnRefreshTokenSuccess(access_token, refresh_token);
                CreateBooking(facility, start_datetime, end_datetime);
            }

            @Override
            public void OnSuccess(JSONObject data) {
                super.OnSuccess(data);

                /* Notifcation for successful creation of booking*/

                Intent i = new Intent(getActivity(), DialogActivity.class);
                i.putExtra(DialogActivity.INTENT_BUTTON, DialogActivity.BUTTON_NONE);
                i.putExtra(DialogActivity.INTENT_AUTOCLOSE, true);
                i.putExtra(DialogActivity.INTENT_TYPE, DialogActivity.TYPE_SUCCESS);
                i.putExtra(DialogActivity.INTENT_CONTENT, "Create successfully");
                startActivity(i);

                /* Change menu screen*/

                llMenuBarSub.setVisibility(View.GONE);
                elvFacility.setVisibility(View.GONE);
                elvBooking.setVisibility(View.VISIBLE);
                llMenuBar.setVisibility(View.VISIBLE);
            }
        });
    }

    private void RemoveBooking(final Booking booking) {
        // Nothing is removed from the local list, so the booking disappears only on the next
        // GetBookings.
        restClient.RemoveBooking(booking.id, new RestClientAuthListener() {
            @Override
            public void OnResponse(JSONObject data) {
                super.OnResponse(data);
                // Logs each raw response under the tag test.
                Log.d("test", data.toString());
            }

            @Override
            public void OnRefreshTokenSuccess(String access_token, String refresh_token) {
                super.OnRefreshTokenSuccess(access_token, refresh_token);
                RemoveBooking(booking);
            }

            @Override
            public void OnSuccess(JSONObject data) {
                super.OnSuccess(data);
                /* Notifcation for successful removal of booking*/

                Intent i = new Intent(getActivity(), DialogActivity.class);
                i.putExtra(DialogActivity.INTENT_BUTTON, DialogActivity.BUTTON_NONE);
                i.putExtra(DialogActivity.INTENT_AUTOCLOSE, true);
                i.putExtra(DialogActivity.INTENT_TYPE, DialogActivity.TYPE_SUCCESS);
                i.putExtra(DialogActivity.INTENT_CONTENT, "Remove successfully");
                startActivity(i);
            }
        });
    }

    private void ApproveBooking(final Booking booking) {
        // No local list change is made, so the new status shows only after the next fetch.
        restClient.ApproveBooking(booking.id, new RestClientAuthListener() {
            @Override
            public void OnRefreshTokenSuccess(String access_token, String refresh_token) {
                super.OnRefreshTokenSuccess(access_token, refresh_token);
                ApproveBooking(booking);
            }

            @Override
            public void OnSuccess(JSONObject data) {
                super.OnSuccess(data);
                // The notice shows requestor and unit, the start day as d MMM yyyy, E, and the
                // facility with its times in h:mma, all upper-cased; a slot from 2:05 to 4:05 in
                // the afternoon reads 2:05PM - 4:05PM.
                SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM yyyy, E", Locale.ENGLISH);
                SimpleDateFormat timeFormat = new SimpleDateFormat("h:mma", Locale.ENGLISH);

                /* Notifcation for successful approval of booking*/

                Intent i = new Intent(getActivity(), DialogActivity.class);
                i.putExtra(DialogActivity.INTENT_BUTTON, DialogActivity.BUTTON_NONE);
                i.putExtra(DialogActivity.INTENT_TYPE, DialogActivity.TYPE_SUCCESS);
                i.putExtra(DialogActivity.INTENT_CONTENT, "Booking Approved");
                i.putExtra(DialogActivity.INTENT_AUTOCLOSE, true);
                i.putExtra(DialogActivity.INTENT_NOTIFICATIONUNIT, booking.requestor + " (" + booking.unit_no + ")");
                i.putExtra(DialogActivity.INTENT_INFO1, dateFormat.format(booking.start_datetime).toUpperCase());
                i.putExtra(DialogActivity.INTENT_INFO2, (booking.facility.name + ", " + timeFormat.format(booking.start_datetime) + " - " + timeFormat.format(booking.end_datetime)).toUpperCase());
                startActivity(i);
            }
        });
    }

    /* Facilities vertical listview*/

    class FacilityAdapter extends BaseExpandableListAdapter {
        /**
         * Index of the group last expanded, or -1 before any. Opening another group collapses it,
         * so only one form shows at a time.
         */
        private int lastPosition = -1;

        private Context context;
        private ArrayList<Facility> facilities;

        /**
         * Times picked in the open form, shared by every row because only one group is expanded at
         * once; save uses only their hour and minute.
         */
        private Date from;
        private Date to;

        public FacilityAdapter(Context context, ArrayList<Facility> facilities) {
            this.context = context;
            this.facilities = facilities;
        }

        @Override
        public int getGroupCount() {
            return facilities.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Every facility has exactly one child, its booking form.
            return 1;
        }

        @Override
        public Facility getGroup(int groupPosition) {
            return facilities.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return null;
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Ids are all 0 and not stable, so rows are identified by position alone.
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
        public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView, ViewGroup parent) {
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            // A new row is inflated on every call and convertView is not reused, so no listener or
            // colour from an earlier row carries over.
            convertView = layoutInflater.inflate(R.layout.view_row_booking_facility, null);

            // An expanded row inverts the colours: themeColor4 background with white text and
            // white icon, while a collapsed row has the reverse.
            convertView.setBackgroundColor(isExpanded ? ContextCompat.getColor(context, R.color.themeColor4) : Color.WHITE);

            Facility item = getGroup(groupPosition);

            /* Facility name + color change*/

            TextView tvFacility = (TextView) convertView.findViewById(R.id.tvFacility);
            tvFacility.setText(item.name);
            tvFacility.setTextColor(isExpanded ? Color.WHITE : ContextCompat.getColor(context, R.color.themeColor4));

            /* Facility icons*/

            ImageView ivIcon = (ImageView) convertView.findViewById(R.id.ivIcon);
            // A category outside these four leaves the icon as the layout sets it.
            switch (item.category) {
                case "BARBEQUE":
                    ivIcon.setImageResource(isExpanded ? R.drawable.ic_barbeque_white : R.drawable.ic_barbeque);
                    break;
                case "SPORT":
                    ivIcon.setImageResource(isExpanded ? R.drawable.ic_sport_white : R.drawable.ic_sport);
                    break;
                case "GAME ROOM":
                    ivIcon.setImageResource(isExpanded ? R.drawable.ic_game_room_white : R.drawable.ic_game_room);
                    break;
                case "MULTIPURPOSE HALL":
                    ivIcon.setImageResource(isExpanded ? R.drawable.ic_multipurpose_hall_white : R.drawable.ic_multipurpose_hall);
                    break;
            }

            return convertView;
        }

        @Override
        public View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            convertView = layoutInflater.inflate(R.layout.view_row_booking_facility_form, null);

            final Facility item = getGroup(groupPosition);

            /* Facility time dialog*/

            final SimpleDateFormat timeFormat = new SimpleDateFormat("h:mma", Locale.ENGLISH);
            final Calendar current = Calendar.getInstance();
            // Zeroing the seconds keeps the default start at a whole minute.
            current.set(Calendar.SECOND, 0);
            // The form starts at now and now + 2h when its group is expanded (onGroupExpanded
            // clears from/to); a rebuild of the row keeps the times picked since.
            if (from == null) {
                from = current.getTime();
            }

            final TextView tvFrom = (TextView) convertView.findViewById(R.id.tvFrom);
            final TextView tvTo = (TextView) convertView.findViewById(R.id.tvTo);
            tvFrom.setText(timeFormat.format(from));
            tvFrom.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Calendar currentSet = Calendar.getInstance();
                    currentSet.setTime(from);
                    // The picker opens at the current from time in 12-hour mode, the false
                    // argument.
                    TimePickerDialog timePickerDialog = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            // The picked time is set on today's date, but only its hour and minute
                            // matter, since save moves them onto selectedDate.
                            Calendar current = Calendar.getInstance();
                            current.set(Calendar.HOUR_OF_DAY, hourOfDay);
                            current.set(Calendar.MINUTE, minute);
                            from = current.getTime();
                            tvFrom.setText(timeFormat.format(from));

                            // Picking a start resets the end to two hours later and discards any
                            // end picked before; a start of 11:30PM gives an end of 1:30AM.
                            current.add(Calendar.HOUR_OF_DAY, 2);
                            to = current.getTime();
                            tvTo.setText(timeFormat.format(to));
                        }
                    }, currentSet.get(Calendar.HOUR_OF_DAY), currentSet.get(Calendar.MINUTE), false);
                    timePickerDialog.show();
                }
            });

            // current still holds now with zero seconds, so the default end is now plus two hours,
            // used only while to is unset.
            current.add(Calendar.HOUR_OF_DAY, 2);
            if (to == null) {
                to = current.getTime();
            }
            tvTo.setText(timeFormat.format(to));
            tvTo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Calendar currentSet = Calendar.getInstance();
                    currentSet.setTime(to);
                    TimePickerDialog timePickerDialog = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            Calendar current = Calendar.getInstance();
                            current.set(Calendar.HOUR_OF_DAY, hourOfDay);
                            current.set(Calendar.MINUTE, minute);
                            // Changing the end leaves from alone, so the end may come before the
                            // start; save then treats it as the next day.
                            to = current.getTime();
                            tvTo.setText(timeFormat.format(to));
                        }
                    }, currentSet.get(Calendar.HOUR_OF_DAY), currentSet.get(Calendar.MINUTE), false);
                    timePickerDialog.show();
                }
            });

            /* Create booking*/

            View vSave = convertView.findViewById(R.id.btnSave);
            vSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

                        // Start and end each take their date from selectedDate and their hour and
                        // minute from from/to. Seconds and milliseconds come from the parsed
                        // midnight, so both are zero.
                        Calendar fromCal = Calendar.getInstance();
                        fromCal.setTime(dateFormat.parse(selectedDate));
                        Calendar fromDateCal = Calendar.getInstance();
                        fromDateCal.setTime(from);
                        fromCal.set(Calendar.HOUR_OF_DAY, fromDateCal.get(Calendar.HOUR_OF_DAY));
                        fromCal.set(Calendar.MINUTE, fromDateCal.get(Calendar.MINUTE));

                        Calendar toCal = Calendar.getInstance();
                        toCal.setTime(dateFormat.parse(selectedDate));
                        Calendar toDateCal = Calendar.getInstance();
                        toDateCal.setTime(to);
                        toCal.set(Calendar.HOUR_OF_DAY, toDateCal.get(Calendar.HOUR_OF_DAY));
                        toCal.set(Calendar.MINUTE, toDateCal.get(Calendar.MINUTE));

                        /* End time before start time means the booking ends the next day*/

                        if (toCal.before(fromCal)) {
                            toCal.add(Calendar.DAY_OF_MONTH, 1);
                        }

                        SimpleDateFormat dateISOFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZ", Locale.ENGLISH);
                        // Both ends are sent in the same ISO form, with the device offset, that
                        // GetBookings parses back.
                        CreateBooking(item.id, dateISOFormat.format(fromCal.getTime()), dateISOFormat.format(toCal.getTime()));
                    }
                    catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            });
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Form rows cannot be selected; they act only through their own time fields and save
            // button.
            return false;
        }

        @Override
        public void onGroupExpanded(int groupPosition) {
            super.onGroupExpanded(groupPosition);
            from = null;
            to = null;
            // Opening a different group collapses the previous one, keeping one form and one
            // from/to pair. Re-expanding the same group skips the collapse.
            if (lastPosition != -1 && groupPosition != lastPosition) {
                elvFacility.collapseGroup(lastPosition);
            }
            lastPosition = groupPosition;
        }

    }

    /* Booking vertical listview*/

    class BookingAdapter extends BaseExpandableListAdapter {
        /**
         * Same one-expanded-group bookkeeping as in FacilityAdapter, without any form state.
         */
        private int lastPosition = -1;

        private Context context;
        private ArrayList<Booking> bookings;

        public BookingAdapter(Context context, ArrayList<Booking> bookings) {
            this.context = context;
            this.bookings = bookings;
        }

        @Override
        public int getGroupCount() {
            return bookings.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Only a pending booking seen by a non-guard gets one child, its action row; approved
            // or rejected bookings and every guard row have nothing to expand.
            if (!Session.IDENTITY_TYPE.equals("guard") && getGroup(groupPosition).status.equals("pending")) {
                return 1;
            }
            else {
                return 0;
            }
        }

        @Override
        public Booking getGroup(int groupPosition) {
            return bookings.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return null;
        }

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
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            convertView = layoutInflater.inflate(R.layout.view_row_booking, null);

            Booking item = getGroup(groupPosition);

            /* Edit facility label*/

            TextView tvFacility = (TextView) convertView.findViewById(R.id.tvFacility);
            // Depends on a non-null facility, which every booking built in getBookingAuthListener
            // has.
            tvFacility.setText(item.facility.name.toUpperCase());

            /* Edit unit no label*/

            TextView tvUnitNo;
            // Residents only fetch their own unit's bookings, so the unit label is filled only for
            // other identities.
            if (!Session.IDENTITY_TYPE.equals("residence")) {
                tvUnitNo = (TextView) convertView.findViewById(R.id.tvUnitNo);
                tvUnitNo.setText(item.unit_no);
            }

            /* Change approve/reject icon + color change*/

            int approveColor = ContextCompat.getColor(context, R.color.themeColor8);
            String facility_category = item.facility.category;

            ImageView ivIcon = (ImageView) convertView.findViewById(R.id.ivIcon);
            TextView tvStatus = (TextView) convertView.findViewById(R.id.tvStatus);
            // approved tints the status label and the left bar with themeColor8, and rejected
            // shows a red cross. Any other status, such as pending, shows the facility category
            // icon.
            switch (item.status) {
                case "approved":
                    ivIcon.setImageResource(R.drawable.ic_green_tick);
                    tvStatus.setText("APPROVED");
                    tvStatus.setTextColor(approveColor);
                    convertView.findViewById(R.id.flLeftBar).setBackgroundColor(approveColor);
                    break;
                case "rejected":
                    ivIcon.setImageResource(R.drawable.ic_red_cross);
                    tvStatus.setText("REJECTED");
                    break;
                default:
                    switch (facility_category) {
                        case "BARBEQUE":
                            ivIcon.setImageResource(R.drawable.ic_barbeque);
                            break;
                        case "SPORT":
                            ivIcon.setImageResource(R.drawable.ic_sport);
                            break;
                        case "GAME ROOM":
                            ivIcon.setImageResource(R.drawable.ic_game_room);
                            break;
                        case "MULTIPURPOSE HALL":
                            ivIcon.setImageResource(R.drawable.ic_multipurpose_hall);
                            break;
                    }
                    break;
            }

            /* Edit status label*/

            TextView tvStatusChange = (TextView) convertView.findViewById(R.id.tvStatus);
            tvStatusChange.setText(item.status.toUpperCase());

            /* Edit duration label*/

            SimpleDateFormat timeFormat = new SimpleDateFormat("h:mma", Locale.ENGLISH);
            TextView tvDuration = (TextView) convertView.findViewById(R.id.tvDuration);
            // Both times use h:mma with no date, for example 10:00AM-12:00PM, so a booking that
            // ends the next day shows only clock times.
            tvDuration.setText(timeFormat.format(item.start_datetime) + "-" + timeFormat.format(item.end_datetime));
            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            // Child rows exist only for pending bookings seen by non-guards, per getChildrenCount,
            // so the pending checks below hold whenever this runs.
            final Booking item = getGroup(groupPosition);
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            // Residents get a remove button, and management users get approve and reject buttons.
            if (Session.IDENTITY_TYPE.equals("residence")) {
                convertView = layoutInflater.inflate(R.layout.view_row_booking_residence, null);
                if (item.status.equals("pending")) {
                    convertView.findViewById(R.id.btnRemove).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Stored before the dialog opens so onActivityResult knows which
                            // booking a yes applies to. A second click before the answer replaces
                            // it.
                            actionBooking = item;
                            Intent i = new Intent(getActivity(), DialogActivity.class);
                            i.putExtra(DialogActivity.INTENT_BUTTON, DialogActivity.BUTTON_YESNO);
                            i.putExtra(DialogActivity.INTENT_TYPE, DialogActivity.TYPE_NORMAL);
                            i.putExtra(DialogActivity.INTENT_CONTENT, "Are you sure to remove?");
                            startActivityForResult(i, REQUEST_REMOVE);
                        }
                    });
                }
            }
            else if (Session.IDENTITY_TYPE.equals("management")) {
                convertView = layoutInflater.inflate(R.layout.view_row_booking_management, null);
                if (item.status.equals("pending")) {
                    convertView.findViewById(R.id.btnApprove).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            actionBooking = item;
                            Intent i = new Intent(getActivity(), DialogActivity.class);
                            i.putExtra(DialogActivity.INTENT_BUTTON, DialogActivity.BUTTON_YESNO);
                            i.putExtra(DialogActivity.INTENT_TYPE, DialogActivity.TYPE_NORMAL);
                            i.putExtra(DialogActivity.INTENT_CONTENT, "Approve Booking?");
                            startActivityForResult(i, REQUEST_APPROVE);
                        }
                    });

                    convertView.findViewById(R.id.btnReject).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Reject skips the confirm dialog and passes the booking to
                            // BookingRejectFragment, which is added to the back stack so back
                            // returns here.
                            FragmentTransaction transaction = getFragmentManager().beginTransaction();
                            transaction.replace(R.id.fContent, BookingRejectFragment.newInstance(item));
                            transaction.addToBackStack(null);
                            transaction.commit();
                        }
                    });
                }
            }
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return false;
        }

        @Override
        public void onGroupExpanded(int groupPosition) {
            super.onGroupExpanded(groupPosition);
            if (lastPosition != -1 && groupPosition != lastPosition) {
                elvBooking.collapseGroup(lastPosition);
            }
            lastPosition = groupPosition;
        }

    }

}
