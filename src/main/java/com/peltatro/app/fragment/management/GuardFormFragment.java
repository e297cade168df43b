/*
 * Loads the guard email of the session's current property into a text field and sends the edited
 * value back when Save is tapped. onCreateView builds the REST client before calling GetGuard, and
 * both GetGuard and UpdateGuard repeat themselves after a token refresh. A successful update
 * starts an auto-closing success dialog and then calls finish().
 */
package com.peltatro.app.fragment.management;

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
import com.peltatro.app.fragment.BaseFragment;
import com.peltatro.app.model.Session;
import com.peltatro.sdk.client.RestClient;
import com.peltatro.sdk.client.RestClientAuthListener;
import com.peltatro.sdk.client.RestClientFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class GuardFormFragment extends BaseFragment {

    public static GuardFormFragment newInstance() {
        return new GuardFormFragment();
    }

    private EditText etEmail;

    @Override
    public @Nullable View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Reuses the residence form layout, and its username field serves as the email input.
        View convertView = inflater.inflate(R.layout.activity_residence_form, container, false);

        TextView tvMenuTitle = (TextView) convertView.findViewById(R.id.tvMenuTitle);
        tvMenuTitle.setText("EDIT GUARD");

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
                UpdateGuard();
            }
        });

        restClient = RestClientFactory.createInstance(getActivity());

        // Must come after the client is created above, because GetGuard uses restClient.
        GetGuard();

        return convertView;
    }

    private RestClient restClient;

    private void GetGuard() {
        restClient.GetGuard(Session.property.id, new RestClientAuthListener() {
            @Override
            public void OnRefreshTokenSuccess(String token, String refresh_token) {
                super.OnRefreshTokenSuccess(token, refresh_token);

                GetGuard();
            }

            @Override
            public void OnSuccess(JSONObject response) {
                super.OnSuccess(response);

                try {
                    // Expects {"guard": {"email": ...}}. A missing key throws JSONException, which
                    // is printed, and the field keeps its previous text.
                    String email = response.getJSONObject("guard").getString("email");

                    etEmail.setText(email);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void UpdateGuard() {
        // The field is read on each call, so the retry after a token refresh sends its current
        // text.
        String email = etEmail.getText().toString();

        restClient.UpdateGuard(Session.property.id, email, new RestClientAuthListener() {
            @Override
            public void OnRefreshTokenSuccess(String token, String refresh_token) {
                super.OnRefreshTokenSuccess(token, refresh_token);

                UpdateGuard();
            }

            @Override
            public void OnSuccess(JSONObject response) {
                super.OnSuccess(response);

                // Builds a success dialog with no buttons that closes by itself; it is started
                // before finish() is called.
                Intent i = new Intent(getActivity(), DialogActivity.class);
                i.putExtra(DialogActivity.INTENT_TYPE, DialogActivity.TYPE_SUCCESS);
                i.putExtra(DialogActivity.INTENT_BUTTON, DialogActivity.BUTTON_NONE);
                i.putExtra(DialogActivity.INTENT_CONTENT, "Update Successfully");
                i.putExtra(DialogActivity.INTENT_AUTOCLOSE, true);
                startActivity(i);

                finish();
            }
        });
    }
}
