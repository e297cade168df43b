/*
 * Scans visitor QR codes and takes each one through a verification flow. The scanned text is
 * looked up property-wide or for the unit passed in the intent; a same-day visitor still waiting
 * is built into a Visitor, and the camera photographs a supporting document. The photo is
 * uploaded, and the returned file name goes with the visitor id in a verify request whose success
 * opens a result dialog. Other replies end in a dialog for an already verified, invalid or unknown
 * entry. The fields carry state between these asynchronous steps, and the verifying flag keeps a
 * second scan from starting until the flow ends.
 */
package com.peltatro.app.activity.guard;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.PointF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;
import com.peltatro.app.DialogActivity;
import com.peltatro.app.R;
import com.peltatro.app.model.Session;
import com.peltatro.app.model.Unit;
import com.peltatro.app.model.Visitor;
import com.peltatro.sdk.client.RestClient;
import com.peltatro.sdk.client.RestClientAuthListener;
import com.peltatro.sdk.client.RestClientFactory;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class QrScannerActivity extends AppCompatActivity {
    public static String INTENT_UNIT = "INTENT_UNIT";

    /**
     * The request codes tell camera results from dialog results in onActivityResult; any dialog
     * result ends the flow whatever its result code.
     */
    private final int REQUEST_DIALOG = 22321;
    private final int REQUEST_SNAPDOCUMENT = 61492;
    private QRCodeReaderView qrCodeReaderView;
    private RestClient restClient;
    /**
     * Set on a new scan and cleared when a flow ends: a dialog result, the photo being cancelled or
     * impossible, the upload task finishing without a file name or cancelling, a failed verify, or
     * a lookup error or unreadable lookup reply. While it is true, further QR reads are ignored, so
     * one code held in view starts only one lookup.
     */
    private boolean verifying = false;

    private Unit unit;
    /**
     * Set to "unit" when a Unit extra is passed; GetVisitor uses it to choose between the property
     * and unit lookup.
     */
    private String type = "property";
    /**
     * The file path is chosen before the camera starts, and the camera writes the photo there, so
     * the upload reads this file and not the result intent.
     */
    private File supportDocument;
    private Visitor verifyVisitor;
    private String documentFileName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_scanner);

        Intent intent = getIntent();
        unit = intent.getParcelableExtra(INTENT_UNIT);

        if (unit != null) {
            type = "unit";
            ((TextView)findViewById(R.id.tvUnitLabel)).setText(unit.unitNo);
        }

        restClient = RestClientFactory.createInstance(this);

        createCameraView();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK from the camera moves on to the upload; a cancelled photo ends the flow
        // so the next scan is accepted.
        if (requestCode == REQUEST_SNAPDOCUMENT) {
            if (resultCode == RESULT_OK) {
                UploadFile(supportDocument);
            } else {
                verifying = false;
            }
        } else if (requestCode == REQUEST_DIALOG) {
            verifying = false;
        }
    }

    /**
     * The upload runs in doInBackground. On success the listener passes the server file name
     * through publishProgress, so onProgressUpdate stores it and starts VerifyVisitor on the main
     * thread. After a token refresh a new task uploads the same file.
     */
    @SuppressLint("StaticFieldLeak")
    private void UploadFile(final File source) {
        new AsyncTask<Void, String, Void>() {
            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // With a file name the verify request is under way, and its end clears the flag.
                if (documentFileName == null)
                    verifying = false;
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                verifying = false;
            }

            @Override
            protected void onProgressUpdate(String... values) {
                super.onProgressUpdate(values);

                // values[0] is the server file name published from the upload reply, the only
                // value passed to publishProgress.
                documentFileName = values[0];

                VerifyVisitor();
            }

            @Override
            protected Void doInBackground(Void[] objects) {
                restClient.AuthUploadFile(source, source.getName(), new RestClientAuthListener() {
                    @Override
                    public void OnRefreshTokenSuccess(String token, String refresh_token) {
                        super.OnRefreshTokenSuccess(token, refresh_token);
                        UploadFile(source);
                    }

                    @Override
                    public void OnSuccess(JSONObject response) {
                        super.OnSuccess(response);

                        try {
                            String serverFilename = response.getString("filename");

                            // A reply without "filename" throws JSONException, which is only
                            // logged; nothing is published, documentFileName stays null, and
                            // onPostExecute then clears the flag.
                            publishProgress(serverFilename);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

                return null;
            }
        }.execute();
    }

    /**
     * The view refocuses every 2000 ms. Each code read while a flow is running is dropped, so a
     * code that stays in view does not start a new lookup.
     */
    private void createCameraView() {
        qrCodeReaderView = new QRCodeReaderView(this);
        qrCodeReaderView.setAutofocusInterval(2000L);
        qrCodeReaderView.setOnQRCodeReadListener(new QRCodeReaderView.OnQRCodeReadListener() {
            @Override
            public void onQRCodeRead(final String text, PointF[] points) {
                if (!verifying) {
                    verifying = true;
                    // Values from the last scan are cleared, because onPostExecute takes a null
                    // documentFileName to mean no upload result.
                    documentFileName = null;
                    verifyVisitor = null;

                    GetVisitor(text);
                }
            }
        });

        ((LinearLayout) findViewById(R.id.llScannerView)).addView(qrCodeReaderView);
    }

    /**
     * The scanned text goes to the lookup as the visitor key. A reply with is_same_day false opens
     * the "Entry is not valid." dialog. A same-day reply with status "waiting" goes on to the
     * photo step, and a same-day reply with any other status opens the "Visitor is verified."
     * dialog. Every dialog except the photo hint is started for a result, so closing it ends the
     * flow.
     */
    private void GetVisitor(final String visitor) {
        RestClientAuthListener requestListener = new RestClientAuthListener() {
            @Override
            public void OnRefreshTokenSuccess(String token, String refresh_token) {
                super.OnRefreshTokenSuccess(token, refresh_token);
                GetVisitor(visitor);
            }

            @Override
            public void OnSuccess(JSONObject response) {
                super.OnSuccess(response);
                try {
                    // Only the date part is read: parse(String) may stop before the end of the
                    // text, so a time after the date is ignored.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

                    //parse results
                    JSONObject visitor = response.getJSONObject("visitor");

                    boolean is_same_day = visitor.getBoolean("is_same_day");

                    if (is_same_day) {
                        String status = visitor.getString("status");

                        if (status.equals("waiting")) {
                            String id = visitor.getString("id");
                            String name = visitor.getString("name");
                            String car_plate = visitor.getString("car_plate");
                            String type = visitor.getString("type");
                            String datetime = visitor.getString("datetime");
                            String checkin_datetime = visitor.getString("checkin_datetime");
                            String checkout_datetime= visitor.getString("checkout_datetime");
                            boolean is_expired = visitor.getBoolean("is_expired");

                            String unit_id = visitor.getString("unit_id");
                            String unit_area_block = visitor.getString("unit_area_block");
                            String unit_no = visitor.getString("unit_no");
                            String unit_floor = visitor.getString("unit_floor");

                            // An empty check-in or check-out string becomes null, and a non-empty
                            // one that does not start with a yyyy-MM-dd date throws
                            // ParseException, which the catch below turns into the end of the
                            // flow.
                            verifyVisitor = new Visitor(id, name, car_plate, type, simpleDateFormat.parse(datetime), status, checkin_datetime.isEmpty() ? null : simpleDateFormat.parse(checkin_datetime), checkout_datetime.isEmpty() ? null : simpleDateFormat.parse(checkout_datetime), is_same_day, is_expired, new Unit(unit_id, unit_area_block, unit_floor, unit_no));

                            //Take photo for the supporting document
                            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date());
                            // The name uses a timestamp down to the second, and the file sits in
                            // the app's own pictures directory.
                            String imageFileName = "IMG_" + timeStamp;
                            File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                            supportDocument = new File(storageDir, imageFileName + ".jpg");

                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            Uri uri = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".fileprovider", supportDocument);
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                            // With no camera app to take the photo, the flow ends here and no
                            // upload follows.
                            if (intent.resolveActivity(getPackageManager()) != null) {
                                startActivityForResult(intent, REQUEST_SNAPDOCUMENT);
                            } else {
                                verifying = false;
                            }

                            // The hint dialog has no button and closes by itself; it is started
                            // without a request code, so it never clears verifying.
                            Intent i = new Intent(QrScannerActivity.this, DialogActivity.class);
                            i.putExtra(DialogActivity.INTENT_CONTENT, "Snap the supporting document to verify the visitor.");
                            i.putExtra(DialogActivity.INTENT_BUTTON, DialogActivity.BUTTON_NONE);
                            i.putExtra(DialogActivity.INTENT_TYPE, DialogActivity.TYPE_NORMAL);
                            i.putExtra(DialogActivity.INTENT_AUTOCLOSE, true);
                            startActivity(i);
                        } else {
                            Intent i = new Intent(QrScannerActivity.this, DialogActivity.class);
                            i.putExtra(DialogActivity.INTENT_CONTENT, "Visitor is verified.");
                            i.putExtra(DialogActivity.INTENT_BUTTON, DialogActivity.BUTTON_NEUTRAL);
                            i.putExtra(DialogActivity.INTENT_TYPE, DialogActivity.TYPE_NORMAL);
                            startActivityForResult(i, REQUEST_DIALOG);
                        }
                    } else {
                        Intent i = new Intent(QrScannerActivity.this, DialogActivity.class);
                        i.putExtra(DialogActivity.INTENT_CONTENT, "Entry is not valid.");
                        i.putExtra(DialogActivity.INTENT_BUTTON, DialogActivity.BUTTON_NEUTRAL);
                        i.putExtra(DialogActivity.INTENT_TYPE, DialogActivity.TYPE_FAIL);
                        startActivityForResult(i, REQUEST_DIALOG);
                    }
                } catch (JSONException | ParseException e) {
                    // A malformed lookup reply ends the flow with no dialog, so the next scan can
                    // try again.
                    e.printStackTrace();
                    verifying = false;
                }
            }

            @Override
            public void OnFail(JSONObject response) {
                super.OnFail(response);

                Intent i = new Intent(QrScannerActivity.this, DialogActivity.class);
                i.putExtra(DialogActivity.INTENT_CONTENT, "Visitor Not Found.");
                i.putExtra(DialogActivity.INTENT_BUTTON, DialogActivity.BUTTON_NEUTRAL);
                i.putExtra(DialogActivity.INTENT_TYPE, DialogActivity.TYPE_FAIL);
                startActivityForResult(i, REQUEST_DIALOG);
            }

            @Override
            public void OnError(int errorCode) {
                super.OnError(errorCode);

                // An error shows no dialog and only clears the flag, so the next scan of the code
                // asks again.
                verifying = false;
            }
        };

        if (type.equals("property")) {
            // Session.property must be set before a scan in property mode, because its id chooses
            // the property to search.
            restClient.GetPropertyVisitor(Session.property.id, visitor, requestListener);
        } else {
            restClient.GetUnitVisitor(unit.id, visitor, requestListener);
        }
    }

    /**
     * Sends the visitor id with the uploaded file name, and runs again after a token refresh. On
     * success the dialog shows the visitor's unit, the visit date as "d MMM yyyy" in upper case,
     * and the name followed by the car plate in brackets unless the type is "delivery"; for
     * example, name Guest with plate XYZ1 shows "Guest (XYZ1)". A fail or error clears the flag
     * with no dialog.
     */
    private void VerifyVisitor() {
        restClient.VerifyVisitor(verifyVisitor.id, documentFileName, new RestClientAuthListener() {
            @Override
            public void OnRefreshTokenSuccess(String token, String refresh_token) {
                super.OnRefreshTokenSuccess(token, refresh_token);
                VerifyVisitor();
            }

            @Override
            public void OnSuccess(JSONObject response) {
                super.OnSuccess(response);

                SimpleDateFormat format = new SimpleDateFormat("d MMM yyyy", Locale.ENGLISH);
                String dateInfo = format.format(verifyVisitor.datetime);

                Intent i = new Intent(QrScannerActivity.this, DialogActivity.class);
                i.putExtra(DialogActivity.INTENT_CONTENT, "Visitor Verified.");
                i.putExtra(DialogActivity.INTENT_BUTTON, DialogActivity.BUTTON_NONE);
                i.putExtra(DialogActivity.INTENT_TYPE, DialogActivity.TYPE_SUCCESS);
                i.putExtra(DialogActivity.INTENT_AUTOCLOSE, true);
                i.putExtra(DialogActivity.INTENT_NOTIFICATIONUNIT, verifyVisitor.unit.unitNo);
                i.putExtra(DialogActivity.INTENT_INFO1, dateInfo.toUpperCase());
                i.putExtra(DialogActivity.INTENT_INFO2, verifyVisitor.name + (verifyVisitor.type.equals("delivery") ? "" : " (" + verifyVisitor.car_plate + ")"));
                startActivityForResult(i, REQUEST_DIALOG);
            }

            @Override
            public void OnFail(JSONObject response) {
                super.OnFail(response);
                verifying = false;
            }

            @Override
            public void OnError(int errorCode) {
                super.OnError(errorCode);
                verifying = false;
            }
        });
    }
}
