/*
 * Shows a form for creating or editing a facility of the session's current property, and picks
 * between the two from the INTENT_MODE argument that the factory methods set. onCreateView wires
 * the views, builds the REST client and requests the facility categories. The reply fills a map
 * from upper-cased title to id, which the tile click listener uses to set selectedCategory. Save
 * then calls the create or update request, and removal goes through a yes/no dialog whose result
 * comes back to onActivityResult. Each request repeats itself after a token refresh, and every
 * outcome is shown through ShowDialog.
 */
package com.peltatro.app.fragment.management;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.peltatro.app.DialogActivity;
import com.peltatro.app.R;
import com.peltatro.app.fragment.BaseFragment;
import com.peltatro.app.model.Facility;
import com.peltatro.app.model.Session;
import com.peltatro.sdk.client.RestClient;
import com.peltatro.sdk.client.RestClientAuthListener;
import com.peltatro.sdk.client.RestClientFactory;
import com.peltatro.sdk.client.RestClientListener;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacilityFormFragment extends BaseFragment {

    /**
     * Argument keys and mode values shared by the factory methods and onCreateView; INTENT_MODE
     * holds either MODE_NEW or MODE_EDIT.
     */
    public static final String INTENT_MODE = "INTENT_MODE";
    public static final String MODE_NEW = "MODE_NEW";
    public static final String MODE_EDIT = "MODE_EDIT";
    public static final String INTENT_FACILITY = "INTENT_FACILITY";

    /**
     * Builds the form in new mode with no facility, so onCreateView shows the category tiles and
     * Save creates a facility.
     */
    public static FacilityFormFragment newInstance() {
        FacilityFormFragment f = new FacilityFormFragment();

        Bundle args = new Bundle();
        args.putString(INTENT_MODE, MODE_NEW);

        f.setArguments(args);

        return f;
    }

    /**
     * Builds the form in edit mode. The facility travels as a Parcelable and is read back in
     * onCreateView, where its name fills the text field and its id is used for update and removal.
     */
    public static FacilityFormFragment newInstance(Facility facility) {
        FacilityFormFragment f = new FacilityFormFragment();

        Bundle args = new Bundle();
        args.putString(INTENT_MODE, MODE_EDIT);
        args.putParcelable(INTENT_FACILITY, facility);

        f.setArguments(args);

        return f;
    }

    private EditText etName;

    private Button btnSave;
    private Button btnRemove;

    private TextView tvBarbeque;
    private TextView tvGameRoom;
    private TextView tvMultipurposeHall;
    private TextView tvSport;

    /**
     * Category tile that is currently highlighted; selectListener swaps it when another tile is
     * tapped.
     */
    private TextView tvSelected;

    private Facility facility;

    /**
     * Maps upper-cased category titles from the server to their ids. selectedCategory holds the id
     * that is sent on create, and it is null whenever a lookup finds no match.
     */
    private Map<String, String> categories;
    private String selectedCategory;

    @Override
    public @Nullable View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View convertView = inflater.inflate(R.layout.activity_management_facility_form, container, false);

        etName = (EditText) convertView.findViewById(R.id.etName);

        btnSave = (Button) convertView.findViewById(R.id.btnSave);

        tvBarbeque = (TextView) convertView.findViewById(R.id.tvBarbeque);
        tvGameRoom = (TextView) convertView.findViewById(R.id.tvGameRoom);
        tvMultipurposeHall = (TextView) convertView.findViewById(R.id.tvMultipurposeHall);
        tvSport = (TextView) convertView.findViewById(R.id.tvSport);

        // Barbeque is the default tile, so the first tap on another tile has a previous tile to
        // un-highlight.
        tvSelected = tvBarbeque;

        Bundle extras = getArguments();

        final String mode = extras.getString(INTENT_MODE);

        // Edit mode hides the category tiles and gives them no listeners, because UpdateFacility
        // sends only the id and the name, so a facility's category cannot change here.
        if (mode.equals(MODE_EDIT)) {
            tvBarbeque.setVisibility(View.GONE);
            tvGameRoom.setVisibility(View.GONE);
            tvMultipurposeHall.setVisibility(View.GONE);
            tvSport.setVisibility(View.GONE);

            facility = extras.getParcelable(INTENT_FACILITY);

            TextView tvMenuTitle = (TextView) convertView.findViewById(R.id.tvMenuTitle);
            tvMenuTitle.setText("EDIT FACILITY");

            btnRemove = (Button) convertView.findViewById(R.id.btnRemove);
            btnRemove.setVisibility(View.VISIBLE);
            btnRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is started with REQUEST_REMOVE, so only an OK result reaching
                    // onActivityResult goes on to RemoveFacility.
                    ShowDialog(DialogActivity.TYPE_NORMAL, DialogActivity.BUTTON_YESNO, false, "Are you sure to remove?", "", REQUEST_REMOVE);
                }
            });

            etName.setText(facility.name);
        } else {
            TextView tvMenuTitle = (TextView) convertView.findViewById(R.id.tvMenuTitle);
            tvMenuTitle.setText("NEW FACILITY");

            tvBarbeque.setOnClickListener(selectListener);
            tvGameRoom.setOnClickListener(selectListener);
            tvMultipurposeHall.setOnClickListener(selectListener);
            tvSport.setOnClickListener(selectListener);
        }

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mode.equals(MODE_NEW)) {
                    CreateFacility();
                } else {
                    UpdateFacility();
                }
            }
        });

        ImageView ivMenuLeftButton = (ImageView) convertView.findViewById(R.id.ivMenuLeftButton);
        ivMenuLeftButton.setImageResource(R.drawable.ic_close);
        ivMenuLeftButton.setVisibility(View.VISIBLE);
        ivMenuLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The client must exist before GetCategories runs on the next line, and this same instance
        // serves the later create, update and remove calls.
        restClient = RestClientFactory.createInstance(getActivity());

        GetCategories();

        return convertView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Other request codes and non-OK results are ignored, so declining the removal dialog
        // leaves the facility in place.
        if (requestCode == REQUEST_REMOVE && resultCode == Activity.RESULT_OK) {
            RemoveFacility();
        }
    }

    /**
     * Handles taps on the four category tiles and is also called directly once the categories
     * load. It swaps the highlight styles only when a different tile is tapped, but it looks the
     * category up on every call, so a re-tap or the call after loading still sets
     * selectedCategory. For example, a server title "Game Room" is stored as "GAME ROOM" and is
     * found by a tap on the game room tile.
     */
    private View.OnClickListener selectListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();

            if (id != tvSelected.getId()) {
                tvSelected.setBackgroundResource(R.drawable.selector_background_unselect);
                tvSelected.setTextColor(ContextCompat.getColor(getActivity(), R.color.themeColor4));
                tvSelected = (TextView) v;
                tvSelected.setBackgroundResource(R.drawable.selector_background);
                tvSelected.setTextColor(Color.WHITE);
            }

            // A tap before the categories reply arrives finds the empty map and sets
            // selectedCategory to null.
            switch (id) {
                case R.id.tvBarbeque:
                    selectedCategory = categories.get("BARBEQUE");
                    break;
                case R.id.tvSport:
                    selectedCategory = categories.get("SPORT");
                    break;
                case R.id.tvGameRoom:
                    selectedCategory = categories.get("GAME ROOM");
                    break;
                case R.id.tvMultipurposeHall:
                    selectedCategory = categories.get("MULTIPURPOSE HALL");
                    break;
                default:
                    break;
            }
        }
    };

    private RestClient restClient;

    private void GetCategories() {
        // A fresh empty map is installed before the request, so taps made while waiting find
        // nothing instead of reaching a null map.
        categories = new HashMap<String, String>();

        restClient.GetCategories("facility", new RestClientListener() {
            @Override
            public void OnResponse(JSONObject response) {
                super.OnResponse(response);

                Log.d("test", response.toString());
            }

            @Override
            public void OnSuccess(JSONObject response) {
                super.OnSuccess(response);

                try {
                    // Expects {"categories": {"facility": [{"id", "title"}, ...]}}. A missing key
                    // throws JSONException, which is printed, and the initial selection below is
                    // then skipped.
                    JSONArray facilities = response.getJSONObject("categories").getJSONArray("facility");

                    int length = facilities.length();

                    for (int i = 0; i < length; i++) {
                        JSONObject category = facilities.getJSONObject(i);

                        String id = category.getString("id");
                        String title = category.getString("title");

                        // Titles are upper-cased so the upper-case lookups in selectListener work
                        // whatever casing the server uses; if a title repeats, the last id wins.
                        categories.put(title.toUpperCase(), id);
                    }

                    // Selection of the highlighted tile: barbeque unless another was tapped before
                    // this reply. It is null if the server sends no such title.
                    selectListener.onClick(tvSelected);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void CreateFacility() {
        final String name = etName.getText().toString();

        // Sends the current property's id, the selected category id and the typed name.
        restClient.CreateFacility(Session.property.id, selectedCategory, name, new RestClientAuthListener() {
            @Override
            public void OnRefreshTokenSuccess(String token, String refresh_token) {
                super.OnRefreshTokenSuccess(token, refresh_token);

                // After a token refresh the whole request runs again and re-reads the name field,
                // so the retry sends the field's current text.
                CreateFacility();
            }

            @Override
            public void OnSuccess(JSONObject response) {
                super.OnSuccess(response);

                ShowDialog(DialogActivity.TYPE_SUCCESS, DialogActivity.BUTTON_NONE, true, "Create successful.", "", -1);

                finish();
            }

            @Override
            public void OnFail(JSONObject response) {
                super.OnFail(response);

                // Builds one line per error message. Each key in the "error" object maps to an
                // array of messages; the key gets an upper-case first letter, and any text from
                // the first to the last double quote in a message is removed. For example, key
                // "name" with message " is invalid" gives "- Name is invalid".
                StringBuilder sb = new StringBuilder();

                try {
                    JSONObject errors = response.getJSONObject("error");

                    Iterator<String> keys = errors.keys();

                    while (keys.hasNext()) {
                        String key = keys.next();
                        JSONArray e = errors.getJSONArray(key);

                        for (int i = 0; i < e.length(); i++) {
                            sb.append("- ").append(key.substring(0, 1).toUpperCase()).append(key.substring(1)).append(e.getString(i).replaceAll("\".*\"", "")).append("\n");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                    // A malformed error body throws away any lines already built and shows a
                    // single generic message instead.
                    sb = new StringBuilder();
                    sb.append("Unknown error.");
                } finally {
                    // Sits in finally so the failure dialog appears whether or not the error body
                    // could be parsed.
                    ShowDialog(DialogActivity.TYPE_FAIL, DialogActivity.BUTTON_NEUTRAL, false, "Create failed.", sb.toString(), -1);
                }
            }
        });
    }

    private void UpdateFacility() {
        final String name = etName.getText().toString();

        // Only the facility id and the typed name are sent; the category is not part of the
        // update.
        restClient.UpdateFacility(facility.id, name, new RestClientAuthListener() {
            @Override
            public void OnRefreshTokenSuccess(String token, String refresh_token) {
                super.OnRefreshTokenSuccess(token, refresh_token);

                // Repeats the update after a token refresh, using the name field's current text.
                UpdateFacility();
            }

            @Override
            public void OnSuccess(JSONObject response) {
                super.OnSuccess(response);

                ShowDialog(DialogActivity.TYPE_SUCCESS, DialogActivity.BUTTON_NONE, true, "Update successful.", "", -1);

                finish();
            }

            @Override
            public void OnFail(JSONObject response) {
                super.OnFail(response);

                StringBuilder sb = new StringBuilder();

                try {
                    JSONObject errors = response.getJSONObject("error");

                    Iterator<String> keys = errors.keys();

                    while (keys.hasNext()) {
                        String key = keys.next();
                        JSONArray e = errors.getJSONArray(key);

                        for (int i = 0; i < e.length(); i++) {
                            sb.append("- ").append(key.substring(0, 1).toUpperCase()).append(key.substring(1)).append(e.getString(i).replaceAll("\".*\"", "")).append("\n");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                    sb = new StringBuilder();
                    sb.append("Unknown error.");
                } finally {
                    ShowDialog(DialogActivity.TYPE_FAIL, DialogActivity.BUTTON_NEUTRAL, false, "Update failed.", sb.toString(), -1);
                }
            }
        });
    }

    /**
     * Called from onActivityResult once the user confirms; it repeats itself after a token
     * refresh.
     */
    private void RemoveFacility() {
        restClient.RemoveFacility(facility.id, new RestClientAuthListener() {
            @Override
            public void OnRefreshTokenSuccess(String token, String refresh_token) {
                super.OnRefreshTokenSuccess(token, refresh_token);

                RemoveFacility();
            }

            @Override
            public void OnSuccess(JSONObject response) {
                super.OnSuccess(response);

                ShowDialog(DialogActivity.TYPE_SUCCESS, DialogActivity.BUTTON_NONE, true, "Remove successful.", "", -1);

                finish();
            }

            @Override
            public void OnFail(JSONObject response) {
                super.OnFail(response);

                // Unlike create and update, this failure dialog shows no details from the
                // response.
                ShowDialog(DialogActivity.TYPE_FAIL, DialogActivity.BUTTON_NEUTRAL, false, "Remove failed.", "", -1);
            }
        });
    }

    /**
     * Request code given to the confirmation dialog and matched in onActivityResult. It must
     * differ from -1, which ShowDialog treats as "no result wanted".
     */
    private int REQUEST_REMOVE = 52615;

    /**
     * Starts DialogActivity with the given type, buttons, auto-close flag, title and message. A
     * requestCode of -1 starts it without asking for a result; any other code starts it for a
     * result, which comes back through onActivityResult.
     */
    private void ShowDialog(int type, int buttonType, boolean autoClose, String title, String message, int requestCode) {
        Intent i = new Intent(getActivity(), DialogActivity.class);
        i.putExtra(DialogActivity.INTENT_CONTENT, title);
        i.putExtra(DialogActivity.INTENT_SUBCONTENT, message);
        i.putExtra(DialogActivity.INTENT_BUTTON, buttonType);
        i.putExtra(DialogActivity.INTENT_TYPE, type);
        i.putExtra(DialogActivity.INTENT_AUTOCLOSE, autoClose);

        if (requestCode == -1) {
            startActivity(i);
        } else {
            startActivityForResult(i, requestCode);
        }
    }
}
