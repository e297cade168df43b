/*
 * Drives ProfileFormActivity in edit mode for the signed-in resident: typing a name and contact,
 * picking or capturing a picture, and saving. It then checks the portal's user record, the
 * account's user data and the uploaded file. Native graphics mode makes Bitmap encoding and
 * decoding real, so the picked PNG's size and pixels survive the round trip through the portal.
 * The picture comes back through the activity-result path while the form is stopped, and in one
 * test after the form was recreated.
 */
package com.peltatro.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ImageView;

import com.peltatro.app.activity.guard.QrScannerActivityTest;
import com.peltatro.sdk.client.RestClient;
import com.peltatro.sdk.client.RestClientAuthListener;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J8: the profile form in edit mode, with a picture picked from the gallery. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileFormActivityTest extends PortalTest {

    private static ActivityController<ProfileFormActivity> edit() {
        // MODE_EDIT makes the form start from the signed-in user's stored profile, as the name
        // check below shows.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileFormActivity.class)
                .putExtra(ProfileFormActivity.INTENT_MODE, ProfileFormActivity.MODE_EDIT);
        return Robolectric.buildActivity(ProfileFormActivity.class, intent).setup();
    }

    private static int shownWidth(ImageView view) {
        // Returns the width of the shown bitmap, or 0 while the view holds no BitmapDrawable.
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() : 0;
    }

    @Test
    public void editSavesNameContactAndPickedPictureKeepingTypedText() throws Exception {
        signIn("master@example.com", "secret123");
        ActivityController<ProfileFormActivity> controller = edit();
        ProfileFormActivity form = controller.get();
        assertEquals("Alice Tan", text(form.getWindow().getDecorView(), R.id.etName));
        ((EditText) form.findViewById(R.id.etName)).setText("Alice Lee");
        ((EditText) form.findViewById(R.id.etContact)).setText("0199999999");

        // A 6 by 4 red PNG gives a size and a colour that can be checked on screen and again after
        // download.
        Bitmap picture = Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        File png = File.createTempFile("pick", ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // The profile picture opens a chooser dialog; item 1 is taken here for the gallery, and
        // the capture test takes item 0.
        form.findViewById(R.id.civProfile).performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        picker.getListView().performItemClick(null, 1, 1);
        // The recorded startActivityForResult carries the request code, which receiveResult needs
        // to route the answer.
        Intent chooser = Shadows.shadowOf(form).getNextStartedActivityForResult().intent;
        // Stopping before the result and restarting after it mirrors the form sitting in the
        // background while the gallery is in front.
        controller.pause().stop();
        Shadows.shadowOf(form).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        controller.restart().resume();

        final ImageView civProfile = form.findViewById(R.id.civProfile);
        // Width 6 shows that the picked picture, decoded on the looper, is the one now displayed.
        idleUntil(() -> shownWidth(civProfile) == 6);
        // The typed text must survive the stop and restart.
        assertEquals("Alice Lee", text(form.getWindow().getDecorView(), R.id.etName));
        assertEquals("0199999999", text(form.getWindow().getDecorView(), R.id.etContact));

        form.findViewById(R.id.btnSave).performClick();
        idleUntil(form::isFinishing);
        assertEquals(DialogActivity.TYPE_SUCCESS, nextStarted(form).getIntExtra(DialogActivity.INTENT_TYPE, -1));
        String profile = record("users", "email", "master@example.com").getString("profile");
        // The stored path ends with the temp file's name, so the upload kept the picked file's
        // name.
        assertTrue(profile.endsWith(png.getName()));
        assertEquals("Alice Lee", record("users", "email", "master@example.com").getString("name"));
        assertEquals("0199999999", record("users", "email", "master@example.com").getString("contact"));
        assertEquals("Alice Lee", userData("name"));
        assertEquals("0199999999", userData("contact"));
        assertEquals(profile, userData("profile"));
        // The portal's copy matches the picked PNG byte for byte.
        assertTrue(Arrays.equals(Files.readAllBytes(png.toPath()), portal.file(profile)));

        final Bitmap[] back = {null};
        // The asserts read back[0] right after this call, so the listener must already have run by
        // the time GetImage returns.
        RestClient.getInstance(form).GetImage(profile, "ori", new RestClientAuthListener() {
            @Override
            public void OnReceiveImage(Bitmap bm) {
                back[0] = bm;
            }
        });
        assertEquals(6, back[0].getWidth());
        assertEquals(4, back[0].getHeight());
        assertEquals(Color.RED, back[0].getPixel(0, 0));
    }

    @Test
    public void capturedPictureIsUploadedAfterTheFormWasRecreated() throws Exception {
        signIn("master@example.com", "secret123");
        ActivityController<ProfileFormActivity> controller = edit();
        QrScannerActivityTest.cameraApp(controller.get());
        controller.get().findViewById(R.id.civProfile).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // The system recreates the form while the camera app is in front.
        controller.pause().stop().recreate();
        // snapDocument runs after recreate, so the capture reaches a new instance of the form.
        QrScannerActivityTest.snapDocument(controller.get());
        controller.restart().resume();
        // The form is not saved here, so the upload is found in the portal's files list by its
        // uploader.
        idleUntil(() -> record("files", "uploaded_by", "master@example.com") != null);
        // The captured picture is stored under a .jpg name.
        assertTrue(record("files", "uploaded_by", "master@example.com").getString("filename").endsWith(".jpg"));
    }

    @Test
    public void savingNewNameWithoutPictureKeepsStoredPicture() throws Exception {
        signIn("master@example.com", "secret123");
        ProfileFormActivity form = edit().get();
        ((EditText) form.findViewById(R.id.etName)).setText("Alice Lee");
        form.findViewById(R.id.btnSave).performClick();
        idleUntil(form::isFinishing);

        assertEquals("Alice Lee", record("users", "email", "master@example.com").getString("name"));
        // sample.png is the user's picture in the portal's data before the test; saving only a new
        // name must leave it unchanged at the portal and in the account.
        assertEquals("sample.png", record("users", "email", "master@example.com").getString("profile"));
        assertEquals("sample.png", userData("profile"));
    }
}
