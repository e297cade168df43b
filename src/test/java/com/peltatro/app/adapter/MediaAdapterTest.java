/*
 * Exercises the attachment grid of the announcement form as a manager. form() opens the form from
 * the notification tab, pick() taps the first grid cell, selects the chooser's second item and
 * answers the gallery with a temporary PNG, and uploads() lists the portal files the manager
 * uploaded. The tests check that thumbnails appear once uploads finish, that the full-screen view
 * and removal work, and that only the remaining file is sent with the announcement. They also
 * cover uploads that are held back or fail. Uploads run through the AsyncTask executor, which some
 * tests replace to hold the work or run it on threads.
 */
package com.peltatro.app.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import com.peltatro.app.MainActivity;
import com.peltatro.app.PortalTest;
import com.peltatro.app.R;
import com.peltatro.app.fragment.management.AnnouncementFormFragment;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/** J29: attachments of a form (here the announcement form) through MediaAdapter. */
public class MediaAdapterTest extends PortalTest {
    private static final byte[] PNG = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAEElEQVR4nGPQyr8ARAwQCgAk8gWllqcGnQAAAABJRU5ErkJggg==", Base64.DEFAULT);

    @Test
    public void pictureUploadsZoomsAndIsRemovedBeforeSending() throws Exception {
        MainActivity main = mainAs("manager@example.com", "management", "p1");
        final GridView grid = form(main).getView().findViewById(R.id.gvMedia);
        pick(main, grid);
        // Cell 0 is the add cell, so the first picture lands at position 1 and the second at
        // position 2.
        idleUntil(() -> thumb(grid, 1) != null);
        pick(main, grid);
        idleUntil(() -> thumb(grid, 2) != null);
        List<String> files = uploads();
        assertEquals(2, files.size());
        // The portal's copy of the first upload matches the picked bytes exactly.
        assertArrayEquals(PNG, portal.file(files.get(0)));

        // Full screen over the whole of MainActivity; back only closes it.
        final ImageView full = main.findViewById(R.id.pvFullScreenDisplay);
        // The full-screen image's grandparent is the activity's container, so the viewer covers
        // MainActivity rather than only the fragment.
        assertSame(main.findViewById(R.id.container), full.getParent().getParent());
        grid.getChildAt(1).performClick();
        idleUntil(() -> full.getVisibility() == View.VISIBLE && full.getDrawable() != null
                && main.findViewById(R.id.clMediaActionBar).getVisibility() == View.VISIBLE);
        main.onBackPressed();
        idleUntil(() -> full.getVisibility() == View.GONE);
        // Back hid the viewer but removed nothing: two pictures plus the add cell still make
        // three.
        assertEquals(3, grid.getAdapter().getCount());

        grid.getChildAt(1).performClick();
        idleUntil(() -> main.findViewById(R.id.clMediaActionBar).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.btnMediaRemove).performClick();
        // Removing picture 1 leaves the add cell and one picture.
        idleUntil(() -> grid.getAdapter().getCount() == 2);

        ((EditText) main.findViewById(R.id.etTitle)).setText("Hall Repaint");
        ((EditText) main.findViewById(R.id.etMessage)).setText("The hall is repainted this week.");
        main.findViewById(R.id.ivMenuRightButton).performClick();
        idleUntil(() -> record("announcements", "title", "Hall Repaint") != null);
        // Only the second upload's file name is sent as media, because the first was removed.
        assertEquals(new JSONArray().put(files.get(1)).toString(), record("announcements", "title", "Hall Repaint").getJSONArray("media").toString());
    }

    @Test
    public void secondPictureWhileFirstUploadsShowsPlaceholders() throws Exception {
        MainActivity main = mainAs("manager@example.com", "management", "p1");
        final GridView grid = form(main).getView().findViewById(R.id.gvMedia);
        final List<Runnable> held = new ArrayList<>();
        // With both uploads held, their cells stay placeholders with no drawable and a black
        // background.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        pick(main, grid);
        pick(main, grid);
        for (int i = 1; i <= 2; i++) {
            ImageView display = grid.getChildAt(i).findViewById(R.id.ivDisplay);
            assertNull(display.getDrawable());
            assertEquals(Color.BLACK, ((ColorDrawable) display.getBackground()).getColor());
        }
        assertEquals(2, held.size());

        // Threaded execution is restored for later tasks, and each held upload runs on its own
        // thread; both thumbnails appear afterwards.
        ShadowPausedAsyncTask.overrideExecutor(r -> new Thread(r).start());
        for (Runnable upload : held)
            new Thread(upload).start();
        idleUntil(() -> thumb(grid, 1) != null && thumb(grid, 2) != null);
        assertEquals(2, uploads().size());
    }

    @Test
    public void failedUploadIsSentAgainOnTheNextRedraw() throws Exception {
        MainActivity main = mainAs("manager@example.com", "management", "p1");
        final GridView grid = form(main).getView().findViewById(R.id.gvMedia);
        final List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        File png = pick(main, grid);
        // The picture can't be read when its upload runs, so the upload fails.
        png.delete();
        // The held upload runs while the file is missing, so it fails; the bytes are written back
        // afterwards so that a retry can read them.
        held.get(0).run();
        idleUntil(() -> true);
        Files.write(png.toPath(), PNG);

        ShadowPausedAsyncTask.overrideExecutor(r -> new Thread(r).start());
        // Picking a second picture redraws the grid. The failed first upload is expected to go out
        // again then, giving two uploads in total.
        pick(main, grid);
        idleUntil(() -> thumb(grid, 1) != null && thumb(grid, 2) != null);
        assertEquals(2, uploads().size());
    }

    private static AnnouncementFormFragment form(MainActivity main) {
        main.findViewById(R.id.navNotification).performClick();
        // idleUntil(() -> true) lets the tab switch settle before the right menu button opens the
        // form.
        idleUntil(() -> true);
        main.findViewById(R.id.ivMenuRightButton).performClick();
        return (AnnouncementFormFragment) shown(main);
    }

    /** Taps the "+ PHOTO" cell, chooses "Choose Picture" and answers the gallery with a PNG file, which it returns. */
    private static File pick(MainActivity main, GridView grid) throws Exception {
        grid.getChildAt(0).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 of the chooser must read "Choose Picture"; performItemClick then selects it by
        // position.
        assertEquals("Choose Picture", dialog.getListView().getAdapter().getItem(1));
        dialog.getListView().performItemClick(null, 1, 1);
        ShadowActivity.IntentForResult gallery = shadowOf(main).getNextStartedActivityForResult();
        // A new temporary file for each pick gives every picture its own path.
        File png = File.createTempFile("pick", ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            out.write(PNG);
        }
        shadowOf(main).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        idleUntil(() -> true);
        return png;
    }

    private static Drawable thumb(GridView grid, int position) {
        View cell = grid.getChildAt(position);
        // A null cell means the grid has not laid out that position yet, which counts as no
        // thumbnail.
        return cell == null ? null : ((ImageView) cell.findViewById(R.id.ivDisplay)).getDrawable();
    }

    /** The portal's names of the files the manager uploaded, in order. */
    private List<String> uploads() throws Exception {
        List<String> names = new ArrayList<>();
        // Reading under the portal's state lock keeps the files array from changing during the
        // loop.
        synchronized (portal.state()) {
            JSONArray files = portal.state().getJSONArray("files");
            for (int i = 0; i < files.length(); i++)
                if (files.getJSONObject(i).getString("uploaded_by").equals("manager@example.com"))
                    names.add(files.getJSONObject(i).getString("filename"));
        }
        return names;
    }
}
