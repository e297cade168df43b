package com.peltatro.app.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.TextureView;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.peltatro.app.DialogActivity;
import com.peltatro.app.MainActivity;
import com.peltatro.app.PortalTest;
import com.peltatro.app.R;
import com.peltatro.app.fragment.management.IpCameraFormFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** J21: cameras listed, management adds, edits and removes one, the live view plays the stream. */
public class IpCameraFragmentTest extends PortalTest {

    @Test
    public void residentWatchesStreamWithCredentialsInAddress() {
        MainActivity main = mainAs("master@example.com", "residence", "p1");
        View row = camera(main, "Main Gate");
        assertEquals(View.GONE, shown(main).getView().findViewById(R.id.ivMenuRightButton).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.btnEdit).getVisibility());

        Uri stream = Uri.parse("rtsp://admin:admin123@127.0.0.1:554/live/main");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(main, stream), new ShadowMediaPlayer.MediaInfo(60000, 0));
        final MediaPlayer[] player = {null};
        ShadowMediaPlayer.setCreateListener((p, shadow) -> player[0] = p);
        row.findViewById(R.id.btnFullscreen).performClick();
        assertTrue(shown(main) instanceof IpCameraViewFragment);
        TextureView display = shown(main).getView().findViewById(R.id.tvDisplay);
        display.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 720, 405);
        idleUntil(() -> player[0] != null);
        assertEquals(DataSource.toDataSource(main, stream), Shadows.shadowOf(player[0]).getDataSource());
        assertTrue(player[0].isPlaying());
    }

    @Test
    public void managementAddsEditsAndRemovesCamera() throws Exception {
        MainActivity main = mainAs("manager@example.com", "management", "p1");
        camera(main, "Main Gate");
        shown(main).getView().findViewById(R.id.ivMenuRightButton).performClick();
        View form = shown(main).getView();
        assertEquals("NEW SURVEILLANCE CAMERA", text(form, R.id.tvMenuTitle));
        fill(form, "Car Park", "rtsp://10.0.0.5:554/ch1", "cam", "pw1");
        form.findViewById(R.id.btnSave).performClick();
        assertEquals("Create Successfully", dialog(main, DialogActivity.TYPE_SUCCESS).getStringExtra(DialogActivity.INTENT_CONTENT));
        JSONObject c = record("ip_cameras", "name", "Car Park");
        assertEquals("p1 rtsp://10.0.0.5:554/ch1 cam pw1", c.getString("property_id") + " " + c.getString("link") + " "
                + c.getString("username") + " " + c.getString("password"));

        camera(main, "Car Park").findViewById(R.id.btnEdit).performClick();
        form = shown(main).getView();
        assertEquals("EDIT SURVEILLANCE CAMERA", text(form, R.id.tvMenuTitle));
        assertEquals("rtsp://10.0.0.5:554/ch1", text(form, R.id.etLink));
        fill(form, "Car Park B1");
        form.findViewById(R.id.btnSave).performClick();
        assertEquals("Edit Successfully", dialog(main, DialogActivity.TYPE_SUCCESS).getStringExtra(DialogActivity.INTENT_CONTENT));
        assertEquals("Car Park B1", record("ip_cameras", "id", c.getString("id")).getString("name"));

        camera(main, "Car Park B1").findViewById(R.id.btnEdit).performClick();
        shown(main).getView().findViewById(R.id.btnRemove).performClick();
        Intent ask = nextStarted(main);
        assertEquals("Are you sure to remove?", ask.getStringExtra(DialogActivity.INTENT_CONTENT));
        Shadows.shadowOf(main).receiveResult(ask, Activity.RESULT_OK, new Intent().putExtra(DialogActivity.INTENT_RESULT, true));
        assertEquals("Remove Successfully", dialog(main, DialogActivity.TYPE_SUCCESS).getStringExtra(DialogActivity.INTENT_CONTENT));
        assertNull(record("ip_cameras", "id", c.getString("id")));
    }

    /** The camera form has no failure handling: a rejected save leaves the form open and says nothing. */
    @Test
    public void rejectedCameraStaysOnFormSilently() {
        MainActivity main = mainAs("manager@example.com", "management", "p1");
        camera(main, "Main Gate");
        shown(main).getView().findViewById(R.id.ivMenuRightButton).performClick();
        View form = shown(main).getView();
        fill(form, "No Link");
        form.findViewById(R.id.btnSave).performClick();
        long end = System.currentTimeMillis() + 1500;
        idleUntil(() -> System.currentTimeMillis() > end);
        assertNull(record("ip_cameras", "name", "No Link"));
        assertNull(nextStarted(main));
        assertTrue(shown(main) instanceof IpCameraFormFragment);
    }

    /** Home tile "Surveillance Camera"; returns the row of the named camera. */
    private static View camera(MainActivity main, String name) {
        if (!(shown(main) instanceof IpCameraFragment)) {
            GridView grid = main.findViewById(R.id.gvMenu);
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                View tile = grid.getAdapter().getView(i, null, grid);
                if ("Surveillance Camera".equals(text(tile, R.id.tvLabel)))
                    tile.performClick();
            }
            assertEquals("SURVEILLANCE CAMERA", text(shown(main).getView(), R.id.tvMenuTitle));
        }
        final View[] found = {null};
        idleUntil(() -> {
            ListView list = shown(main).getView().findViewById(R.id.lvListView);
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                View v = list.getAdapter().getView(i, null, list);
                if (text(v, R.id.tvName).equals(name))
                    found[0] = v;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Fills name, link, username, password. */
    private static void fill(View form, String... values) {
        int[] ids = {R.id.etName, R.id.etLink, R.id.etUsername, R.id.etPassword};
        for (int i = 0; i < values.length; i++)
            ((EditText) form.findViewById(ids[i])).setText(values[i]);
    }
}
