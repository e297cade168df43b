/*
 * Exercises the visitors screen for a resident and a guard against the test portal. The resident
 * sees today's two visitors, switches to tomorrow in the horizontal calendar, registers two
 * visitors there, opens one's pass, decodes its QR image back to the stored id, shares it and
 * removes it. The guard reaches a unit's visitors from the units list and verifies a waiting
 * visitor through the camera helpers, after which the portal record reads "arrived". The helpers
 * find a calendar cell by its three-line label, a list row by the visitor's name, and decode a QR
 * bitmap with ZXing.
 */
package com.peltatro.app.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.peltatro.app.MainActivity;
import com.peltatro.app.PortalTest;
import com.peltatro.app.activity.guard.QrScannerActivityTest;
import com.peltatro.app.R;
import com.peltatro.app.model.Visitor;

import org.json.JSONObject;
import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import static com.peltatro.app.activity.guard.QrScannerActivityTest.backFromDialog;
import static com.peltatro.app.activity.guard.QrScannerActivityTest.cameraApp;
import static com.peltatro.app.activity.guard.QrScannerActivityTest.snapDocument;
import static org.junit.Assert.*;

/** J15: a unit's visitors by day; register, pass with QR and share, remove, guard verify. */
public class VisitorFragmentTest extends PortalTest {

    @Test
    public void residentRegistersTwoVisitorsForADaySharesAPassAndRemovesOne() throws Exception {
        MainActivity main = mainAs("master@example.com", "residence", "p1");
        View v = tile(main, "Visitors").getView();
        ListView list = v.findViewById(R.id.lvVisitor);
        // The seed data gives today two visitors for this unit.
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        day(v, 1).performClick();
        // Tomorrow starts with no visitors, so the count after registering proves both
        // registrations landed on that day.
        idleUntil(() -> list.getAdapter().getCount() == 0);

        // One visitor is registered with a car plate and one without, to cover both paths through
        // the form.
        register(main, v, "Sam Lee", "ABC 123");
        register(main, v, "Food Panda", null);
        assertEquals(2, list.getAdapter().getCount());
        JSONObject sam = record("visitors", "name", "Sam Lee");
        assertEquals("ABC 123", sam.getString("car_plate"));
        // The registered time is the chosen day at local midnight; only the prefix is compared
        // because the offset that follows depends on the device's time zone.
        assertTrue(sam.getString("datetime").startsWith(new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(offset(1).getTime()) + "T00:00:00"));
        // Without tapping the parking option, the visitor is stored with type "delivery", and its
        // row hides the name view, as the next line checks.
        assertEquals("delivery", record("visitors", "name", "Food Panda").getString("type"));
        assertEquals(View.GONE, row(list, "Food Panda").findViewById(R.id.tvName).getVisibility());

        row(list, "Sam Lee").performClick();
        View pass = v.findViewById(R.id.llView);
        // The pass image is read back from the ImageView's bitmap and must decode to the visitor's
        // stored id.
        assertEquals(sam.getString("id"), decode(((BitmapDrawable) ((ImageView) v.findViewById(R.id.ivQrcode)).getDrawable()).getBitmap()));
        pass.findViewById(R.id.btnShare).performClick();
        // The started intent wraps the real share intent under EXTRA_INTENT, as a chooser built by
        // Intent.createChooser does, so the text is read from the inner intent.
        Intent share = nextStarted(main).getParcelableExtra(Intent.EXTRA_INTENT);
        // The share text carries the property name, then the visitor's name with the plate in
        // parentheses.
        assertEquals("This is one time pass to enter Sunrise Residences for Sam Lee(ABC 123). Please show to the security guard to activate the one time pass.", share.getStringExtra(Intent.EXTRA_TEXT));

        pass.findViewById(R.id.btnRemove).performClick();
        idleUntil(() -> list.getAdapter().getCount() == 1);
        assertNull(record("visitors", "name", "Sam Lee"));
    }

    @Test
    public void guardVerifiesTodaysWaitingVisitorFromItsPass() throws Exception {
        MainActivity main = mainAs("guard@example.com", "guard", "p1");
        // `cameraApp` is called before Verify is tapped, because verifying goes through the camera
        // and `snapDocument` below.
        cameraApp(main);
        ListView units = tile(main, "Visitors").getView().findViewById(R.id.lvListView);
        idleUntil(() -> units.getAdapter() != null);
        // The first unit row is opened; the next assertion checks that it is unit A-3-01.
        units.getAdapter().getView(0, null, units).performClick();
        View v = shown(main).getView();
        assertEquals("A-3-01", text(v, R.id.tvUnitLabel));
        ListView list = v.findViewById(R.id.lvVisitor);
        // The poll checks for John Lee's row, because the list can already have an adapter before
        // his row is present.
        idleUntil(() -> list.getAdapter() != null && row(list, "John Lee") != null);
        row(list, "John Lee").performClick();
        // For a guard, a waiting visitor's pass shows the Verify button.
        assertEquals(View.VISIBLE, v.findViewById(R.id.btnVerify).getVisibility());
        v.findViewById(R.id.btnVerify).performClick();
        snapDocument(main);
        QrScannerActivityTest.dialog(main, "Visitor Verified.");
        // v1 is John Lee's record in the portal data, and verification sets its status to
        // "arrived".
        assertEquals("arrived", record("visitors", "id", "v1").getString("status"));
        // Back on the list, a checked-in visitor shows the time in place of the status.
        idleUntil(() -> list.getVisibility() == View.VISIBLE && row(list, "John Lee").findViewById(R.id.llInOut).getVisibility() == View.VISIBLE);
        // Once checked in, the row shows the in/out block and hides the status text.
        assertEquals(View.GONE, row(list, "John Lee").findViewById(R.id.tvStatus).getVisibility());
    }

    @Test
    public void anExpiredPassDoesNotOpenAndTodayComesBack() {
        MainActivity main = mainAs("master@example.com", "residence", "p1");
        View v = tile(main, "Visitors").getView();
        ListView list = v.findViewById(R.id.lvVisitor);
        idleUntil(() -> list.getAdapter() != null);
        // The calendar cell two days back is tapped to load past visitors, among them an expired
        // pass.
        day(v, -2).performClick();
        idleUntil(() -> row(list, "Old Contractor") != null);
        View expired = row(list, "Old Contractor");
        assertEquals("EXPIRED", text(expired, R.id.tvStatus));
        // View.performClick returns false when no click listener ran, so an expired row is
        // expected to have none.
        assertFalse(expired.performClick());

        // The today button brings back today's two visitors and then hides itself.
        v.findViewById(R.id.fabToday).performClick();
        idleUntil(() -> list.getAdapter().getCount() == 2);
        assertEquals(View.GONE, v.findViewById(R.id.fabToday).getVisibility());
    }

    private static void register(MainActivity main, View v, String name, String plate) {
        // The right button of the menu bar opens the registration form, where the plate field
        // starts hidden.
        v.findViewById(R.id.llMenuBar).findViewById(R.id.ivMenuRightButton).performClick();
        assertEquals(View.GONE, v.findViewById(R.id.etCarPlate).getVisibility());
        ((EditText) v.findViewById(R.id.etName)).setText(name);
        if (plate != null) {
            // Tapping the parking option reveals the plate field; skipping it leaves the visitor
            // as a delivery.
            v.findViewById(R.id.tvParking).performClick();
            ((EditText) v.findViewById(R.id.etCarPlate)).setText(plate);
        }
        v.findViewById(R.id.btnSave).performClick();
        QrScannerActivityTest.dialog(main, "Successfully Registered");
        // After the success dialog is dismissed, the loop waits until the new name appears in the
        // list, so the next registration starts from a refreshed list.
        backFromDialog(main);
        ListView list = v.findViewById(R.id.lvVisitor);
        idleUntil(() -> row(list, name) != null);
    }

    /** The calendar's day that many days from today. */
    private static View day(View v, int days) {
        // Each calendar cell reads as the month abbreviation, a two-digit day and the weekday
        // abbreviation on three lines, and the label is built with the same pattern.
        String label = new SimpleDateFormat("MMM\ndd\nEEE", Locale.ENGLISH).format(offset(days).getTime());
        ViewGroup calendar = v.findViewById(R.id.hcvCalendar);
        for (int i = 0; i < calendar.getChildCount(); i++) {
            // Every child of the calendar strip is treated as a TextView and matched on its full
            // text.
            if (((TextView) calendar.getChildAt(i)).getText().toString().equals(label))
                return calendar.getChildAt(i);
        }
        // An offset whose day is not in the strip fails the test here, rather than returning null.
        throw new AssertionError("no day " + label);
    }

    private static Calendar offset(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        return c;
    }

    private static View row(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Matching is on the adapter item's `name`, and the first match wins; returning null
            // lets callers poll until a row appears.
            if (((Visitor) list.getAdapter().getItem(i)).name.equals(name))
                return list.getAdapter().getView(i, null, list);
        }
        return null;
    }

    private static String decode(Bitmap qr) throws Exception {
        // The pass bitmap is read as exactly 700 by 700 pixels; a smaller bitmap would make
        // getPixels throw.
        int[] px = new int[700 * 700];
        qr.getPixels(px, 0, 700, 0, 0, 700, 700);
        // HybridBinarizer turns the pixels into black and white for QRCodeReader, and getText
        // returns the encoded payload.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(700, 700, px)))).getText();
    }
}
