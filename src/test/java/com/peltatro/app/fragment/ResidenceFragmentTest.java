package com.peltatro.app.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.peltatro.app.CallScreenActivity;
import com.peltatro.app.DialogActivity;
import com.peltatro.app.MainActivity;
import com.peltatro.app.PortalTest;
import com.peltatro.app.activity.guard.QrScannerActivityTest;
import com.peltatro.app.R;
import com.peltatro.app.model.Residence;
import com.peltatro.app.sinch.SinchService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static com.peltatro.app.activity.guard.QrScannerActivityTest.backFromDialog;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** J18 and the guard's intercom of J19: a unit's family and tenants. */
public class ResidenceFragmentTest extends PortalTest {

    @Test
    public void masterAddsASubTenantWhoShowsPendingAndRemovesOne() throws Exception {
        MainActivity main = mainAs("master@example.com", "residence", "p1");
        View family = tile(main, "Family").getView();
        assertEquals("FAMILY MEMBER", text(family, R.id.tvMenuTitle));

        family.findViewById(R.id.ivSubTenant).performClick();
        View form = shown(main).getView();
        ((EditText) form.findViewById(R.id.etUsername)).setText("cousin@example.com");
        form.findViewById(R.id.btnSave).performClick();
        QrScannerActivityTest.dialog(main, "Create Successfully");
        assertEquals("sub", record("roles", "email", "cousin@example.com").getString("residence_type"));
        family = shown(main).getView();
        assertEquals(View.VISIBLE, row(family, R.id.lvSubTenant, "cousin@example.com").findViewById(R.id.tvPending).getVisibility());

        row(family, R.id.lvSubTenant, "sub@example.com").findViewById(R.id.ivAction).performClick();
        Intent ask = QrScannerActivityTest.dialog(main, "Are you sure to remove?");
        assertEquals(DialogActivity.BUTTON_YESNO, ask.getIntExtra(DialogActivity.INTENT_BUTTON, -1));
        shadowOf(main).receiveResult(ask, Activity.RESULT_OK, new Intent().putExtra(DialogActivity.INTENT_RESULT, true));
        QrScannerActivityTest.dialog(main, "Remove Successfully");
        assertNull(record("roles", "email", "sub@example.com"));
        backFromDialog(main);
        ListView subs = family.findViewById(R.id.lvSubTenant);
        idleUntil(() -> subs.getAdapter().getCount() == 2);
    }

    @Test
    public void removalAnsweredAfterTheUserLeftShowsNothing() throws Exception {
        MainActivity main = mainAs("master@example.com", "residence", "p1");
        View family = tile(main, "Family").getView();
        final boolean[] answered = {false};
        QrScannerActivityTest.requestQueue().addRequestFinishedListener(r -> answered[0] |= r.getUrl().contains("/api/residence/remove"));
        row(family, R.id.lvSubTenant, "sub@example.com").findViewById(R.id.ivAction).performClick();
        Intent ask = QrScannerActivityTest.dialog(main, "Are you sure to remove?");
        shadowOf(main).receiveResult(ask, Activity.RESULT_OK, new Intent().putExtra(DialogActivity.INTENT_RESULT, true));
        main.onBackPressed();
        main.getSupportFragmentManager().executePendingTransactions();
        idleUntil(() -> answered[0]); // the reply has reached the detached fragment
        assertNull(record("roles", "email", "sub@example.com"));
        assertTrue(shown(main) instanceof DashboardFragment);
        assertNull(nextStarted(main));
    }

    @Test
    public void subTenantGetsNoAddButtons() {
        MainActivity main = mainAs("sub@example.com", "residence", "p1");
        View family = tile(main, "Family").getView();
        row(family, R.id.lvMasterTenant, "master@example.com");
        assertEquals(View.GONE, family.findViewById(R.id.ivMasterTenant).getVisibility());
        assertEquals(View.GONE, family.findViewById(R.id.ivSubTenant).getVisibility());
    }

    @Test
    public void guardIntercomOnAMasterTenantCallsThatTenant() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        signIn("guard@example.com", "secret123");
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SinchService.class),
                Robolectric.buildService(SinchService.class).create().get().onBind(new Intent()));
        MainActivity main = mainAs("guard@example.com", "guard", "p1");
        ListView units = tile(main, "Units").getView().findViewById(R.id.lvListView);
        idleUntil(() -> units.getAdapter() != null);
        units.getAdapter().getView(0, null, units).performClick();
        View tenants = shown(main).getView();
        assertEquals(View.GONE, row(tenants, R.id.lvSubTenant, "sub@example.com").findViewById(R.id.ivAction).getVisibility());

        row(tenants, R.id.lvMasterTenant, "master@example.com").findViewById(R.id.ivAction).performClick();
        Intent call = nextStarted(main);
        assertEquals(CallScreenActivity.class.getName(), call.getComponent().getClassName());
        idleUntil(() -> record("calls", "email", "master@example.com") != null);
        JSONObject sent = record("calls", "email", "master@example.com");
        assertEquals("guard@example.com", sent.getString("from"));
        assertEquals("Security Guard (Sunrise Residences)", sent.getString("sinch_userdisplayname"));
        assertEquals("Alice Tan (A-3-01)", call.getStringExtra(CallScreenActivity.INTENT_CALL_USER_DISPLAY));
    }

    /** The row of the list whose tenant has that e-mail, once the list has loaded. */
    private static View row(View screen, int listId, String email) {
        ListView list = screen.findViewById(listId);
        final int[] at = {-1};
        idleUntil(() -> {
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
                if (((Residence) list.getAdapter().getItem(i)).email.equals(email))
                    at[0] = i;
            return at[0] >= 0;
        });
        return list.getAdapter().getView(at[0], null, list);
    }
}
