/*
 * Builds the Account tab view in onCreateView, wiring the three buttons and creating the
 * RestClient. On each resume it fills the name, the email (the account name) and the contact from
 * the stored account's user data. The profile picture is loaded from a file in the app's cache
 * directory, or else downloaded through GetImage, which writes the file and then shows the image.
 * Sign-out disables its button and calls the server: on success or refusal it restarts at
 * SplashActivity with a cleared task, and on a connection error it re-enables the button and shows
 * a failure dialog.
 */
package com.peltatro.app.fragment;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.peltatro.app.DialogActivity;
import com.peltatro.app.PasswordFormActivity;
import com.peltatro.app.ProfileFormActivity;
import com.peltatro.app.R;
import com.peltatro.app.SplashActivity;
import com.peltatro.sdk.client.Auth;
import com.peltatro.sdk.client.RestClient;
import com.peltatro.sdk.client.RestClientAuthListener;
import com.peltatro.sdk.client.RestClientFactory;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

/**
 * The Account tab: shows the signed-in user's name, contact and picture, opens the profile and
 * password forms, and signs out.
 */
public class AccountFragment extends BaseFragment {
    /**
     * Created in onCreateView and used by Logout and GetFile, so neither may run before the view
     * exists.
     */
    private RestClient restClient;
    private TextView tvName, tvEmail, tvContact;
    private CircleImageView civProfile;

    /**
     * Attaches an empty arguments Bundle; the fragment takes no parameters.
     */
    public static AccountFragment newInstance() {
        AccountFragment f = new AccountFragment();

        Bundle args = new Bundle();

        f.setArguments(args);

        return f;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View convertView = inflater.inflate(R.layout.activity_account, container, false);

        tvName = (TextView) convertView.findViewById(R.id.tvName);
        tvEmail = (TextView) convertView.findViewById(R.id.tvEmail);
        tvContact = (TextView) convertView.findViewById(R.id.tvContact);
        civProfile = (CircleImageView) convertView.findViewById(R.id.civProfile);

        convertView.findViewById(R.id.btnEditProfile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), ProfileFormActivity.class);
                i.putExtra(ProfileFormActivity.INTENT_MODE, ProfileFormActivity.MODE_EDIT);
                startActivity(i);
            }
        });

        convertView.findViewById(R.id.btnChangePassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), PasswordFormActivity.class));
            }
        });

        convertView.findViewById(R.id.btnSignOut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled first so repeated taps cannot send several logout requests; only
                // OnError turns it back on, since the other outcomes leave the screen.
                v.setEnabled(false);
                Logout();
            }
        });

        restClient = RestClientFactory.createInstance(getActivity());

        return convertView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refilled on every resume, so an edit saved in ProfileFormActivity shows on return.
        Account account = Auth.getAccount(getActivity());
        // With no stored account, the fields keep whatever text they had before.
        if (account == null) {
            return;
        }

        AccountManager accountManager = AccountManager.get(getActivity());
        tvName.setText(accountManager.getUserData(account, "name"));
        // The account's name is its email address, so it is shown as it is.
        tvEmail.setText(account.name);
        tvContact.setText(accountManager.getUserData(account, "contact"));

        String profile = accountManager.getUserData(account, "profile");
        // A null or empty profile value leaves the image view unchanged.
        if (profile != null && !profile.isEmpty()) {
            GetFile(profile, civProfile);
        }
    }

    /**
     * Logout goes through the plain request, so there is no token refresh: a refused logout (e.g.
     * an expired token the server no longer accepts) still ends the session on this device. Only
     * a connection error keeps the user signed in.
     */
    private void Logout() {
        restClient.Logout(new RestClientAuthListener() {
            @Override
            public void OnSuccess(JSONObject response) {
                super.OnSuccess(response);
                StartSplashActivity();
            }

            @Override
            public void OnFail(JSONObject response) {
                super.OnFail(response);
                // Removes the local accounts and the client's stored auth before restarting, so
                // the device keeps no session after a refused logout.
                Auth.clearAccounts(getActivity());
                restClient.RemoveAuth();
                StartSplashActivity();
            }

            @Override
            public void OnError(int errorCode) {
                super.OnError(errorCode);

                // The reply can arrive after the fragment is detached, so the view and the
                // activity are each checked before use.
                View view = getView();
                if (view != null) {
                    view.findViewById(R.id.btnSignOut).setEnabled(true);
                }

                if (getActivity() != null) {
                    Intent i = new Intent(getActivity(), DialogActivity.class);
                    i.putExtra(DialogActivity.INTENT_TYPE, DialogActivity.TYPE_FAIL);
                    i.putExtra(DialogActivity.INTENT_CONTENT, "Sign Out Failed");
                    i.putExtra(DialogActivity.INTENT_SUBCONTENT, "Connection problem.");
                    startActivity(i);
                }
            }
        });
    }

    private void StartSplashActivity() {
        // A reply that arrives after the fragment has left its activity starts nothing.
        if (getActivity() == null) {
            return;
        }

        Intent i = new Intent(getActivity(), SplashActivity.class);
        // NEW_TASK together with CLEAR_TASK drops every activity in the task, so Back cannot
        // return to the signed-in screens.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
    }

    /**
     * Same cache as ProfileFormActivity: cacheDir/_o/<server filename>, filled from GetImage "ori".
     */
    @SuppressLint("StaticFieldLeak")
    private void GetFile(final String filename, final ImageView display) {
        // getActivity() is not checked here; the callers are onResume and a refresh callback that
        // checks it first.
        File outputDir = new File(getActivity().getCacheDir(), "_o");
        if (!outputDir.exists()) {
            outputDir.mkdirs();
        }
        // The server filename is the cache key: a new filename is fetched again, while a reused
        // filename keeps showing the copy already on disk.
        final File cachedFile = new File(outputDir, filename);
        if (!cachedFile.exists()) {
            new AsyncTask<Void, Bitmap, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    restClient.GetImage(filename, "ori", new RestClientAuthListener() {
                        @Override
                        public void OnRefreshTokenSuccess(String token, String refresh_token) {
                            super.OnRefreshTokenSuccess(token, refresh_token);

                            // The refresh reply comes on the main thread (Volley), after this task
                            // has ended; the load starts again from the cache check.
                            if (getActivity() != null) {
                                GetFile(filename, display);
                            }
                        }

                        @Override
                        public void OnReceiveImage(Bitmap bitmap) {
                            super.OnReceiveImage(bitmap);
                            if (bitmap == null) {
                                return;
                            }

                            try {
                                // Encodes to PNG in memory first (the quality value is ignored for
                                // PNG), then writes the bytes in one call; the stream is closed
                                // even when the write fails.
                                cachedFile.createNewFile();
                                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                                FileOutputStream fos = new FileOutputStream(cachedFile);
                                try {
                                    fos.write(bos.toByteArray());
                                    fos.flush();
                                } finally {
                                    fos.close();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                                // A partly written file would count as cached, so it goes.
                                cachedFile.delete();
                            }

                            // The bitmap is passed on even when writing the cache failed.
                            publishProgress(bitmap);
                        }
                    });

                    return null;
                }

                @Override
                protected void onProgressUpdate(Bitmap... values) {
                    super.onProgressUpdate(values);

                    display.setImageBitmap(values[0]);
                }
            }.execute();
        }
        else {
            // A cache hit is decoded on the main thread; if decoding fails, decodeFile returns
            // null and the view shows no image.
            Bitmap bitmap = BitmapFactory.decodeFile(cachedFile.getAbsolutePath());
            display.setImageBitmap(bitmap);
        }
    }
}
