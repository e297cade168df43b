/*
 * Runs the app's entry screen. It first requests any missing permissions and waits briefly, then
 * either fades in a login/register form or, for an existing account, makes sure a secure token is
 * stored and moves on to the property screen. The same screen serves the account manager's
 * add-account flow: the form always shows, and a successful login returns the account to the
 * caller instead of moving on. Login creates an RSA key pair, sends the public half to the server
 * and stores the private half in the account's user data, where QrAccessActivity reads it back.
 * One form and button serve both login and registration, switched by isLoginAction.
 */
package com.peltatro.app;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.peltatro.sdk.client.Auth;
import com.peltatro.sdk.client.RestClient;
import com.peltatro.sdk.client.RestClientAuthListener;
import com.peltatro.sdk.client.RestClientFactory;
import com.peltatro.sdk.client.RestClientListener;
import com.library.crypto.RsaUtils;

import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Allows the literal UI texts set on the buttons and links without lint warnings.
 */
@SuppressLint("SetTextI18n")
public class SplashActivity extends AppCompatActivity {
    /**
     * Matched in onRequestPermissionsResult to pick out the answer to the request made in
     * onCreate.
     */
    private final int REQUEST_PERMISSION = 39322;
    /**
     * isAuthenticator is decided in onCreate from the launching intent. isLoginAction is flipped
     * by the register link and decides whether the main button logs in or registers.
     */
    private boolean isAuthenticator, isLoginAction;
    private ImageView logoBanner;
    private TextView emailLabel, passwordLabel, forget, register, tncPp;
    private EditText emailAddress, password;
    private Button signIn;
    private LinearLayout form, link;
    private RelativeLayout loading;
    private RestClient restClient;
    /**
     * The account manager's caller when this screen adds an account; it gets the account or, once
     * the screen closes without one, a cancel.
     */
    private AccountAuthenticatorResponse accountResponse;

    /**
     * Defaults that hold until onCreate runs: not in authenticator mode, and the form in login
     * mode.
     */
    public SplashActivity() {
        isAuthenticator = false;
        isLoginAction = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // The account manager adds this extra when it opens the screen to add an account; on a
        // normal launch it is null.
        accountResponse = getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
        // In authenticator mode the login form is always shown, and a successful login hands the
        // account to the caller and finishes this screen instead of navigating onward.
        isAuthenticator = accountResponse != null;

        logoBanner = findViewById(R.id.ivLogoBanner);
        emailAddress = findViewById(R.id.etEmail);
        password = findViewById(R.id.etPassword);
        emailLabel = findViewById(R.id.tvEmail);
        passwordLabel = findViewById(R.id.tvPassword);
        forget = findViewById(R.id.tvForgotPassword);
        register = findViewById(R.id.tvRegister);
        tncPp = findViewById(R.id.tvTncPp);
        link = findViewById(R.id.llLink);
        signIn = findViewById(R.id.btnSignIn);
        form = findViewById(R.id.llForm);
        loading = findViewById(R.id.rlLoading);

        // Hides focus and shows the loading overlay before any request is sent; each callback
        // below hides the overlay again.
        signIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emailAddress.clearFocus();
                password.clearFocus();

                loading.setVisibility(View.VISIBLE);

                final String inputEmail = emailAddress.getText().toString();
                final String inputPassword = password.getText().toString();

                if (isLoginAction) {
                    try {
                        // A new key pair is made for every login attempt. Both halves are Base64
                        // encoded with default flags, which add line breaks; QrAccessActivity
                        // decodes the private key with the same flags.
                        KeyPair keyPair = RsaUtils.keyPair();
                        PublicKey publicKey = keyPair.getPublic();
                        final PrivateKey privateKey = keyPair.getPrivate();

                        final String public_key = Base64.encodeToString(publicKey.getEncoded(), Base64.DEFAULT);
                        final String private_key = Base64.encodeToString(privateKey.getEncoded(), Base64.DEFAULT);

                        // The private key is held by the listener and saved only after the server
                        // accepts the login.
                        restClient.Login(inputEmail, inputPassword, public_key, new RestClientListener() {
                            @Override
                            public void OnInit() {
                                loading.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void OnSuccess(JSONObject response) {
                                // Save Private key
                                Account account = Auth.getAccount(SplashActivity.this);
                                AccountManager am = AccountManager.get(SplashActivity.this);
                                // Replaces any earlier key for this account, so the stored private
                                // key always matches the public key sent with the latest
                                // successful login.
                                am.setUserData(account, "private_key", private_key);

                                if (isAuthenticator) {
                                    loading.setVisibility(View.GONE);
                                    Bundle result = new Bundle();
                                    result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
                                    result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
                                    // Hands the account's name and type to the account manager's
                                    // caller. Clearing the field afterwards stops onDestroy from
                                    // also sending a cancel.
                                    accountResponse.onResult(result);
                                    accountResponse = null;
                                    finish();
                                } else {
                                    // Outside authenticator mode, continues the same way as a
                                    // launch with an existing account.
                                    OnLoginSuccess();
                                }
                            }

                            @Override
                            public void OnFail(JSONObject response) {
                                loading.setVisibility(View.GONE);
                                // Every failed response is shown as wrong credentials, whatever
                                // its content.
                                ShowDialog(DialogActivity.TYPE_FAIL, "Authentication Fail", "Email or password is incorrect.");
                            }

                            @Override
                            public void OnError(int errorCode) {
                                loading.setVisibility(View.GONE);
                                // Connection errors get their own message; every other code gets a
                                // generic retry message.
                                if (errorCode == RestClient.ERROR_CONNECTION) {
                                    ShowDialog(DialogActivity.TYPE_FAIL, "Connection problem.", "");
                                } else {
                                    ShowDialog(DialogActivity.TYPE_FAIL, "Unknow error. Please try again", "");
                                }
                            }
                        });
                    } catch (NoSuchAlgorithmException e) {
                        // When no key pair can be made, no login request is sent.
                        e.printStackTrace();
                    }
                } else {
                    // Registration sends no key; keys are only created and stored by a login.
                    restClient.Register(inputEmail, inputPassword, new RestClientListener() {
                        @Override
                        public void OnInit() {
                            loading.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void OnSuccess(JSONObject response) {
                            loading.setVisibility(View.GONE);
                            // No account data is stored here, and the form stays in registration
                            // mode.
                            ShowDialog(DialogActivity.TYPE_SUCCESS, "Registration Success", "We have sent you a confirmation email. Please check your inbox.");
                        }

                        @Override
                        public void OnFail(JSONObject response) {
                            loading.setVisibility(View.GONE);
                            StringBuilder message = new StringBuilder();

                            try {
                                // Expects "error" to map each field name to an array of messages,
                                // and builds one line per message.
                                JSONObject errors = response.getJSONObject("error");
                                Iterator<String> keys = errors.keys();

                                while(keys.hasNext()){
                                    String key = keys.next();
                                    JSONArray e = errors.getJSONArray(key);

                                    for(int i = 0; i < e.length(); i++)
                                        message.append("- ").append(key.substring(0, 1).toUpperCase()).append(key.substring(1)).append(e.getString(i).replaceAll("\".*\"", "")).append("\n");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // Any unexpected JSON shape replaces the partly built message with
                                // a fixed one.
                                message = new StringBuilder("Unknown error.");
                            } finally {
                                // The dialog is shown on both the parsed and the failed path.
                                ShowDialog(DialogActivity.TYPE_FAIL, "Registration Fail", message.toString());
                            }
                        }

                        @Override
                        public void OnError(int errorCode) {
                            loading.setVisibility(View.GONE);
                            if (errorCode == RestClient.ERROR_CONNECTION) {
                                ShowDialog(DialogActivity.TYPE_FAIL, "Connection problem.", "");
                            } else {
                                ShowDialog(DialogActivity.TYPE_FAIL, "Unknow error. Please try again", "");
                            }
                        }
                    });
                }
            }
        });

        // The link text names the mode it would switch to, and the button names the current
        // action.
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isLoginAction) {
                    register.setText("Sign In");
                    signIn.setText("REGISTER");
                } else {
                    register.setText("Register");
                    signIn.setText("SIGN IN");
                }

                isLoginAction = !isLoginAction;
            }
        });

        // Needed by the click handlers and by OnLoginSuccess, which startSplash can reach.
        restClient = RestClientFactory.createInstance(SplashActivity.this);

        // Only permissions not yet granted are requested; if all are already granted, the splash
        // starts at once.
        String[] unAllowedPerms = notGrantedPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA,
                Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.GET_TASKS,
                Manifest.permission.INTERNET,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.VIBRATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE});

        if (unAllowedPerms.length > 0)
            ActivityCompat.requestPermissions(this, unAllowedPerms, REQUEST_PERMISSION);
        else
            startSplash();
    }

    @Override
    protected void onDestroy() {
        // isFinishing is false when the screen is only recreated, for example on rotation, so the
        // caller gets the cancel only when the screen truly closes while still holding it.
        if (accountResponse != null && isFinishing())
            accountResponse.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_PERMISSION) {
            // Shows at most one toast, however many permissions were refused.
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "Application might crash if do not grant permission.", Toast.LENGTH_LONG).show();
                    break;
                }
            }

            // The splash continues whether or not the permissions were granted.
            startSplash();
        }
    }

    @SuppressLint("StaticFieldLeak")
    private void startSplash() {
        // The form shows in authenticator mode or when the device has no account; otherwise the
        // existing account skips it.
        final boolean showLogin = isAuthenticator || !Auth.hasAccount(SplashActivity.this);
        // Waits 1 second before showing the form, or 3 seconds before moving on with an existing
        // account.
        int time = showLogin ? 1000 : 3000;

        // The wait runs off the UI thread, and onPostExecute brings control back to the UI thread
        // to change the views.
        new AsyncTask<Integer, Void, Void>() {
            @Override
            protected Void doInBackground(Integer... delays) {
                try {
                    // delays[0] is the delay passed to execute.
                    Thread.sleep(delays[0]);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                if (showLogin)
                    ShowLoginLayout();
                else
                    OnLoginSuccess();
            }
        }.execute(time);
    }

    private String[] notGrantedPermissions(String[] permissions) {
        ArrayList<String> permissionList = new ArrayList<>();

        for (String permission : permissions)
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
                permissionList.add(permission);

        // Returns an empty array when every permission is already granted.
        return permissionList.toArray(new String[permissionList.size()]);
    }

    private void OnLoginSuccess() {
        final Account account = Auth.getAccount(this);
        final AccountManager am = AccountManager.get(this);

        // The token is fetched once and then kept in the account's user data; a stored token skips
        // the network call.
        String secure_token = am.getUserData(account, "secure_token");

        if (secure_token==null) {
            restClient.GetSecureToken(new RestClientAuthListener() {
                @Override
                public void OnSuccess(JSONObject response) {
                    super.OnSuccess(response);

                    String token;

                    try {
                        // A response without secure_token is only logged, and the screen stays
                        // where it is.
                        token = response.getString("secure_token");
                        am.setUserData(account, "secure_token", token);

                        StartPropertyActivity();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void OnRefreshTokenSuccess(String token, String refresh_token) {
                    super.OnRefreshTokenSuccess(token, refresh_token);

                    // Runs the whole check again from the start; it re-reads the stored token and
                    // fetches it again if it is still missing.
                    OnLoginSuccess();
                }

                @Override
                public void OnError(int errorCode) {
                    super.OnError(errorCode);

                    // Only an unauthorised error brings back the login form; other error codes
                    // leave the screen unchanged.
                    if (errorCode == RestClient.ERROR_UNAUTHORIZE) {
                        ShowLoginLayout();
                    }
                }
            });
        }
        else
            StartPropertyActivity();
    }

    private void StartPropertyActivity() {
        // The property screen is started first, so a profile form started after it is stacked
        // above it.
        Intent i = new Intent(SplashActivity.this, PropertyActivity.class);
        startActivity(i);

        Account account = Auth.getAccount(SplashActivity.this);
        AccountManager am = AccountManager.get(SplashActivity.this);

        String name = am.getUserData(account, "name");
        String contact = am.getUserData(account, "contact");

        // An empty name or contact opens the profile form in its initial mode.
        if(name.isEmpty() || contact.isEmpty()) {
            Intent profileIntent = new Intent(SplashActivity.this, ProfileFormActivity.class);
            profileIntent.putExtra(ProfileFormActivity.INTENT_MODE, ProfileFormActivity.MODE_INIT);

            startActivity(profileIntent);
        }

        // The splash closes in both cases and leaves the screens it started.
        finish();
    }

    private void ShowLoginLayout() {
        // Moves the banner to the top, then fades in each control with start delays that grow by
        // 50 ms, from 0 ms for the email label to 300 ms for the terms text.
        logoBanner.animate().y(0).withEndAction(new Runnable() {
            @Override
            public void run() {
                emailLabel.animate().alpha(1);
                emailAddress.animate().alpha(1).setStartDelay(50).withStartAction(new Runnable() {
                    @Override
                    public void run() {
                        // The text fields only become editable once their fade begins.
                        emailAddress.setEnabled(true);
                    }
                });

                passwordLabel.animate().alpha(1).setStartDelay(100);
                password.animate().alpha(1).setStartDelay(150).withStartAction(new Runnable() {
                    @Override
                    public void run() {
                        password.setEnabled(true);
                    }
                });

                link.animate().alpha(1).setStartDelay(200);
                signIn.animate().alpha(1).setStartDelay(250);
                // This fade has the longest delay, so its end action runs after the whole form has
                // appeared.
                tncPp.animate().alpha(1).setStartDelay(300).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        // flBlock stays visible until that last fade has finished.
                        findViewById(R.id.flBlock).setVisibility(View.GONE);
                    }
                });
            }
        });
    }

    /**
     * Every dialog from this screen has one neutral button; the title is sent as content and the
     * message as subcontent.
     */
    private void ShowDialog(int type, String title, String message) {
        Intent i = new Intent(SplashActivity.this, DialogActivity.class);

        i.putExtra(DialogActivity.INTENT_CONTENT, title);
        i.putExtra(DialogActivity.INTENT_SUBCONTENT, message);
        i.putExtra(DialogActivity.INTENT_BUTTON, DialogActivity.BUTTON_NEUTRAL);
        i.putExtra(DialogActivity.INTENT_TYPE, type);

        startActivity(i);
    }
}
