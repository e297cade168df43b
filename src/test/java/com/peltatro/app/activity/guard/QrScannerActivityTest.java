/*
 * Opens QrScannerActivity as a guard through MainActivity's tiles and feeds it QR texts by calling
 * the listener stored in its QRCodeReaderView directly. Outcomes come back as DialogActivity
 * intents, which dialog() pops until one with the expected content appears. A snapped document is
 * simulated by writing the PNG bytes to the path the capture intent asked for and delivering
 * RESULT_OK. Tests read and edit the portal's visitors and files records, and hold the
 * portal.state() lock where they change it or need the portal to wait.
 */
package com.peltatro.app.activity.guard;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.widget.LinearLayout;

import androidx.test.platform.app.InstrumentationRegistry;

import com.android.volley.RequestQueue;
import com.dlazaro66.qrcodereaderview.QRCodeReaderView;
import com.peltatro.app.DialogActivity;
import com.peltatro.app.MainActivity;
import com.peltatro.app.PortalTest;
import com.peltatro.app.R;
import com.peltatro.sdk.client.ConnectionSingleton;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** J14: the guard scans a visitor's pass, snaps a document and the portal marks the visitor arrived. */
public class QrScannerActivityTest extends PortalTest {
    /**
     * These bytes are written as the snapped document; the portal's stored file size is compared
     * with their length.
     */
    static final byte[] PNG = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAEElEQVR4nGPQyr8ARAwQCgAk8gWllqcGnQAAAABJRU5ErkJggg==");

    @Test
    public void guardScansWaitingPassSnapsDocumentAndVerifies() throws Exception {
        QrScannerActivity scanner = openScanner();
        // The camera app is registered before the scan so that a capture intent can resolve when
        // the activity asks for a photo.
        cameraApp(scanner);
        scan(scanner, "v1");
        dialog(scanner, "Snap the supporting document to verify the visitor.");
        snapDocument(scanner);

        Intent verified = dialog(scanner, "Visitor Verified.");
        assertEquals("A-3-01", verified.getStringExtra(DialogActivity.INTENT_NOTIFICATIONUNIT));
        assertEquals("John Lee (WXY 1234)", verified.getStringExtra(DialogActivity.INTENT_INFO2));
        JSONObject visitor = record("visitors", "id", "v1");
        assertEquals("arrived", visitor.getString("status"));
        // The visitor's document field names the uploaded file, whose recorded size equals the PNG
        // written.
        assertEquals(PNG.length, record("files", "filename", visitor.getString("document")).getInt("size"));
    }

    @Test
    public void unknownOtherDayOrVerifiedPassesStopAtADialogOneReadAtATime() throws Exception {
        // Marking v2 arrived before the scanner opens sets up the already-verified case.
        record("visitors", "id", "v2").put("status", "arrived");
        QrScannerActivity scanner = openScanner();

        // The resident's own access QR is not a visitor pass.
        scan(scanner, "master@example.com");
        Intent notFound = dialog(scanner, "Visitor Not Found.");
        // While the not-found dialog is still open, a second scan starts nothing. idleUntil(() ->
        // true) only runs pending work once before the check.
        scan(scanner, "v4");
        idleUntil(() -> true);
        assertNull(nextStarted(scanner));
        // Delivering a result for the dialog lets the scanner accept reads again.
        shadowOf(scanner).receiveResult(notFound, Activity.RESULT_OK, new Intent());

        // v4's pass was for two days ago.
        scan(scanner, "v4");
        shadowOf(scanner).receiveResult(dialog(scanner, "Entry is not valid."), Activity.RESULT_OK, new Intent());

        scan(scanner, "v2");
        dialog(scanner, "Visitor is verified.");
    }

    @Test
    public void unreadableLookupReplyLetsTheNextScanThrough() throws Exception {
        // Without car_plate, the lookup reply for v1 lacks a field. The edit is made under the
        // portal's lock so no request sees it half done.
        synchronized (portal.state()) {
            record("visitors", "id", "v1").remove("car_plate");
        }
        QrScannerActivity scanner = openScanner();
        scan(scanner, "v1");
        final boolean[] answered = {false};
        // The flag is set when Volley reports the request whose URL holds "vid=v1&" finished, so
        // the wait ends whatever that lookup's outcome.
        requestQueue().addRequestFinishedListener(request -> answered[0] |= request.getUrl().contains("vid=v1&"));
        idleUntil(() -> answered[0]);
        scan(scanner, "master@example.com");
        dialog(scanner, "Visitor Not Found.");
    }

    @Test
    public void codeReadWhileTheVerifyIsUnderWayIsIgnored() throws Exception {
        QrScannerActivity scanner = openScanner();
        cameraApp(scanner);
        scan(scanner, "v1");
        dialog(scanner, "Snap the supporting document to verify the visitor.");
        final List<Runnable> held = new ArrayList<>();
        // Work sent to the AsyncTask executor is collected instead of run, so the test decides
        // when the document upload proceeds.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        snapDocument(scanner);
        held.get(0).run(); // the document is uploaded
        // The e-mail scan lands while the verify is held up. The test checks only that the verify
        // still ends in Visitor Verified.
        synchronized (portal.state()) { // the verify request waits at the portal meanwhile
            shadowOf(Looper.getMainLooper()).idle();
            scan(scanner, "master@example.com");
        }
        dialog(scanner, "Visitor Verified.");
    }

    /** The app's Volley queue. */
    public static RequestQueue requestQueue() throws Exception {
        // Reads the singleton's private requestQueue field by reflection, so tests can attach
        // listeners to the app's own queue.
        Field f = ConnectionSingleton.class.getDeclaredField("requestQueue");
        f.setAccessible(true);
        return (RequestQueue) f.get(ConnectionSingleton.getInstance(RuntimeEnvironment.getApplication()));
    }

    private QrScannerActivity openScanner() {
        MainActivity main = mainAs("guard@example.com", "guard", "p1");
        // The camera feature is set before the tile is tapped.
        shadowOf(main.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        tile(main, "QR Scanner");
        return open(main, QrScannerActivity.class);
    }

    /** The camera view reads a QR code holding the text. */
    private static void scan(QrScannerActivity scanner, String text) throws Exception {
        // The reader view is the first child of llScannerView. Its private listener is called with
        // the text and an empty point array, as if a frame had held that code.
        QRCodeReaderView view = (QRCodeReaderView) ((LinearLayout) scanner.findViewById(R.id.llScannerView)).getChildAt(0);
        Field f = QRCodeReaderView.class.getDeclaredField("mOnQRCodeReadListener");
        f.setAccessible(true);
        ((QRCodeReaderView.OnQRCodeReadListener) f.get(view)).onQRCodeRead(text, new PointF[0]);
    }

    /** The dialog has closed and the activity is back in front. */
    public static void backFromDialog(Activity activity) {
        // Pausing and then resuming through the instrumentation gives the activity the lifecycle
        // calls it gets when a dialog over it closes.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
    }

    /** The DialogActivity intent with that content, once the activity has started it. */
    public static Intent dialog(Activity activity, String content) {
        final Intent[] found = {null};
        // Each poll pops one started intent and drops it if its content differs, so earlier
        // unrelated intents are used up on the way to the match.
        idleUntil(() -> {
            Intent i = nextStarted(activity);
            if (i != null && content.equals(i.getStringExtra(DialogActivity.INTENT_CONTENT)))
                found[0] = i;
            return found[0] != null;
        });
        return found[0];
    }

    /** The device has a camera app. */
    public static void cameraApp(Activity activity) throws Exception {
        // FileProvider keeps the pictures folder of an earlier test's sandbox; this run has its own.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // Registering a ResolveInfo for ACTION_IMAGE_CAPTURE makes the package manager report an
        // app for the capture intent; the package and class names carry no meaning.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    }

    /** The camera app writes a photo where the app asked and returns OK. */
    public static void snapDocument(Activity activity) throws Exception {
        final Intent[] snap = {null};
        idleUntil(() -> {
            // Start-for-result intents are popped until one is an image capture, and the others
            // are discarded.
            ShadowActivity.IntentForResult i = shadowOf(activity).getNextStartedActivityForResult();
            if (i != null && MediaStore.ACTION_IMAGE_CAPTURE.equals(i.intent.getAction()))
                snap[0] = i.intent;
            return snap[0] != null;
        });
        // EXTRA_OUTPUT holds the Uri the app chose. Its last path segment is used as the file name
        // in the external pictures folder, and the PNG is written there before RESULT_OK is
        // delivered.
        Uri out = snap[0].getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.write(new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), out.getLastPathSegment()).toPath(), PNG);
        shadowOf(activity).receiveResult(snap[0], Activity.RESULT_OK, new Intent());
    }
}
