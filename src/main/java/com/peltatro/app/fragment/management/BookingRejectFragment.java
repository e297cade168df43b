/*
 * Lets a manager reject a booking with a title, a message and image attachments, then confirms
 * that the rejection succeeded. The booking arrives as a parcelable argument from newInstance. The
 * tick button opens a yes/no DialogActivity, and an OK result in onActivityResult triggers
 * RejectBooking. RejectBooking sends the server filenames of uploaded attachments and, on success,
 * shows an auto-closing success dialog and finishes. Attachments enter through the first grid
 * entry, a button item that offers camera or gallery. captureImage links the camera launch to its
 * result and is carried across recreation through onSaveInstanceState and onCreateView.
 */
package com.peltatro.app.fragment.management;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.peltatro.app.DialogActivity;
import com.peltatro.app.R;
import com.peltatro.app.adapter.MediaAdapter;
import com.peltatro.app.fragment.BaseFragment;
import com.peltatro.app.model.Booking;
import com.peltatro.app.model.Media;
import com.peltatro.sdk.client.RestClient;
import com.peltatro.sdk.client.RestClientAuthListener;
import com.peltatro.sdk.client.RestClientFactory;
import com.library.view.AutoHeightGridView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class BookingRejectFragment extends BaseFragment {
    /**
     * Request code for the confirmation dialog; onActivityResult checks it first, before the
     * picture and camera codes.
     */
    private final int REQUEST_DIALOG = 49302;
    public static String INTENT_BOOKING = "INTENT_BOOKING";
    private ConstraintLayout vContainer;
    /**
     * Target file for the camera app; set just before launching capture and read back when the
     * camera result arrives.
     */
    private File captureImage;
    private EditText etTitle, etMessage;
    private AutoHeightGridView gvMedia;
    private MediaAdapter mediaAdapter;

    private Booking booking;
    private RestClient restClient;

    public static BookingRejectFragment newInstance(Booking booking) {
        BookingRejectFragment f = new BookingRejectFragment();

        Bundle args = new Bundle();
        // The booking travels in the arguments bundle, so it comes back with the fragment after
        // recreation.
        args.putParcelable(INTENT_BOOKING, booking);
        f.setArguments(args);
        return f;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View convertView = inflater.inflate(R.layout.activity_management_booking_reject, container, false);
        ((TextView)convertView.findViewById(R.id.tvMenuTitle)).setText("REJECT BOOKING");
        Bundle extras = getArguments();

        // getArguments() is used without a null check, so the fragment must be built through
        // newInstance.
        booking = extras.getParcelable(INTENT_BOOKING);
        if (savedInstanceState != null) {
            captureImage = (File) savedInstanceState.getSerializable("captureImage");
        }

        // Looked up on the hosting activity, not in this fragment's layout, and handed to
        // MediaAdapter.
        vContainer = (ConstraintLayout) getActivity().findViewById(R.id.container);
        etTitle = (EditText) convertView.findViewById(R.id.etTitle);
        etMessage = (EditText) convertView.findViewById(R.id.etMessage);
        gvMedia = (AutoHeightGridView) convertView.findViewById(R.id.gvMedia);

        ImageView ivMenuLeftButton = (ImageView) convertView.findViewById(R.id.ivMenuLeftButton);
        ivMenuLeftButton.setImageResource(R.drawable.ic_close);
        ivMenuLeftButton.setVisibility(View.VISIBLE);
        ivMenuLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        ImageView ivMenuRightButton = (ImageView) convertView.findViewById(R.id.ivMenuRightButton);
        ivMenuRightButton.setImageResource(R.drawable.ic_circle_tick);
        ivMenuRightButton.setVisibility(View.VISIBLE);
        ivMenuRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getActivity(), DialogActivity.class);
                i.putExtra(DialogActivity.INTENT_TYPE, DialogActivity.TYPE_NORMAL);
                i.putExtra(DialogActivity.INTENT_BUTTON, DialogActivity.BUTTON_YESNO);
                i.putExtra(DialogActivity.INTENT_CONTENT, "Reject Booking?");
                // Rejection happens only after the dialog returns RESULT_OK under REQUEST_DIALOG;
                // any other outcome leaves the form as it is.
                startActivityForResult(i, REQUEST_DIALOG);
            }
        });

        mediaAdapter = new MediaAdapter(getActivity(), new ArrayList<Media>(), vContainer);
        mediaAdapter.setDeleteable(true);

        gvMedia.setAdapter(mediaAdapter);

        // The button entry is added before any image, so it sits first in the grid.
        mediaAdapter.add(new Media("button", new Media.ButtonListener() {
            @Override
            public void onClick() {
                AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());
                builderSingle.setTitle("Attachment");

                final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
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
                        // Choices are matched by their label text, so these strings must stay
                        // identical to those added to arrayAdapter.
                        if (strName.equals("Choose Picture")) {
                            Intent intent = new Intent();
                            intent.setType("image/*");
                            intent.setAction(Intent.ACTION_GET_CONTENT);
                            startActivityForResult(Intent.createChooser(intent, "Select Picture"), MediaAdapter.REQUEST_PICTURE);
                        } else if (strName.equals("Capture Picture")) {
                            // Create an image file name
                            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date());
                            // The name has one-second resolution: IMG_, then the yyyyMMdd_HHmmss
                            // stamp, then .jpg.
                            String imageFileName = "IMG_" + timeStamp;
                            File storageDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                            captureImage = new File(storageDir, imageFileName + ".jpg");
                            // Ask the camera app to save the photo to that file
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            // The camera app gets a content URI from FileProvider; the authority,
                            // the package name plus .fileprovider, must match a provider declared
                            // for the app.
                            Uri uri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".fileprovider", captureImage);
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                            // Continue only if a camera app can handle the intent
                            if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                                startActivityForResult(intent, MediaAdapter.REQUEST_CAMERA);
                            }
                        }
                    }
                });
                builderSingle.show();
            }
        }));

        restClient = RestClientFactory.createInstance(getActivity());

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

        if (requestCode == REQUEST_DIALOG && resultCode == Activity.RESULT_OK) {
            RejectBooking();
        } else if (resultCode == Activity.RESULT_OK && (requestCode == MediaAdapter.REQUEST_PICTURE || requestCode == MediaAdapter.REQUEST_CAMERA)) {
            Uri uri;
            if (requestCode == MediaAdapter.REQUEST_PICTURE) {
                uri = data.getData();
            } else {
                // With EXTRA_OUTPUT set, the camera writes to that file and may return no data, so
                // the URI is rebuilt from captureImage.
                uri = Uri.fromFile(captureImage);
            }

            mediaAdapter.add(new Media("image", uri));
        }
    }

    @Override
    public void onBackPressed() {
        // While an attachment is zoomed, back first zooms it out; only an unzoomed screen leaves
        // the fragment.
        if (mediaAdapter.zoomImageUtils() != null && mediaAdapter.zoomImageUtils().isZoom()) {
            mediaAdapter.zoomImageUtils().zoomOutToThumb();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Reads the form at call time, so the retry after a token refresh sends whatever the fields
     * hold then.
     */
    private void RejectBooking() {
        String title = etTitle.getText().toString();
        String message = etMessage.getText().toString();
        ArrayList<String> mediaList = new ArrayList<>();
        int length = mediaAdapter.getCount();
        for (int i = 0; i < length; i++) {
            Media m = mediaAdapter.getItem(i);
            // Only entries marked uploaded that also have a non-empty server filename are sent;
            // entries lacking either are left out.
            if (m.uploaded && m.serverFilename != null && !m.serverFilename.isEmpty()) {
                mediaList.add(m.serverFilename);
            }
        }

        restClient.RejectBooking(booking.id, title, message, mediaList, new RestClientAuthListener() {
            @Override
            public void OnRefreshTokenSuccess(String token, String refresh_token) {
                super.OnRefreshTokenSuccess(token, refresh_token);
                // After a refreshed token the whole request is rebuilt and sent again.
                RejectBooking();
            }

            @Override
            public void OnSuccess(JSONObject response) {
                super.OnSuccess(response);

                // format2 gives values such as 9:05AM; the facility line is uppercased, so a
                // facility named Gym booked from 9:05 to 10:30 in the morning reads GYM, 9:05AM -
                // 10:30AM.
                SimpleDateFormat format1 = new SimpleDateFormat("d MMM yyyy, E", Locale.ENGLISH);
                SimpleDateFormat format2 = new SimpleDateFormat("h:mma", Locale.ENGLISH);
                Intent i = new Intent(getActivity(), DialogActivity.class);
                i.putExtra(DialogActivity.INTENT_CONTENT, "Booking Rejected");
                i.putExtra(DialogActivity.INTENT_BUTTON, DialogActivity.BUTTON_NONE);
                i.putExtra(DialogActivity.INTENT_TYPE, DialogActivity.TYPE_SUCCESS);
                i.putExtra(DialogActivity.INTENT_AUTOCLOSE, true);
                // Requestor and unit number are joined on one line, the unit number in parentheses
                // after the requestor.
                i.putExtra(DialogActivity.INTENT_NOTIFICATIONUNIT, booking.requestor + " (" + booking.unit_no + ")");
                i.putExtra(DialogActivity.INTENT_INFO1, format1.format(booking.start_datetime).toUpperCase());
                i.putExtra(DialogActivity.INTENT_INFO2, (booking.facility.name + ", " + format2.format(booking.start_datetime) + " - " + format2.format(booking.end_datetime)).toUpperCase());
                startActivity(i);

                // The screen is finished right after the success dialog is started, without
                // waiting for it to close.
                finish();
            }
        });
    }
}
