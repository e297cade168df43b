/*
 * Lets the user fill in or edit a profile name, contact and picture, then sends all three to the
 * server. The INTENT_MODE extra picks the mode: MODE_EDIT prefills the fields from the account on
 * the first resume, while any other value hides the back arrow and makes back leave the whole
 * task. A picture comes from the camera or a content picker; onActivityResult turns either result
 * into a URI, UploadFile sends it and stores the returned server filename in profile, and GetFile
 * fetches that name into a cache folder and shows it. UpdateProfile reads the fields and profile
 * only when the user saves.
 */
package com.peltatro.app;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.peltatro.sdk.client.Auth;
import com.peltatro.sdk.client.RestClient;
import com.peltatro.sdk.client.RestClientAuthListener;
import com.peltatro.sdk.client.RestClientFactory;
import com.library.utils.FileUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFormActivity extends AppCompatActivity {
    /**
     * Intent extra key and its two values; only MODE_EDIT is ever tested, so any other value,
     * MODE_INIT included, gives the first-time setup screen.
     */
    public static String INTENT_MODE = "INTENT_MODE";
    public static String MODE_INIT = "MODE_INIT";
    public static String MODE_EDIT = "MODE_EDIT";

    /**
     * Request codes that onActivityResult uses to tell a camera result from a picker result; both
     * stay below 0x10000, the range AppCompatActivity accepts for request codes.
     */
    private static int REQUEST_CAMERA = 0x0000931F;
    private static int REQUEST_PICTURE = 0x0000AA25;

    private EditText etName, etContact;
    private CircleImageView civProfile;

    private RestClient restClient;
    /**
     * Server-side filename of the picture, sent along with the name and contact on save. Edit mode
     * starts from the stored one; otherwise it stays empty until an upload succeeds.
     */
    private String profile = "";
    /**
     * Overwritten in onCreate from the intent extra before any other method reads it.
     */
    private boolean isEdit = true;
    /**
     * Guards the one-time prefill in onResume; it is not saved in the instance state, so a
     * recreated screen prefills again.
     */
    private boolean isFilled = false;
    private File captureImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_form);

        ImageView ivBack = findViewById(R.id.ivBack);
        etName = findViewById(R.id.etName);
        etContact = findViewById(R.id.etContact);

        Intent intent = getIntent();
        String mode = intent.getStringExtra(INTENT_MODE);

        // Only an exact MODE_EDIT selects edit mode; the extra must be present, since equals is
        // called on it.
        isEdit = mode.equals(MODE_EDIT) ? true : false;

        if (!isEdit) {
            TextView tvAbTitle = findViewById(R.id.tvAbTitle);
            tvAbTitle.setText("Setup Profile");

            // In setup mode the arrow is hidden and onBackPressed leaves the task instead of going
            // back.
            ivBack.setVisibility(View.GONE);
        }

        ivBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Goes through onBackPressed so the arrow and the system back key follow the same
                // mode rule.
                onBackPressed();
            }
        });

        findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UpdateProfile();
            }
        });

        civProfile = findViewById(R.id.civProfile);
        civProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builderSingle = new AlertDialog.Builder(ProfileFormActivity.this);
                builderSingle.setTitle("Attachment");

                // The click handler below matches the tapped row by its text, so these labels and
                // the strings compared there must stay identical.
                final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(ProfileFormActivity.this, android.R.layout.simple_list_item_1);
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
                        if (strName.equals("Choose Picture")) {
                            Intent intent = new Intent();
                            intent.setType("image/*");
                            intent.setAction(Intent.ACTION_GET_CONTENT);
                            // ACTION_GET_CONTENT with an image MIME type lets any content provider
                            // answer; the chosen item's URI comes back as the result data.
                            startActivityForResult(Intent.createChooser(intent, "Select Picture"), REQUEST_PICTURE);
                        } else if (strName.equals("Capture Picture")) {
                            // Locale.ENGLISH keeps the digits of the timestamp ASCII whatever the
                            // device language, so the file name stays predictable.
                            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date());
                            String imageFileName = "IMG_" + timeStamp;
                            File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);

                            // Kept in a field, and in the saved instance state, because the camera
                            // writes to this file and returns no URI; onActivityResult reads it
                            // back from here.
                            captureImage = new File(storageDir, imageFileName + ".jpg");

                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            // The camera app gets a content URI, not a raw path; the authority,
                            // package name plus .fileprovider, must match a declared FileProvider
                            // or getUriForFile throws.
                            Uri uri = FileProvider.getUriForFile(ProfileFormActivity.this, getPackageName() + ".fileprovider", captureImage);
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

                            // Starts the camera only when some app handles the intent; otherwise
                            // the tap does nothing and captureImage is left pointing at a file
                            // that is never written.
                            if (intent.resolveActivity(getPackageManager()) != null) {
                                startActivityForResult(intent, REQUEST_CAMERA);
                            }
                        }
                    }
                });
                builderSingle.show();
            }
        });

        // One client serves the save, the upload and the image fetch, including their
        // token-refresh retries.
        restClient = RestClientFactory.createInstance(this);

        // A screen recreated while the camera app is in front gets the capture's file back.
        if (savedInstanceState != null)
            captureImage = (File) savedInstanceState.getSerializable("captureImage");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // File is Serializable, so it can go into the bundle directly; null is stored when no
        // capture has started.
        outState.putSerializable("captureImage", captureImage);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or failed pick leaves both the shown picture and profile unchanged.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_PICTURE || requestCode == REQUEST_CAMERA) {
                Uri uri;
                if (requestCode == REQUEST_PICTURE) {
                    uri = data.getData();
                }
                else {
                    // A file URI for the capture target, so FileUtils.getPath can map it back to a
                    // path just as it does for the picker's URI.
                    uri = Uri.fromFile(captureImage);
                }

                UploadFile(uri);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // In edit mode the fields are filled from the account user data on the first resume only,
        // so text typed before picking a picture survives the return to this screen.
        if (isEdit && !isFilled) {
            // Set before any reading, so later resumes, such as the one after the camera or picker
            // closes, skip the prefill.
            isFilled = true;
            Account account = Auth.getAccount(this);
            AccountManager accountManager = AccountManager.get(this);
            // getUserData gives null for a missing key; setText(null) then shows an empty field.
            String name = accountManager.getUserData(account, "name");
            EditText etName = (EditText) findViewById(R.id.etName);
            etName.setText(name);

            String contact = accountManager.getUserData(account, "contact");
            EditText etContact = (EditText) findViewById(R.id.etContact);
            etContact.setText(contact);

            // The stored picture name goes into the profile field, so a save without a new upload
            // sends it back unchanged; UploadFile replaces it.
            profile = accountManager.getUserData(account, "profile");
            if (profile != null && !profile.isEmpty()) {
                CircleImageView civProfile = (CircleImageView) findViewById(R.id.civProfile);
                GetFile(profile, civProfile);
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (!isEdit) {
            finishAffinity();
        }
        else {
            super.onBackPressed();
        }
    }

    private void UpdateProfile() {
        String name = etName.getText().toString();
        String contact = etContact.getText().toString();
        // profile here is the stored name, the name from the last successful upload, or empty in
        // setup mode.
        restClient.UpdateProfile(name, contact, profile, new RestClientAuthListener() {
            @Override
            public void OnRefreshTokenSuccess(String token, String refresh_token) {
                super.OnRefreshTokenSuccess(token, refresh_token);

                // After the client refreshes the token, the whole save is retried, reading the
                // fields again at that moment.
                UpdateProfile();
            }

            @Override
            public void OnSuccess(JSONObject response) {
                super.OnSuccess(response);

                Intent i = new Intent(ProfileFormActivity.this, DialogActivity.class);
                i.putExtra(DialogActivity.INTENT_TYPE, DialogActivity.TYPE_SUCCESS);
                i.putExtra(DialogActivity.INTENT_BUTTON, DialogActivity.BUTTON_NONE);
                i.putExtra(DialogActivity.INTENT_CONTENT, "Save Successfully");
                i.putExtra(DialogActivity.INTENT_AUTOCLOSE, true);
                startActivity(i);

                // Closes this form right after starting the success dialog, so back from the
                // dialog does not return to it.
                finish();
            }
        });
    }

    /**
     * Shows a server picture by name, fetched once into cacheDir/_o and reused afterwards. On a
     * cache hit the file is decoded on the calling thread; otherwise an AsyncTask asks restClient
     * for the "ori" image, writes it to the cache as PNG and passes the bitmap through
     * publishProgress, so onProgressUpdate sets it on display on the main thread.
     */
    @SuppressLint("StaticFieldLeak")
    private void GetFile(final String filename, final ImageView display) {
        File outputDir = new File(getCacheDir(), "_o");
        if (!outputDir.exists()) {
            outputDir.mkdirs();
        }
        // The server filename is the cache key, so a new upload, which returns a new name, gets
        // its own cache file rather than reusing the old one.
        final File cachedFile = new File(outputDir, filename);
        if (!cachedFile.exists()) {
            new AsyncTask<Void, Bitmap, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    restClient.GetImage(filename, "ori", new RestClientAuthListener() {
                        @Override
                        public void OnRefreshTokenSuccess(String token, String refresh_token) {
                            super.OnRefreshTokenSuccess(token, refresh_token);

                            // After a token refresh the whole GetFile runs again, so the cache is
                            // checked once more before fetching.
                            GetFile(filename, display);
                        }

                        @Override
                        public void OnReceiveImage(Bitmap bitmap) {
                            super.OnReceiveImage(bitmap);

                            try {
                                cachedFile.createNewFile();
                                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                                // PNG is lossless, so the quality argument 100 has no effect on
                                // the output.
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                                byte[] bitMapData = bos.toByteArray();
                                bos.flush();
                                bos.close();
                                FileOutputStream fos = new FileOutputStream(cachedFile);
                                try {
                                    fos.write(bitMapData);
                                    fos.flush();
                                } finally {
                                    fos.close();
                                }
                            } catch (IOException e) {
                                // A partly written file would count as cached; it is removed.
                                cachedFile.delete();
                                e.printStackTrace();
                            }

                            // The bitmap is shown even when writing the cache failed; only the
                            // next lookup has to fetch again.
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
            // Cache hit: the stored PNG is decoded and shown without any network call.
            display.setImageBitmap(BitmapFactory.decodeFile(cachedFile.getAbsolutePath()));
        }
    }

    /**
     * Uploads the picture at source; on success the returned filename goes into profile and is
     * displayed through GetFile. FileUtils.getPath maps the URI to a file path, and when it gives
     * null nothing is uploaded and profile keeps its old value.
     */
    @SuppressLint("StaticFieldLeak")
    private void UploadFile(final Uri source) {
        String filePath = FileUtils.getPath(this, source);

        if (filePath != null) {
            final File file = new File(filePath);

            new AsyncTask<Void, String, Void>() {
                @Override
                protected Void doInBackground(Void[] objects) {
                    // The local file name is only what is sent; the name used from then on is the
                    // one the server returns under "filename".
                    restClient.AuthUploadFile(file, file.getName(), new RestClientAuthListener() {
                        @Override
                        public void OnRefreshTokenSuccess(String token, String refresh_token) {
                            super.OnRefreshTokenSuccess(token, refresh_token);

                            // After a token refresh the upload restarts from the same URI,
                            // resolving its path again.
                            UploadFile(source);
                        }

                        @Override
                        public void OnSuccess(JSONObject response) {
                            super.OnSuccess(response);

                            try {
                                // profile is set before the picture is fetched, so a save from
                                // here on sends the new name even if the display fails; a reply
                                // without "filename" leaves profile unchanged.
                                profile = response.getString("filename");
                                publishProgress(profile);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    return null;
                }

                @Override
                protected void onProgressUpdate(String... values) {
                    super.onProgressUpdate(values);

                    // Runs on the main thread, so a cache hit inside GetFile decodes there too.
                    GetFile(values[0], civProfile);
                }
            }.execute();
        }
    }
}
