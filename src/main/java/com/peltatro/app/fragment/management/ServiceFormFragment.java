/*
 * Shows a form that creates, edits or removes a service and sends the change to the server through
 * RestClient. The factory methods put the mode into the arguments along with one of two objects:
 * the Category a new service belongs to, or the Service being edited. onCreateView reads only the
 * object that matches the mode. Save sends a create or an update request, chosen by the mode.
 * Remove asks for confirmation through ShowDialog with REQUEST_REMOVE and deletes only on
 * RESULT_OK in onActivityResult. Each request re-sends itself after a token refresh and reports
 * success with an auto-closing dialog followed by finish(). On failure it shows a dialog, which
 * for create and update lists the server's field errors.
 */
package com.peltatro.app.fragment.management;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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
import com.peltatro.app.model.Category;
import com.peltatro.app.model.Service;
import com.peltatro.app.model.Session;
import com.peltatro.sdk.client.RestClient;
import com.peltatro.sdk.client.RestClientAuthListener;
import com.peltatro.sdk.client.RestClientFactory;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceFormFragment extends BaseFragment {
    public static String INTENT_MODE = "INTENT_MODE";
    public static String MODE_NEW = "MODE_NEW";
    public static String MODE_EDIT = "MODE_EDIT";

    /**
     * Argument key for the Category, stored only by the new-mode factory; CreateService needs its
     * id.
     */
    public static String INTENT_CATEGORY = "INTENT_CATEGORY";
    public static String INTENT_SERVICE = "INTENT_SERVICE";

    //VIEWS
    private Button btnSave;
    private Button btnRemove;
    private EditText etTitle;
    private EditText etWebsite;
    private EditText etPersonInCharge;
    private EditText etContact;
    private EditText etEmail;

    /**
     * Request code given to the remove confirmation, so that onActivityResult can pick out its
     * answer.
     */
    private int REQUEST_REMOVE = 4687;

    /**
     * Set only in new mode and read only by CreateService.
     */
    private Category category;
    /**
     * Set only in edit mode and read by UpdateService and RemoveService for its id.
     */
    private Service service;

    private RestClient restClient;

    public static ServiceFormFragment newInstance(Category category){
        ServiceFormFragment f = new ServiceFormFragment();
        Bundle args = new Bundle();
        args.putParcelable(INTENT_CATEGORY, category);
        args.putString(INTENT_MODE, MODE_NEW);
        f.setArguments(args);
        return f;
    }

    public static ServiceFormFragment newInstance(Service service){
        ServiceFormFragment f = new ServiceFormFragment();
        Bundle args = new Bundle();
        args.putParcelable(INTENT_SERVICE, service);
        args.putString(INTENT_MODE, MODE_EDIT);
        f.setArguments(args);
        return f;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View convertView = inflater.inflate(R.layout.activity_management_service_form, container, false);

        etTitle = (EditText) convertView.findViewById(R.id.etTitle);
        etWebsite = (EditText) convertView.findViewById(R.id.etWebsite);
        etPersonInCharge = (EditText) convertView.findViewById(R.id.etPersonInCharge);
        etContact = (EditText) convertView.findViewById(R.id.etContact);
        etEmail = (EditText) convertView.findViewById(R.id.etEmail);
        btnSave = (Button)convertView.findViewById(R.id.btnSave);

        Bundle extras = getArguments();
        // mode is never reassigned, so the save listener below can capture it. It must be present,
        // since equals is called on it.
        String mode = extras.getString(INTENT_MODE);

        // Edit mode loads the service and prefills the fields; the other branch loads the category
        // and leaves the fields empty.
        if(mode.equals(MODE_EDIT)) {
            service = extras.getParcelable(INTENT_SERVICE);

            ((TextView) convertView.findViewById(R.id.tvMenuTitle)).setText("EDIT SERVICE");

            btnRemove = (Button)convertView.findViewById(R.id.btnRemove);
            btnRemove.setVisibility(View.VISIBLE);
            btnRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A real request code is passed, so ShowDialog starts the dialog for a result
                    // that returns to onActivityResult.
                    ShowDialog(DialogActivity.TYPE_NORMAL, DialogActivity.BUTTON_YESNO, false, "Are you sure to remove?", "", REQUEST_REMOVE);
                }
            });

            etTitle.setText(service.title);
            etWebsite.setText(service.website);
            etPersonInCharge.setText(service.in_charge_person);
            etContact.setText(service.contact);
            etEmail.setText(service.email);
        }else{
            category = extras.getParcelable(INTENT_CATEGORY);

            ((TextView) convertView.findViewById(R.id.tvMenuTitle)).setText("NEW SERVICE");
        }

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks MODE_NEW here, while the branch above checks MODE_EDIT; for either value
                // the factories store, both tests agree.
                if(mode.equals(MODE_NEW))
                    CreateService();
                else
                    UpdateService();
            }
        });

        ImageView ivMenuLeftButton = (ImageView)convertView.findViewById(R.id.ivMenuLeftButton);
        ivMenuLeftButton.setImageResource(R.drawable.ic_close);
        ivMenuLeftButton.setVisibility(View.VISIBLE);
        ivMenuLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        restClient = RestClientFactory.createInstance(getActivity());

        return convertView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == REQUEST_REMOVE){
            // Only a RESULT_OK answer from the confirmation triggers the delete.
            if(resultCode == Activity.RESULT_OK){
                RemoveService();
            }
        }
    }

    private void CreateService(){
        String title = etTitle.getText().toString();
        String website = etWebsite.getText().toString();
        String contact = etContact.getText().toString();
        String email = etEmail.getText().toString();
        String personInCharge = etPersonInCharge.getText().toString();

        // Fields are read at call time. The request uses the property id from Session together
        // with the category id, and passes contact and person in charge before website and email,
        // unlike the order the fields are read in.
        restClient.CreateService(Session.property.id, category.id, title, contact, personInCharge, website, email, new RestClientAuthListener() {
            @Override
            public void OnRefreshTokenSuccess(String token, String refresh_token) {
                super.OnRefreshTokenSuccess(token, refresh_token);
                // After a token refresh, the request is re-sent by calling this method again,
                // which re-reads the current field values.
                CreateService();
            }

            @Override
            public void OnSuccess(JSONObject response) {
                super.OnSuccess(response);
                ShowDialog(DialogActivity.TYPE_SUCCESS, DialogActivity.BUTTON_NONE, true, "Create successful.", "", -1);
                // ShowDialog gets -1, so the success dialog starts without expecting a result, and
                // finish() is called right after.
                finish();
            }

            @Override
            public void OnFail(JSONObject response) {
                super.OnFail(response);
                // Builds one line per error message from an "error" object whose keys map to
                // arrays of strings.
                StringBuilder message = new StringBuilder();
                try {
                    JSONObject errors = response.getJSONObject("error");
                    Iterator<String> i = errors.keys();
                    while(i.hasNext()){
                        String key = i.next();
                        JSONArray e = errors.getJSONArray(key);
                        // Each line is "- ", then the key with its first letter in uppercase, then
                        // the message with everything from its first to its last double quote
                        // removed. For example, key title with message "x" has already been taken
                        // gives "- Title has already been taken".
                        for(int x = 0; x < e.length(); x++)
                            message.append("- " + key.substring(0, 1).toUpperCase() + key.substring(1) + e.getString(x).replaceAll("\".*\"", "") + "\n");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Any JSONException, such as a missing "error" object or a value that is not
                    // an array, throws away the lines built so far and replaces them with a fixed
                    // text.
                    message = new StringBuilder("Unknown error.");
                } finally {
                    // Placed in finally, so the failure dialog appears whether or not parsing
                    // succeeded. It waits for a button press rather than closing itself, and
                    // finish() is not called, so the form stays open for correction.
                    ShowDialog(DialogActivity.TYPE_FAIL, DialogActivity.BUTTON_NEUTRAL, false, "Create failed.", message.toString(), -1);
                }
            }
        });
    }

    private void UpdateService(){
        String title = etTitle.getText().toString();
        String website = etWebsite.getText().toString();
        String contact = etContact.getText().toString();
        String email = etEmail.getText().toString();
        String personInCharge = etPersonInCharge.getText().toString();

        // Same as CreateService, but keyed by the service id, with no property or category id.
        restClient.UpdateService(service.id, title, contact, personInCharge, website, email, new RestClientAuthListener() {
            @Override
            public void OnRefreshTokenSuccess(String token, String refresh_token) {
                super.OnRefreshTokenSuccess(token, refresh_token);
                UpdateService();
            }

            @Override
            public void OnSuccess(JSONObject response) {
                super.OnSuccess(response);
                ShowDialog(DialogActivity.TYPE_SUCCESS, DialogActivity.BUTTON_NONE, true, "Edit successful.", "", -1);
                finish();
            }

            @Override
            public void OnFail(JSONObject response) {
                super.OnFail(response);
                StringBuilder message = new StringBuilder();
                try {
                    // Error parsing here matches CreateService's OnFail; only the dialog title
                    // differs.
                    JSONObject errors = response.getJSONObject("error");
                    Iterator<String> i = errors.keys();
                    while(i.hasNext()){
                        String key = i.next();
                        JSONArray e = errors.getJSONArray(key);
                        for(int x = 0; x < e.length(); x++)
                            message.append("- " + key.substring(0, 1).toUpperCase() + key.substring(1) + e.getString(x).replaceAll("\".*\"", "") + "\n");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    message = new StringBuilder("Unknown error.");
                } finally {
                    ShowDialog(DialogActivity.TYPE_FAIL, DialogActivity.BUTTON_NEUTRAL, false, "Edit failed.", message.toString(), -1);
                }
            }
        });
    }

    private void RemoveService(){
        // Reached only after the user confirms, and sends just the service id.
        restClient.RemoveService(service.id, new RestClientAuthListener() {
            @Override
            public void OnRefreshTokenSuccess(String token, String refresh_token) {
                super.OnRefreshTokenSuccess(token, refresh_token);
                RemoveService();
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
                // Remove failures show no server detail, only a fixed title with an empty message.
                ShowDialog(DialogActivity.TYPE_FAIL, DialogActivity.BUTTON_NEUTRAL, false, "Remove failed.", "", -1);
            }
        });
    }

    /**
     * Packs the dialog settings into a DialogActivity intent. A requestCode of -1 starts the
     * dialog with no result expected; any other value starts it for a result, delivered to
     * onActivityResult with that code.
     */
    private void ShowDialog(int type, int buttonType, boolean autoClose, String title, String message, int requestCode){
        Intent i = new Intent(getActivity(), DialogActivity.class);
        i.putExtra(DialogActivity.INTENT_CONTENT, title);
        i.putExtra(DialogActivity.INTENT_SUBCONTENT, message);
        i.putExtra(DialogActivity.INTENT_BUTTON, buttonType);
        i.putExtra(DialogActivity.INTENT_TYPE, type);
        i.putExtra(DialogActivity.INTENT_AUTOCLOSE, autoClose);
        if(requestCode == -1)
            startActivity(i);
        else
            startActivityForResult(i, requestCode);
    }
}
