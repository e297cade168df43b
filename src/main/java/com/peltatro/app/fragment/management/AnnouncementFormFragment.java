/*
 * Builds the create-or-edit screen for an announcement: title, message, image attachments, and
 * whether it goes to all units or to a chosen set. onCreateView wires the views, then in edit mode
 * fetches the announcement while also fetching the units, and InitUnit merges the two replies once
 * both have arrived. Attachments and the unit picker come back through onActivityResult, which
 * also turns the "Save as Draft?" answer from onBackPressed into a draft save. The send button and
 * the draft path both end in CreateAnnouncement or UpdateAnnouncement, which collect the form
 * state, post it, show a success dialog and close the screen.
 */
package com.peltatro.app.fragment.management;

import android.app.Activity;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.peltatro.app.DialogActivity;
import com.peltatro.app.R;
import com.peltatro.app.activity.management.AnnouncementUnitActivity;
import com.peltatro.app.adapter.MediaAdapter;
import com.peltatro.app.fragment.BaseFragment;
import com.peltatro.app.model.Media;
import com.peltatro.app.model.Session;
import com.peltatro.app.model.Unit;
import com.peltatro.sdk.client.RestClient;
import com.peltatro.sdk.client.RestClientAuthListener;
import com.peltatro.sdk.client.RestClientFactory;
import com.library.view.AutoHeightGridView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnnouncementFormFragment extends BaseFragment {
    public static final String INTENT_MODE = "INTENT_MODE";
    public static final String INTENT_ANNOUNCEMENTID = "INTENT_ID";
    public static final String MODE_NEW = "MODE_NEW";
    public static final String MODE_EDIT = "MODE_EDIT";
    /**
     * Request code for the "Save as Draft?" dialog; onActivityResult saves as draft on RESULT_OK
     * and closes without saving otherwise.
     */
    private final int REQUEST_DRAFT = 4687;
    /**
     * Request code for the unit picker; its result replaces onlyUnit.
     */
    private final int REQUEST_UNIT = 0xF031;
    /**
     * Taken from the hosting activity, not from this fragment's layout, and handed to
     * MediaAdapter.
     */
    private ConstraintLayout vContainer;
    private TextView tvSendOnly;
    private TextView tvSendAll;
    private AutoHeightGridView gvMedia;
    private RestClient restClient;
    private EditText etTitle, etMessage;
    /**
     * Target file for a camera capture, set just before the camera starts and read back in
     * onActivityResult to build the image URI.
     */
    private File captureImage;
    /**
     * Baseline values from the loaded draft (empty for a new announcement); onBackPressed compares
     * the form against them to decide whether to offer a draft save.
     */
    private String initTitle = "", initMessage = "";
    /**
     * Unit ids listed in the loaded draft, waiting to be matched to Unit objects by InitUnit;
     * matched ids are removed from this list.
     */
    private ArrayList<String> initUnit = new ArrayList<>();
    private String initId;
    private MediaAdapter mediaAdapter;
    private TextView tvSelected;
    private boolean isEdit = false;
    /**
     * Baseline audience type, compared with selectedType in onBackPressed; "all" matches the
     * default selection.
     */
    private String initType = "all";
    /**
     * Set once the unit picker returns a selection, so the back button offers a draft save even if
     * the text is unchanged.
     */
    private boolean unitChanges = false;
    /**
     * loadAnnouncement and loadUnit record which of the two concurrent requests has finished;
     * InitUnit waits for both.
     */
    private boolean loadAnnouncement = false;
    private boolean loadUnit = false;
    /**
     * Guards InitUnit so the draft's units are merged into onlyUnit at most once.
     */
    private boolean loadOnly = false;

    /**
     * Audience type sent to the server: "all" or "specific", switched by selectListener and by a
     * loaded draft.
     */
    private String selectedType = "all";
    /**
     * Every unit returned by GetUnits; passed to the picker as the full choice list.
     */
    private ArrayList<Unit> units = new ArrayList<>();
    /**
     * Units currently chosen for a "specific" announcement. Their ids are sent on each create or
     * update, whatever selectedType is.
     */
    private ArrayList<Unit> onlyUnit = new ArrayList<>();

    public AnnouncementFormFragment(){}
    /**
     * Creates the fragment in new mode; onCreateView reads INTENT_MODE from these arguments, so
     * they must be set.
     */
    public static AnnouncementFormFragment newInstance() {
        AnnouncementFormFragment f = new AnnouncementFormFragment();
        Bundle args = new Bundle();
        args.putString(INTENT_MODE, MODE_NEW);
        f.setArguments(args);
        return f;
    }

    /**
     * Creates the fragment in edit mode for the given announcement id, which GetAnnouncement and
     * UpdateAnnouncement use.
     */
    public static AnnouncementFormFragment newInstance(String id) {
        AnnouncementFormFragment f = new AnnouncementFormFragment();
        Bundle args = new Bundle();
        args.putString(INTENT_MODE, MODE_EDIT);
        args.putString(INTENT_ANNOUNCEMENTID, id);
        f.setArguments(args);
        return f;
    }
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View convertView = inflater.inflate(R.layout.activity_management_announcement_form, container, false);
        vContainer = getActivity().findViewById(R.id.container);
        tvSendAll = convertView.findViewById(R.id.tvSendAll);
        tvSendOnly = convertView.findViewById(R.id.tvSendOnly);
        etTitle = convertView.findViewById(R.id.etTitle);
        etMessage = convertView.findViewById(R.id.etMessage);
        gvMedia = convertView.findViewById(R.id.gvMedia);

        // "Send to all" starts highlighted, matching the default selectedType of "all".
        tvSelected = tvSendAll;
        tvSendAll.setOnClickListener(selectListener);
        tvSendOnly.setOnClickListener(selectListener);

        // Restores the pending camera file after the fragment is recreated, so a capture started
        // earlier can still be added.
        if (savedInstanceState != null) {
            captureImage = (File) savedInstanceState.getSerializable("captureImage");
        }

        Bundle extras = getArguments();
        // The mode argument must be present, since it is compared without a null check;
        // newInstance always sets it.
        isEdit = extras.getString(INTENT_MODE).equals(MODE_EDIT);
        if (isEdit) {
            ((TextView) convertView.findViewById(R.id.tvMenuTitle)).setText("EDIT ANNOUNCEMENT");
            initId = extras.getString(INTENT_ANNOUNCEMENTID);
        } else {
            ((TextView) convertView.findViewById(R.id.tvMenuTitle)).setText("NEW ANNOUNCEMENT");
        }

        ImageView ivMenuLeftButton = convertView.findViewById(R.id.ivMenuLeftButton);
        ivMenuLeftButton.setImageResource(R.drawable.ic_close);
        ivMenuLeftButton.setVisibility(View.VISIBLE);
        ivMenuLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        ImageView ivMenuRightButton = convertView.findViewById(R.id.ivMenuRightButton);
        ivMenuRightButton.setImageResource(R.drawable.ic_send);
        ivMenuRightButton.setVisibility(View.VISIBLE);
        ivMenuRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The send button posts with status "sent"; edit mode updates the existing
                // announcement and new mode creates one.
                if (isEdit) {
                    UpdateAnnouncement("sent");
                } else {
                    CreateAnnouncement("sent");
                }
            }
        });

        // Starts with an empty list and allows deleting items.
        this.mediaAdapter = new MediaAdapter(getActivity(), new ArrayList<Media>(), vContainer);
        this.mediaAdapter.setDeleteable(true);
        this.gvMedia.setAdapter(mediaAdapter);

        // The first grid item is a button that opens the attachment menu: camera capture or
        // gallery pick.
        this.mediaAdapter.add(new Media("button", new Media.ButtonListener() {
            @Override
            public void onClick() {
                AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());
                builderSingle.setTitle("Attachment");
                final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
                arrayAdapter.add("Capture Picture");
                arrayAdapter.add("Choose Picture");

                builderSingle.setNegativeButton(
                        "Cancel",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String strName = arrayAdapter.getItem(which);
                        // The choice is found by comparing the item text, so these strings must
                        // match the labels added above.
                        if (strName.equals("Choose Picture")) {
                            Intent intent = new Intent();
                            intent.setType("image/*");
                            intent.setAction(Intent.ACTION_GET_CONTENT);
                            startActivityForResult(Intent.createChooser(intent, "Select Picture"), MediaAdapter.REQUEST_PICTURE);
                        } else if (strName.equals("Capture Picture")) {
                            // The capture file is named from the current time, for example
                            // IMG_20240131_094500.jpg, in the app's own external pictures
                            // directory.
                            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date());
                            String imageFileName = "IMG_" + timeStamp;
                            File storageDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                            captureImage = new File(storageDir, imageFileName + ".jpg");
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            // The camera app gets a content URI from the FileProvider whose
                            // authority is the package name plus ".fileprovider", rather than a
                            // raw file path.
                            Uri uri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".fileprovider", captureImage);
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                            // Starts the camera only if some activity can handle the capture
                            // intent; otherwise the tap does nothing.
                            if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                                startActivityForResult(intent, MediaAdapter.REQUEST_CAMERA);
                            }
                        }
                    }
                });
                builderSingle.show();
            }
        }));

        // The client must exist before the two requests below, which both use it.
        this.restClient = RestClientFactory.createInstance(getActivity());
        // In edit mode both requests are issued at once and may finish in either order; InitUnit
        // deals with the ordering.
        if (isEdit) GetAnnouncement();
        GetUnits();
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
        // A draft prompt answered yes saves with status "draft"; any other result closes the
        // screen and discards the changes.
        if (requestCode == REQUEST_DRAFT) {
            if (resultCode == Activity.RESULT_OK) {
                if (isEdit) UpdateAnnouncement("draft");
                else CreateAnnouncement("draft");
            } else {
                finish();
            }
        } else if (resultCode == Activity.RESULT_OK && (requestCode == MediaAdapter.REQUEST_PICTURE || requestCode == MediaAdapter.REQUEST_CAMERA)) {
            // 34388: picked from gallery, 36852: captured with the camera
            Uri uri;
            // A gallery pick delivers its URI in the result intent, while a camera capture writes
            // to captureImage, whose file URI is used instead.
            if (requestCode == MediaAdapter.REQUEST_PICTURE) {
                uri = data.getData();
            } else {
                uri = Uri.fromFile(captureImage);
            }
            this.mediaAdapter.add(new Media("image", uri));
        } else if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_UNIT) {
            // The picker's selection replaces onlyUnit outright, and the label is rebuilt from it.
            onlyUnit = data.getParcelableArrayListExtra(AnnouncementUnitActivity.INTENT_SELECTED);
            unitChanges = true;
            tvSendOnly.setText("ONLY: " + getOnlyLabel());
        }
    }

    /**
     * The back button first closes an open image zoom; only when nothing is zoomed does it leave
     * the form.
     */
    @Override
    public void onBackPressed() {
        if (this.mediaAdapter.zoomImageUtils() != null && this.mediaAdapter.zoomImageUtils().isZoom()) {
            this.mediaAdapter.zoomImageUtils().zoomOutToThumb();
        } else {
            String title = etTitle.getText().toString();
            String message = etMessage.getText().toString();
            // Leaves at once only when title, message and type match their baselines and neither
            // attachments nor units have changed; any difference asks whether to save a draft.
            if (title.equals(initTitle) && message.equals(initMessage) && selectedType.equals(initType) && !mediaAdapter.has_changes && !unitChanges) {
                finish();
            } else {
                // The answer comes back to onActivityResult under REQUEST_DRAFT.
                Intent i = new Intent(getActivity(), DialogActivity.class);
                i.putExtra(DialogActivity.INTENT_CONTENT, "Save as Draft?");
                i.putExtra(DialogActivity.INTENT_TYPE, DialogActivity.TYPE_NORMAL);
                i.putExtra(DialogActivity.INTENT_BUTTON, DialogActivity.BUTTON_YESNO);
                startActivityForResult(i, REQUEST_DRAFT);
            }
        }
    }

    /**
     * Turns the draft's unit ids into Unit objects from the loaded list. It runs only after both
     * GetUnits and GetAnnouncement have succeeded, so whichever finishes last does the work. In
     * new mode loadAnnouncement stays false and nothing happens.
     */
    private void InitUnit(){
        if(!loadOnly && loadUnit && loadAnnouncement){
            loadOnly = true;
            for(Unit unit : units){
                for(String iu : initUnit){
                    if(iu.equals(unit.id)){
                        onlyUnit.add(unit);
                        // Removing the matched id and breaking straight away keeps the inner
                        // for-each from going on over the changed list; it also stops a duplicate
                        // id from matching a second time.
                        initUnit.remove(iu);
                        break;
                    }
                }
            }
            tvSendOnly.setText("ONLY: " + getOnlyLabel());
        }
    }

    /**
     * Loads the units for Session.property.id into units, then attempts the merge with the draft's
     * units.
     */
    private void GetUnits(){
        this.restClient.GetUnits(Session.property.id, new RestClientAuthListener() {
            // After a token refresh the same request is issued again.
            @Override
            public void OnRefreshTokenSuccess(String token, String refresh_token) {
                super.OnRefreshTokenSuccess(token, refresh_token);
                GetUnits();
            }

            @Override
            public void OnSuccess(JSONObject response) {
                super.OnSuccess(response);
                try {
                    // Any missing field throws JSONException, which is only printed, so loadUnit
                    // stays false and the merge never runs.
                    JSONArray responseUnit = response.getJSONArray("units");
                    int length = responseUnit.length();
                    for(int i = 0 ; i < length ; i++){
                        JSONObject unit = responseUnit.getJSONObject(i);
                        String id = unit.getString("id");
                        String area_block = unit.getString("area_block");
                        String unit_no = unit.getString("unit_no");
                        String floor = unit.getString("floor");
                        units.add(new Unit(id, area_block, floor, unit_no));
                    }
                    // Marked loaded only after every unit has been parsed.
                    loadUnit = true;
                    InitUnit();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Loads the announcement being edited and fills the form and the baselines from it.
     */
    private void GetAnnouncement() {
        this.restClient.GetAnnouncement(initId, new RestClientAuthListener() {
            @Override
            public void OnRefreshTokenSuccess(String token, String refresh_token) {
                super.OnRefreshTokenSuccess(token, refresh_token);
                GetAnnouncement();
            }

            @Override
            public void OnSuccess(JSONObject response) {
                super.OnSuccess(response);
                try {
                    JSONObject announcement = response.getJSONObject("announcement");
                    // The form and baselines are filled only for a draft; for any other status
                    // they keep their empty defaults.
                    if (!announcement.getString("status").equals("draft")) {
                        getFragmentManager();
                    } else {
                        // The loaded values become the baselines for change detection in
                        // onBackPressed.
                        initTitle = announcement.getString("title");
                        initMessage = announcement.getString("message");
                        initType = announcement.getString("type");
                        JSONArray mediaList = announcement.getJSONArray("media");
                        int length = mediaList.length();
                        for (int i = 0; i < length; i++) {
                            String filename = mediaList.getString(i);
                            // Server media are marked uploaded with their server filename, so the
                            // save methods send them back as they are.
                            Media m = new Media("image");
                            m.uploaded = true;
                            m.serverFilename = filename;
                            mediaAdapter.add(m);
                        }

                        // The units key is optional; without it initUnit stays empty and InitUnit
                        // is not called from here.
                        boolean has_unit = announcement.has("units");
                        if(has_unit){
                            JSONArray unitList = announcement.getJSONArray("units");
                            length = unitList.length();
                            for (int i = 0; i < length; i++) {
                                String unitId = unitList.getString(i);
                                initUnit.add(unitId);
                            }
                        }

                        // Set before InitUnit so that, if the units have already loaded, the merge
                        // happens now.
                        loadAnnouncement = true;

                        if(has_unit){
                            InitUnit();
                        }

                        etTitle.setText(initTitle);
                        etMessage.setText(initMessage);
                        // selectedType follows the loaded type so that an untouched draft does not
                        // count as changed.
                        selectedType = initType;
                        // For a "specific" draft the highlight moves to the send-only tab, in the
                        // same way selectListener does, but without opening the picker.
                        if (initType.equals("specific")) {
                            tvSelected.setBackgroundResource(R.drawable.selector_background_unselect);
                            tvSelected.setTextColor(ContextCompat.getColor(getActivity(), R.color.themeColor4));
                            tvSelected = tvSendOnly;
                            tvSelected.setBackgroundResource(R.drawable.selector_background);
                            tvSelected.setTextColor(Color.WHITE);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Posts a new announcement for Session.property.id with the given status ("sent" or "draft").
     */
    private void CreateAnnouncement(final String status) {
        final String title = etTitle.getText().toString();
        final String message = etMessage.getText().toString();
        final ArrayList<String> mediaList = new ArrayList<>();
        final int length = mediaAdapter.getCount();
        for (int i = 0; i < length; i++) {
            Media m = mediaAdapter.getItem(i);
            // Only media with the uploaded flag and a non-empty server filename are sent; all
            // other items are left out.
            if (m.uploaded && m.serverFilename != null && !m.serverFilename.isEmpty()) {
                mediaList.add(m.serverFilename);
            }
        }

        ArrayList<String> unitList = new ArrayList<>();
        for(Unit u : onlyUnit){
            unitList.add(u.id);
        }

        // If the token is refreshed, the call starts over from this method and reads the form
        // again.
        this.restClient.CreateAnnouncement(Session.property.id, title, message, selectedType, status, mediaList, unitList, new RestClientAuthListener() {
            @Override
            public void OnRefreshTokenSuccess(String token, String refresh_token) {
                super.OnRefreshTokenSuccess(token, refresh_token);
                CreateAnnouncement(status);
            }

            @Override
            public void OnSuccess(JSONObject response) {
                super.OnSuccess(response);
                // After success, shows a self-closing success message chosen by status, then
                // closes this screen.
                Intent i = new Intent(getActivity(), DialogActivity.class);
                i.putExtra(DialogActivity.INTENT_CONTENT, status.equals("sent") ? "Announcement Posted" : "Draft Saved");
                i.putExtra(DialogActivity.INTENT_BUTTON, DialogActivity.BUTTON_NONE);
                i.putExtra(DialogActivity.INTENT_TYPE, DialogActivity.TYPE_SUCCESS);
                i.putExtra(DialogActivity.INTENT_AUTOCLOSE, true);
                startActivity(i);
                finish();
            }
        });
    }

    /**
     * Works the same way as CreateAnnouncement, but updates the announcement with id initId
     * instead of creating one under the property.
     */
    private void UpdateAnnouncement(final String status) {
        final String title = etTitle.getText().toString();
        final String message = etMessage.getText().toString();
        final ArrayList<String> mediaList = new ArrayList<>();
        final int length = mediaAdapter.getCount();
        for (int i = 0; i < length; i++) {
            Media m = mediaAdapter.getItem(i);
            if (m.uploaded && m.serverFilename != null && !m.serverFilename.isEmpty()) {
                mediaList.add(m.serverFilename);
            }
        }

        ArrayList<String> unitList = new ArrayList<>();
        for(Unit u : onlyUnit){
            unitList.add(u.id);
        }

        // The request takes the same form, media and unit values as the create call; only the
        // first argument differs.
        this.restClient.UpdateAnnouncement(initId, title, message, selectedType, status, mediaList, unitList, new RestClientAuthListener() {
            @Override
            public void OnRefreshTokenSuccess(String token, String refresh_token) {
                super.OnRefreshTokenSuccess(token, refresh_token);
                UpdateAnnouncement(status);
            }

            @Override
            public void OnSuccess(JSONObject response) {
                super.OnSuccess(response);
                Intent i = new Intent(getActivity(), DialogActivity.class);
                i.putExtra(DialogActivity.INTENT_CONTENT, status.equals("sent") ? "Announcement Posted" : "Draft Saved");
                i.putExtra(DialogActivity.INTENT_BUTTON, DialogActivity.BUTTON_NONE);
                i.putExtra(DialogActivity.INTENT_TYPE, DialogActivity.TYPE_SUCCESS);
                i.putExtra(DialogActivity.INTENT_AUTOCLOSE, true);
                startActivity(i);
                finish();
            }
        });
    }

    /**
     * Shared by both audience tabs: it moves the highlight to the tapped tab, then sets the type.
     */
    private View.OnClickListener selectListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            // Tapping the tab that is already selected leaves the highlight as it is, but still
            // runs the switch below.
            if (id != tvSelected.getId()) {
                tvSelected.setBackgroundResource(R.drawable.selector_background_unselect);
                tvSelected.setTextColor(ContextCompat.getColor(getActivity(), R.color.themeColor4));
                tvSelected = (TextView) v;
                tvSelected.setBackgroundResource(R.drawable.selector_background);
                tvSelected.setTextColor(Color.WHITE);
            }

            switch (id) {
                case R.id.tvSendAll:
                    selectedType = "all";
                    // Choosing "all" resets the label text only; onlyUnit is kept.
                    tvSendOnly.setText("ONLY: No Unit");
                    break;
                case R.id.tvSendOnly:
                    selectedType = "specific";
                    tvSendOnly.setText("ONLY: " + getOnlyLabel());

                    // Every tap on the send-only tab opens the picker with all units and the
                    // current selection; the result arrives under REQUEST_UNIT.
                    Intent i  = new Intent(getActivity(), AnnouncementUnitActivity.class);
                    i.putParcelableArrayListExtra(AnnouncementUnitActivity.INTENT_UNIT, units);
                    i.putParcelableArrayListExtra(AnnouncementUnitActivity.INTENT_SELECTED, onlyUnit);
                    startActivityForResult(i, REQUEST_UNIT);
                    break;
            }
        }
    };

    /**
     * Builds the short label of chosen unit numbers shown on the send-only tab.
     */
    private String getOnlyLabel(){
        StringBuilder label = new StringBuilder();
        int length = onlyUnit.size();
        // Appends at most two unit numbers, each followed by ", ". With A1, B2 and C3 this gives
        // "A1, B2, ...".
        if(length > 0){
            int size = Math.min(2, length);
            for(int i = 0 ; i < size ; i ++){
                label.append(onlyUnit.get(i).unitNo).append(", ");
            }
            if(length > 2){
                label.append("...");
            }else{
                // With one or two units, the trailing ", " is cut off, so A1 and B2 give "A1, B2".
                label = new StringBuilder(label.substring(0, label.length() - 2));
            }
        }

        // An empty selection shows "No Unit".
        return label.length() == 0 ? "No Unit" : label.toString();
    }
}
