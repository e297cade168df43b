/*
 * Creates a residence for one unit from an email address entered by the user. newInstance stores
 * the unit and a type string in the fragment arguments, and onCreateView reads them back, sets up
 * the back and save buttons and creates the REST client. The save button calls CreateResidence,
 * whose listener repeats the request after a token refresh and, on success, shows a self-closing
 * success dialog and finishes the form.
 */
package com.peltatro.app.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.peltatro.app.DialogActivity;
import com.peltatro.app.R;
import com.peltatro.app.model.Unit;
import com.peltatro.sdk.client.RestClient;
import com.peltatro.sdk.client.RestClientAuthListener;
import com.peltatro.sdk.client.RestClientFactory;

import org.json.JSONObject;

public class ResidenceFormFragment extends BaseFragment {
    public static String INTENT_UNIT = "INTENT_UNIT";
    public static String INTENT_TYPE = "INTENT_TYPE";

    private RestClient restClient;

    /**
     * Type passed by the caller through newInstance and sent unchanged with every create request.
     */
    private String type;

    private Unit unit;

    /**
     * Holds the email address sent to the server; its view id is etUsername.
     */
    private EditText etEmail;

    /**
     * Both values go into the arguments so they are available again when the framework recreates
     * the fragment.
     */
    public static ResidenceFormFragment newInstance(Unit unit, String type) {
        ResidenceFormFragment f = new ResidenceFormFragment();
        Bundle args = new Bundle();
        args.putParcelable(INTENT_UNIT, unit);
        args.putString(INTENT_TYPE, type);
        f.setArguments(args);
        return f;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View convertView = inflater.inflate(R.layout.activity_residence_form, container, false);

        Bundle extras = getArguments();
        this.unit = extras.getParcelable(INTENT_UNIT);
        this.type = extras.getString(INTENT_TYPE);

        TextView tvTitle = (TextView) convertView.findViewById(R.id.tvMenuTitle);
        tvTitle.setText("NEW TENANT");

        ImageView ivMenuLeftButton = (ImageView) convertView.findViewById(R.id.ivMenuLeftButton);
        ivMenuLeftButton.setImageResource(R.drawable.ic_back_white);
        ivMenuLeftButton.setVisibility(View.VISIBLE);
        ivMenuLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        etEmail = (EditText) convertView.findViewById(R.id.etUsername);
        convertView.findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CreateResidence();
            }
        });

        // Created before the view is returned, so the client exists by the time save can be
        // tapped.
        restClient = RestClientFactory.createInstance(getActivity());
        return convertView;
    }

    /**
     * Reads the email on each call and sends it as typed, including an empty string, together with
     * the unit's id and the type. After a token refresh it calls itself again, rereading the
     * field.
     */
    private void CreateResidence() {
        String email = etEmail.getText().toString();
        restClient.CreateResidence(unit.id, email, type, new RestClientAuthListener() {
            @Override
            public void OnRefreshTokenSuccess(String token, String refresh_token) {
                super.OnRefreshTokenSuccess(token, refresh_token);
                CreateResidence();
            }

            @Override
            public void OnSuccess(JSONObject response) {
                super.OnSuccess(response);
                Intent i = new Intent(getActivity(), DialogActivity.class);
                i.putExtra(DialogActivity.INTENT_TYPE, DialogActivity.TYPE_SUCCESS);
                i.putExtra(DialogActivity.INTENT_BUTTON, DialogActivity.BUTTON_NONE);
                i.putExtra(DialogActivity.INTENT_CONTENT, "Create Successfully");
                i.putExtra(DialogActivity.INTENT_AUTOCLOSE, true);
                startActivity(i);
                finish();
            }
        });
    }
}
