/*
 * Builds a payment form for one bill, where the user picks one of two payment methods, enters a
 * reference, a date and a time, and attaches pictures from the gallery or the camera. The bill
 * arrives through the fragment arguments set by newInstance and is read back in onCreateView.
 * Picked or captured images come back through onActivityResult into the shared media adapter. The
 * confirm button runs MakePayment, which gathers the fields and uploaded file names and sends them
 * through the REST client. Its listener resubmits after a token refresh and, on success, opens a
 * self-closing success dialog and finishes.
 */
package com.peltatro.app.fragment;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.peltatro.app.DialogActivity;
import com.peltatro.app.R;
import com.peltatro.app.adapter.MediaAdapter;
import com.peltatro.app.model.Bill;
import com.peltatro.app.model.Media;
import com.peltatro.app.model.Session;
import com.peltatro.sdk.client.RestClient;
import com.peltatro.sdk.client.RestClientAuthListener;
import com.peltatro.sdk.client.RestClientFactory;
import com.library.view.AutoHeightGridView;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class PaymentFormFragment extends BaseFragment {
    /**
     * Argument key under which newInstance stores the bill and onCreateView reads it back.
     */
    public static String INTENT_BILL = "INTENT_BILL";

    private RestClient restClient;

    /**
     * Payment method code sent to the server. onCreateView sets it to the first method's code and
     * selectListener changes it: "cash" or "card" for a "management" identity, "online_banking" or
     * "atm" otherwise.
     */
    private String type;

    private Bill bill;

    private TextView tvPaymentMethod1;
    private TextView tvPaymentMethod2;
    /**
     * The method label currently highlighted; selectListener compares the tapped id against it so
     * styling changes only when a different label is tapped.
     */
    private TextView tvSelected;
    private EditText etReference;
    private EditText etDate;
    private EditText etTime;

    /**
     * Target file for a camera capture. It is saved in onSaveInstanceState so a REQUEST_CAMERA
     * result can still locate the image after the fragment is recreated.
     */
    private File captureImage;
    private AutoHeightGridView gvMedia;
    private MediaAdapter mediaAdapter;

    /**
     * Passing the bill through arguments lets the framework hand it back when it recreates the
     * fragment, since onCreateView reads it from getArguments each time.
     */
    public static PaymentFormFragment newInstance(Bill bill) {
        PaymentFormFragment f = new PaymentFormFragment();
        Bundle args = new Bundle();
        args.putParcelable(INTENT_BILL, bill);
        f.setArguments(args);
        return f;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View convertView = inflater.inflate(R.layout.activity_payment_form, container, false);

        Bundle extras = getArguments();
        // The bill must be loaded before the confirm button can run MakePayment, which reads
        // bill.id.
        bill = extras.getParcelable(INTENT_BILL);
        if (savedInstanceState != null) {
            captureImage = (File) savedInstanceState.getSerializable("captureImage");
        }

        TextView tvTitle = (TextView) convertView.findViewById(R.id.tvMenuTitle);
        tvTitle.setText("MAKE PAYMENT");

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
                MakePayment();
            }
        });

        tvPaymentMethod1 = (TextView) convertView.findViewById(R.id.tvPaymentMethod1);
        tvPaymentMethod2 = (TextView) convertView.findViewById(R.id.tvPaymentMethod2);
        etReference = (EditText) convertView.findViewById(R.id.etReference);
        etDate = (EditText) convertView.findViewById(R.id.etDate);
        etTime = (EditText) convertView.findViewById(R.id.etTime);
        gvMedia = (AutoHeightGridView) convertView.findViewById(R.id.gvMedia);

        // The first label starts as the selection, matching the default type chosen just below; no
        // styling is applied here, and selectListener restyles only when the other label is
        // tapped.
        tvSelected = tvPaymentMethod1;
        if (Session.IDENTITY_TYPE.equals("management")) {
            type = "cash";
            tvPaymentMethod1.setText("CASH");
            tvPaymentMethod2.setText("CREDIT CARD / DEBIT CARD");
        }
        else {
            type = "online_banking";
            tvPaymentMethod1.setText("ONLINE BANKING");
            tvPaymentMethod2.setText("ATM");
        }
        tvPaymentMethod1.setOnClickListener(selectListener);
        tvPaymentMethod2.setOnClickListener(selectListener);

        initDatePickerDialog(etDate);
        initTimePickerDialog(etTime);

        ConstraintLayout clContainer = (ConstraintLayout) getActivity().findViewById(R.id.container);
        ArrayList<Media> mediaList = new ArrayList<Media>();
        mediaAdapter = new MediaAdapter(getActivity(), mediaList, clContainer);
        mediaAdapter.setDeleteable(true);
        gvMedia.setAdapter(mediaAdapter);
        // The first grid entry is a "button" item rather than an image; tapping it offers capture
        // or gallery. Images returned later are appended after it.
        mediaAdapter.add(new Media("button", new Media.ButtonListener() {
            @Override
            public void onClick() {
                AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());
                builderSingle.setTitle("Attachment");

                final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
                arrayAdapter.add("Capture Picture");
                arrayAdapter.add("Choose Picture");

                builderSingle.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String strName = arrayAdapter.getItem(which);
                        // The branches compare the displayed strings, so renaming a menu entry
                        // above also needs the matching check changed here.
                        if (strName.equals("Choose Picture")) {
                            Intent intent = new Intent();
                            intent.setType("image/*");
                            intent.setAction(Intent.ACTION_GET_CONTENT);
                            startActivityForResult(Intent.createChooser(intent, "Select Picture"), MediaAdapter.REQUEST_PICTURE);
                        }
                        else if (strName.equals("Capture Picture")) {
                            // The name has one-second resolution, so two captures started within
                            // the same second produce the same file name.
                            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date());
                            String imageFileName = "IMG_" + timeStamp;
                            File storageDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                            // captureImage is set before the camera starts because the capture
                            // result carries no image data; onActivityResult rebuilds the Uri from
                            // this field.
                            captureImage = new File(storageDir, imageFileName + ".jpg");
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            // The camera app receives a content Uri from the FileProvider with
                            // authority packageName + ".fileprovider", which must match a provider
                            // the app declares, and writes the picture there.
                            Uri uri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".fileprovider", captureImage);
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                            // The capture starts only if some activity can handle the intent;
                            // otherwise the tap does nothing further, though captureImage already
                            // names the new file.
                            if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                                startActivityForResult(intent, MediaAdapter.REQUEST_CAMERA);
                            }
                        }
                    }
                });
                builderSingle.show();
            }
        }));

        // The client is created before the view is returned, so it exists by the time the confirm
        // button can be tapped.
        restClient = RestClientFactory.createInstance(getContext());
        return convertView;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The camera app may be in front when this fragment is recreated; onCreateView restores it.
        outState.putSerializable("captureImage", captureImage);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed picks end here, so no media entry is added for them.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        if (requestCode == MediaAdapter.REQUEST_PICTURE || requestCode == MediaAdapter.REQUEST_CAMERA) {
            Uri uri;
            if (requestCode == MediaAdapter.REQUEST_PICTURE) {
                // A gallery pick returns the chosen image's Uri in the result intent.
                uri = data.getData();
            }
            else {
                // A capture result uses the file prepared before launch, restored from saved state
                // if the fragment was recreated meanwhile.
                uri = Uri.fromFile(captureImage);
            }
            // New images are appended to the adapter. MakePayment sends an image only once its
            // uploaded flag is set and its serverFilename is non-empty.
            mediaAdapter.add(new Media("image", uri));
        }
    }

    @Override
    public void onBackPressed() {
        // A zoomed image takes the back press first and shrinks back to its thumbnail; only when
        // nothing is zoomed does the fragment go back.
        if (mediaAdapter.zoomImageUtils() != null && mediaAdapter.zoomImageUtils().isZoom()) {
            mediaAdapter.zoomImageUtils().zoomOutToThumb();
        }
        else {
            super.onBackPressed();
        }
    }

    /**
     * Reads the form, merges date and time into one timestamp, collects the server file names of
     * uploaded attachments and sends them to one of two endpoints. It also runs again after a
     * token refresh, rereading the fields at that moment.
     */
    private void MakePayment() {
        String reference = etReference.getText().toString();
        String date = etDate.getText().toString();
        String time = etTime.getText().toString();
        // These patterns must match the text written by initDatePickerDialog and
        // initTimePickerDialog, or parsing fails and the fallbacks below apply.
        SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM yyyy", Locale.ENGLISH);
        SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a", Locale.ENGLISH);
        Calendar datetime = Calendar.getInstance();
        // The date and time fields are parsed separately. Only the hour, minute and second are
        // copied from the time, because a parsed "h:mm a" value falls on the epoch day. A date
        // that fails to parse leaves the current moment; a time that fails leaves the chosen date
        // at its midnight.
        try {
            Date d = dateFormat.parse(date);
            datetime.setTime(d);
            Date t = timeFormat.parse(time);
            Calendar ct = Calendar.getInstance();
            ct.setTime(t);
            // For example, "3:07 PM" parses to 15:07:00, so datetime keeps the chosen day with
            // hour 15, minute 7 and second 0.
            datetime.set(Calendar.HOUR_OF_DAY, ct.get(Calendar.HOUR_OF_DAY));
            datetime.set(Calendar.MINUTE, ct.get(Calendar.MINUTE));
            datetime.set(Calendar.SECOND, ct.get(Calendar.SECOND));
        }
        catch (ParseException e) {
            e.printStackTrace();
        }

        // Only attachments the server has already accepted are sent, by their server file names;
        // the button entry and images without a server name are skipped, and an empty list is sent
        // when none qualify.
        ArrayList<String> mediaList = new ArrayList<>();
        int length = mediaAdapter.getCount();
        for (int i=0; i<length; i++) {
            Media m = mediaAdapter.getItem(i);
            if (m.uploaded && m.serverFilename != null && !m.serverFilename.isEmpty()) {
                mediaList.add(m.serverFilename);
            }
        }

        // Timestamp with a numeric zone offset, for example 15:07 in a +0800 zone formats as
        // yyyy-MM-ddT15:07:00+0800.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZ", Locale.ENGLISH);
        // A "management" identity records the payment with PayBill; any other identity uses
        // UploadBillPayment. Both pass the same arguments and share makePaymentListener.
        if (Session.IDENTITY_TYPE.equals("management")) {
            restClient.PayBill(bill.id, type, reference, format.format(datetime.getTime()),
                    mediaList, makePaymentListener);
        }
        else {
            restClient.UploadBillPayment(bill.id, type, reference, format.format(datetime.getTime()),
                    mediaList, makePaymentListener);
        }
    }

    /**
     * Opens a date picker when the field is tapped, preset from the field's current text, and
     * writes the chosen day back as "d MMM yyyy".
     */
    private void initDatePickerDialog(final EditText field) {
        field.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar selected = Calendar.getInstance();
                // Today at midnight is the preset when the field is empty or its text does not
                // parse.
                selected.set(selected.get(Calendar.YEAR), selected.get(Calendar.MONTH), selected.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
                SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM yyyy", Locale.ENGLISH);
                try {
                    String value = field.getText().toString();
                    Date date = dateFormat.parse(value);
                    selected.setTime(date);
                }
                catch (ParseException e) {
                    e.printStackTrace();
                }

                DatePickerDialog datePickerDialog = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(Calendar.YEAR, year);
                        calendar.set(Calendar.MONTH, month);
                        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        SimpleDateFormat format = new SimpleDateFormat("d MMM yyyy", Locale.ENGLISH);
                        field.setText(format.format(calendar.getTime()));
                    }
                }, selected.get(Calendar.YEAR), selected.get(Calendar.MONTH), selected.get(Calendar.DAY_OF_MONTH));

                Calendar max = Calendar.getInstance();
                // The picker is capped at the start of today, so days after today cannot be
                // chosen.
                max.set(max.get(Calendar.YEAR), max.get(Calendar.MONTH), max.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
                datePickerDialog.getDatePicker().setMaxDate(max.getTime().getTime());

                datePickerDialog.show();
            }
        });
    }

    /**
     * Opens a 12-hour time picker when the field is tapped, preset from the field's text or the
     * current time if it does not parse, and writes the choice back as "h:mm a".
     */
    private void initTimePickerDialog(final EditText field) {
        field.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar now = Calendar.getInstance();
                String value = field.getText().toString();
                SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a", Locale.ENGLISH);
                try {
                    Date time = timeFormat.parse(value);
                    now.setTime(time);
                }
                catch (ParseException e) {
                    e.printStackTrace();
                }

                TimePickerDialog timePickerDialog = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        Calendar calendar = Calendar.getInstance();
                        // Only hour and minute are set; the written text shows no seconds or date,
                        // so the rest of the calendar does not appear in the field.
                        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        calendar.set(Calendar.MINUTE, minute);
                        SimpleDateFormat format = new SimpleDateFormat("h:mm a", Locale.ENGLISH);
                        field.setText(format.format(calendar.getTime()));
                    }
                }, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), false);
                timePickerDialog.show();
            }
        });
    }

    /**
     * Shared by both method labels: moves the highlight to the tapped label and sets type to that
     * method's code for the current identity.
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

            // type is reassigned even when the already selected label is tapped again, which gives
            // the same value.
            switch (id) {
                case R.id.tvPaymentMethod1:
                    type = Session.IDENTITY_TYPE.equals("management") ?
                            "cash" : "online_banking";
                    break;
                case R.id.tvPaymentMethod2:
                    type = Session.IDENTITY_TYPE.equals("management") ?
                            "card" : "atm";
                    break;
            }
        }
    };

    /**
     * Shared by both payment endpoints. After a token refresh it calls MakePayment again, so the
     * request is resent with the form's current contents.
     */
    private RestClientAuthListener makePaymentListener = new RestClientAuthListener() {
        @Override
        public void OnRefreshTokenSuccess(String token, String refresh_token) {
            super.OnRefreshTokenSuccess(token, refresh_token);
            MakePayment();
        }

        @Override
        public void OnSuccess(JSONObject response) {
            super.OnSuccess(response);
            Intent i = new Intent(getActivity(), DialogActivity.class);
            i.putExtra(DialogActivity.INTENT_TYPE, DialogActivity.TYPE_SUCCESS);
            i.putExtra(DialogActivity.INTENT_BUTTON, DialogActivity.BUTTON_NONE);
            i.putExtra(DialogActivity.INTENT_CONTENT, "Paid Successfully");
            i.putExtra(DialogActivity.INTENT_AUTOCLOSE, true);
            startActivity(i);
            // The form closes once the success dialog is started, so the dialog remains as the
            // visible confirmation.
            finish();
        }
    };
}
