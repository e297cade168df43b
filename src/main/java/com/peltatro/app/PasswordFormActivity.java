/*
 * Lets the user change the account password: the save button first checks that the new and retyped
 * passwords match, then sends old and new to the REST client. A mismatch or a server rejection
 * opens DialogActivity as a failure dialog and keeps this form open; success opens an auto-closing
 * success dialog and finishes the form. When the client reports a refreshed token, the whole
 * request is sent again. Server errors are turned into one line per message, each starting with
 * the capitalized field key.
 */
package com.peltatro.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import com.peltatro.sdk.client.RestClient;
import com.peltatro.sdk.client.RestClientAuthListener;
import com.peltatro.sdk.client.RestClientFactory;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PasswordFormActivity extends AppCompatActivity {
    /**
     * Created at the end of onCreate; clicks can only arrive after onCreate returns, so
     * ChangePassword always sees it set.
     */
    private RestClient restClient;
    private EditText etOldPassword, etNewPassword, etRetypePassword;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_form);

        etOldPassword = (EditText)findViewById(R.id.etOldPassword);
        etNewPassword = (EditText)findViewById(R.id.etNewPassword);
        etRetypePassword = (EditText)findViewById(R.id.etRetypePassword);

        findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only new and retyped values are compared here; two empty fields are equal and
                // still go to the server.
                String newPassword = etNewPassword.getText().toString();
                final String retypePassword = etRetypePassword.getText().toString();

                if (newPassword.equals(retypePassword)) {
                    ChangePassword();
                }
                else {
                    // A mismatch never reaches the server; the dialog is a plain TYPE_FAIL with
                    // one neutral button.
                    Intent i = new Intent(PasswordFormActivity.this, DialogActivity.class);
                    i.putExtra(DialogActivity.INTENT_CONTENT, "Save Failed");
                    i.putExtra(DialogActivity.INTENT_SUBCONTENT, "- retype_password do not match");
                    i.putExtra(DialogActivity.INTENT_BUTTON, DialogActivity.BUTTON_NEUTRAL);
                    i.putExtra(DialogActivity.INTENT_TYPE, DialogActivity.TYPE_FAIL);
                    startActivity(i);
                }
            }
        });
        restClient = RestClientFactory.createInstance(this);
    }

    private void ChangePassword() {
        // Fields are re-read on every call, so a retry after a token refresh sends the current
        // text.
        String oldPassword = etOldPassword.getText().toString();
        String newPassword = etNewPassword.getText().toString();

        restClient.ChangePassword(oldPassword, newPassword, new RestClientAuthListener() {
            @Override
            public void OnRefreshTokenSuccess(String token, String refresh_token) {
                super.OnRefreshTokenSuccess(token, refresh_token);

                // Each successful refresh starts one more full request with a fresh listener.
                ChangePassword();
            }

            @Override
            public void OnSuccess(JSONObject response) {
                super.OnSuccess(response);

                // The success dialog has no buttons and closes itself; it is its own activity, so
                // it stays up after finish() closes this form.
                Intent i = new Intent(PasswordFormActivity.this, DialogActivity.class);
                i.putExtra(DialogActivity.INTENT_TYPE, DialogActivity.TYPE_SUCCESS);
                i.putExtra(DialogActivity.INTENT_CONTENT, "Save Successfully.");
                i.putExtra(DialogActivity.INTENT_BUTTON, DialogActivity.BUTTON_NONE);
                i.putExtra(DialogActivity.INTENT_AUTOCLOSE, true);
                startActivity(i);

                finish();
            }

            @Override
            public void OnFail(JSONObject response) {
                // Each error array entry becomes its own line. Example: key "old_password" with
                // entry ` "abc" is wrong` gives `- Old_password  is wrong`, since the first letter
                // is uppercased and the regex removes the quoted span.
                StringBuilder message = new StringBuilder();
                try {
                    JSONObject errors = response.getJSONObject("error");
                    Iterator<String> keys = errors.keys();
                    while(keys.hasNext()) {
                        String key = keys.next();

                        JSONArray e = errors.getJSONArray(key);
                        for (int i = 0; i < e.length(); i++) {
                            message.append("- " +
                                    key.substring(0, 1).toUpperCase() +
                                    key.substring(1) +
                                    e.getString(i).replaceAll("\".*\"", "") +
                                    "\n"
                            );
                        }
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    // Any lines built before the exception are thrown away and replaced by a
                    // single generic message.
                    message = new StringBuilder("Unknown error.");
                }
                finally {
                    // Runs after both the parsed and the failed case, so a failure dialog is
                    // always shown and the form stays open for another try.
                    Intent i = new Intent(PasswordFormActivity.this, DialogActivity.class);
                    i.putExtra(DialogActivity.INTENT_CONTENT, "Save Failed");
                    i.putExtra(DialogActivity.INTENT_SUBCONTENT, message.toString());
                    i.putExtra(DialogActivity.INTENT_BUTTON, DialogActivity.BUTTON_NEUTRAL);
                    i.putExtra(DialogActivity.INTENT_TYPE, DialogActivity.TYPE_FAIL);
                    startActivity(i);
                }
            }
        });
    }
}
