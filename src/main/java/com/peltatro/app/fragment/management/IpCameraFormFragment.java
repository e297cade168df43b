/*
 * Shows a form that creates or edits an IP camera entry and sends it to the server through
 * RestClient. The factory methods store a mode in the arguments. onCreateView reads that mode once
 * into isEdit, prefills the fields from the parcelled IpCamera in edit mode, and wires the save,
 * remove and close buttons. Save sends an update or a create request. Remove first opens a yes/no
 * DialogActivity and sends the delete only when onActivityResult gets RESULT_OK under the matching
 * request code. Each request re-sends itself after a token refresh, and on success shows an
 * auto-closing dialog and then calls finish().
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
import com.peltatro.app.model.IpCamera;
import com.peltatro.app.model.Session;
import com.peltatro.sdk.client.RestClient;
import com.peltatro.sdk.client.RestClientAuthListener;
import com.peltatro.sdk.client.RestClientFactory;

import org.json.JSONObject;

public class IpCameraFormFragment extends BaseFragment {
    /**
     * Argument key under which the factory methods store MODE_NEW or MODE_EDIT. onCreateView
     * compares the stored string only with MODE_EDIT, so any other value gives a new-camera form.
     */
    public static String INTENT_MODE = "INTENT_MODE";
    public static String MODE_NEW = "MODE_NEW";
    public static String MODE_EDIT = "MODE_EDIT";

    public static String INTENT_IPCAMERA = "INTENT_IPCAMERA";

    //VIEWS
    private EditText etName;
    private EditText etLink;
    private EditText etUsername;
    private EditText etPassword;

    /**
     * Set only in edit mode, from the arguments. UpdateIpCamera and RemoveIpCamera read its id,
     * and both can only be reached when isEdit is true.
     */
    private IpCamera ipCamera;
    private RestClient restClient;
    /**
     * Request code sent with the remove confirmation, so that onActivityResult can tell its answer
     * apart from any other result.
     */
    private int REQUEST_REMOVE = 30478;
    /**
     * Fixed in onCreateView from the mode argument and read later by the save button to choose
     * between update and create.
     */
    boolean isEdit = false;

    public static IpCameraFormFragment newInstance(){
        IpCameraFormFragment f = new IpCameraFormFragment();
        Bundle args = new Bundle();
        args.putString(INTENT_MODE, MODE_NEW);
        f.setArguments(args);
        return f;
    }

    /**
     * Builds an edit-mode fragment that carries the camera to prefill and later update or remove.
     */
    public static IpCameraFormFragment newInstance(IpCamera ipCamera) {
        IpCameraFormFragment f = new IpCameraFormFragment();
        Bundle args = new Bundle();
        args.putString(INTENT_MODE, MODE_EDIT);
        args.putParcelable(INTENT_IPCAMERA, ipCamera);
        f.setArguments(args);
        return f;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View convertView=inflater.inflate(R.layout.activity_management_ip_camera_form, container, false);

        etName = (EditText) convertView.findViewById(R.id.etName);
        etLink = (EditText) convertView.findViewById(R.id.etLink);
        etUsername = (EditText) convertView.findViewById(R.id.etUsername);
        etPassword = (EditText) convertView.findViewById(R.id.etPassword);

        Bundle extras = getArguments();
        String mode = extras.getString(INTENT_MODE);

        // equals is called on the stored mode, so the arguments must contain INTENT_MODE, which
        // both factory methods guarantee.
        isEdit = mode.equals(MODE_EDIT);
        if(isEdit){
            ((TextView) convertView.findViewById(R.id.tvMenuTitle)).setText("EDIT SURVEILLANCE CAMERA");

            ipCamera = extras.getParcelable(INTENT_IPCAMERA);

            etName.setText(ipCamera.name);
            etLink.setText(ipCamera.link);
            etUsername.setText(ipCamera.username);
            etPassword.setText(ipCamera.password);

            // The remove button is made visible and wired only here, so remove requests stay
            // limited to edit mode, where ipCamera is set.
            Button btnRemove = (Button)convertView.findViewById(R.id.btnRemove);
            btnRemove.setVisibility(View.VISIBLE);
            btnRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(getActivity(), DialogActivity.class);
                    i.putExtra(DialogActivity.INTENT_CONTENT, "Are you sure to remove?");
                    i.putExtra(DialogActivity.INTENT_BUTTON, DialogActivity.BUTTON_YESNO);
                    i.putExtra(DialogActivity.INTENT_TYPE, DialogActivity.TYPE_NORMAL);
                    // Started for a result rather than plainly, so that the yes/no answer comes
                    // back to onActivityResult under REQUEST_REMOVE.
                    startActivityForResult(i, REQUEST_REMOVE);
                }
            });
        }else{
            ((TextView) convertView.findViewById(R.id.tvMenuTitle)).setText("NEW SURVEILLANCE CAMERA");
        }

        convertView.findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isEdit is read at click time, after onCreateView has already set it.
                if(isEdit)
                    UpdateIpCamera();
                else
                    CreateIpCamera();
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

        // Created after the listeners are attached, but clicks can only arrive once onCreateView
        // has returned, so restClient is set before any request method runs.
        restClient = RestClientFactory.createInstance(getActivity());

        return convertView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == REQUEST_REMOVE){
            // Only a RESULT_OK answer sends the delete; any other result leaves the camera
            // untouched.
            if(resultCode == Activity.RESULT_OK){
                RemoveIpCamera();
            }
        }
    }

    /**
     * Reads the four fields at call time and creates the camera under Session.property.id. Only
     * token refresh and success are overridden in this listener.
     */
    private void CreateIpCamera(){
        String name = etName.getText().toString();
        String link = etLink.getText().toString();
        String username = etUsername.getText().toString();
        String password = etPassword.getText().toString();

        restClient.CreateIpCamera(Session.property.id, name, link, username, password, new RestClientAuthListener() {
            @Override
            public void OnRefreshTokenSuccess(String token, String refresh_token) {
                super.OnRefreshTokenSuccess(token, refresh_token);
                // After a token refresh, the whole request is re-sent by calling this method
                // again, which re-reads the fields instead of reusing the earlier values.
                CreateIpCamera();
            }

            @Override
            public void OnSuccess(JSONObject response) {
                super.OnSuccess(response);
                Intent i = new Intent(getActivity(), DialogActivity.class);
                i.putExtra(DialogActivity.INTENT_CONTENT, "Create Successfully");
                i.putExtra(DialogActivity.INTENT_BUTTON, DialogActivity.BUTTON_NONE);
                i.putExtra(DialogActivity.INTENT_TYPE, DialogActivity.TYPE_SUCCESS);
                i.putExtra(DialogActivity.INTENT_AUTOCLOSE, true);
                startActivity(i);
                // The success dialog is started first and finish() is called right after it; the
                // dialog is set to close itself.
                finish();
            }
        });
    }

    private void UpdateIpCamera(){
        String name = etName.getText().toString();
        String link = etLink.getText().toString();
        String username = etUsername.getText().toString();
        String password = etPassword.getText().toString();

        // Same flow as CreateIpCamera, but keyed by the edited camera's id instead of the property
        // id.
        restClient.UpdateIpCamera(ipCamera.id, name, link, username, password, new RestClientAuthListener() {
            @Override
            public void OnRefreshTokenSuccess(String token, String refresh_token) {
                super.OnRefreshTokenSuccess(token, refresh_token);
                UpdateIpCamera();
            }

            @Override
            public void OnSuccess(JSONObject response) {
                super.OnSuccess(response);
                Intent i = new Intent(getActivity(), DialogActivity.class);
                i.putExtra(DialogActivity.INTENT_CONTENT, "Edit Successfully");
                i.putExtra(DialogActivity.INTENT_BUTTON, DialogActivity.BUTTON_NONE);
                i.putExtra(DialogActivity.INTENT_TYPE, DialogActivity.TYPE_SUCCESS);
                i.putExtra(DialogActivity.INTENT_AUTOCLOSE, true);
                startActivity(i);
                finish();
            }
        });
    }

    private void RemoveIpCamera(){
        // Sends only the camera id and is reached solely from onActivityResult after the user
        // confirms. Like create and update, it re-sends itself after a token refresh.
        restClient.RemoveIpCamera(ipCamera.id, new RestClientAuthListener() {
            @Override
            public void OnRefreshTokenSuccess(String token, String refresh_token) {
                super.OnRefreshTokenSuccess(token, refresh_token);
                RemoveIpCamera();
            }

            @Override
            public void OnSuccess(JSONObject response) {
                super.OnSuccess(response);
                Intent i = new Intent(getActivity(), DialogActivity.class);
                i.putExtra(DialogActivity.INTENT_CONTENT, "Remove Successfully");
                i.putExtra(DialogActivity.INTENT_BUTTON, DialogActivity.BUTTON_NONE);
                i.putExtra(DialogActivity.INTENT_TYPE, DialogActivity.TYPE_SUCCESS);
                i.putExtra(DialogActivity.INTENT_AUTOCLOSE, true);
                startActivity(i);
                finish();
            }
        });
    }
}
