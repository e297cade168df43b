/*
 * Drives PasswordFormActivity after signIn and checks the result in three places: the
 * DialogActivity it starts, the user record at the portal and the password stored in the Android
 * account. save fills in the old password, puts the same new one in both new fields and clicks
 * save. Success is awaited by waiting for the form to finish. One test restarts the portal with
 * one-second tokens, so the save meets an expired token.
 */
package com.peltatro.app;

import android.accounts.AccountManager;
import android.content.Intent;
import android.widget.EditText;

import com.peltatro.sdk.client.Auth;
import com.peltatro.sdk.client.RestClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import portal.PortalServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

/** J9: change password from the account screen's form, and the expired-token rule on its save. */
public class PasswordFormActivityTest extends PortalTest {

    @Test
    public void retypeMismatchShowsFailDialogAndCallsNothing() {
        signIn("master@example.com", "secret123");
        PasswordFormActivity form = Robolectric.buildActivity(PasswordFormActivity.class).setup().get();
        ((EditText) form.findViewById(R.id.etOldPassword)).setText("secret123");
        ((EditText) form.findViewById(R.id.etNewPassword)).setText("newsecret1");
        ((EditText) form.findViewById(R.id.etRetypePassword)).setText("newsecret2");
        // The mismatch is caught on the device: the fail dialog is already started before any
        // idling.
        form.findViewById(R.id.btnSave).performClick();

        Intent dialog = nextStarted(form);
        assertEquals(DialogActivity.TYPE_FAIL, dialog.getIntExtra(DialogActivity.INTENT_TYPE, -1));
        assertEquals("- retype_password do not match", dialog.getStringExtra(DialogActivity.INTENT_SUBCONTENT));
        // Draining the looper lets any request that had been sent complete, so the checks below
        // would see its effect.
        idleUntil(() -> true);
        assertEquals("secret123", record("users", "email", "master@example.com").optString("password"));
        // No second activity was started, for example no success dialog from a late reply.
        assertNull(nextStarted(form));
    }

    private static PasswordFormActivity save(String old, String neu) {
        PasswordFormActivity form = Robolectric.buildActivity(PasswordFormActivity.class).setup().get();
        ((EditText) form.findViewById(R.id.etOldPassword)).setText(old);
        ((EditText) form.findViewById(R.id.etNewPassword)).setText(neu);
        ((EditText) form.findViewById(R.id.etRetypePassword)).setText(neu);
        form.findViewById(R.id.btnSave).performClick();
        return form;
    }

    private static String storedPassword() {
        // Reads the password AccountManager keeps for the signed-in account, which must follow a
        // successful change.
        return AccountManager.get(RuntimeEnvironment.getApplication()).getPassword(Auth.getAccount(RuntimeEnvironment.getApplication()));
    }

    private static String storedToken() {
        // peekAuthToken reads the cached full_access token without asking an authenticator for a
        // new one.
        return AccountManager.get(RuntimeEnvironment.getApplication()).peekAuthToken(Auth.getAccount(RuntimeEnvironment.getApplication()), "full_access");
    }

    @Test
    public void saveChangesPasswordAtPortalAndInAccount() throws Exception {
        signIn("master@example.com", "secret123");
        PasswordFormActivity form = save("secret123", "newsecret1");
        // The form finishes only on success; a failure keeps it open, as the wrong-password test
        // checks.
        idleUntil(form::isFinishing);

        assertEquals(DialogActivity.TYPE_SUCCESS, nextStarted(form).getIntExtra(DialogActivity.INTENT_TYPE, -1));
        assertEquals("newsecret1", record("users", "email", "master@example.com").getString("password"));
        assertEquals("newsecret1", storedPassword());
    }

    @Test
    public void wrongOldPasswordShowsPortalLines() throws Exception {
        signIn("master@example.com", "secret123");
        PasswordFormActivity form = save("wrong123", "newsecret1");
        // A failure does not finish the form, so the wait is for the dialog it starts.
        idleUntil(() -> Shadows.shadowOf(form).peekNextStartedActivity() != null);

        Intent dialog = nextStarted(form);
        assertEquals(DialogActivity.TYPE_FAIL, dialog.getIntExtra(DialogActivity.INTENT_TYPE, -1));
        assertEquals("Save Failed", dialog.getStringExtra(DialogActivity.INTENT_CONTENT));
        // Portal error lines arrive as '- message' followed by a newline.
        assertEquals("- Old_password is incorrect.\n", dialog.getStringExtra(DialogActivity.INTENT_SUBCONTENT));
        assertFalse(form.isFinishing());
        assertEquals("secret123", record("users", "email", "master@example.com").getString("password"));
        assertEquals("secret123", storedPassword());
    }

    /** Token rule: an expired token is refreshed, the screen repeats its save and it succeeds. */
    @Test
    public void expiredTokenIsRefreshedAndSaveRepeated() throws Exception {
        // The portal is restarted with a token lifetime of 1, in seconds given the 1100 ms sleep
        // below, and RestClient is pointed at its new port.
        portal.stop();
        portal = PortalServer.start(0, 1);
        RestClient.host = "http://127.0.0.1:" + portal.getPort();
        signIn("master@example.com", "secret123");
        // Both tokens are kept, so the checks after the save can prove that each one was replaced.
        String token = storedToken(), refresh = userData("refresh_token");
        // Sleeping just past the one-second lifetime makes the access token expire before the
        // save.
        Thread.sleep(1100);

        PasswordFormActivity form = save("secret123", "newsecret1");
        idleUntil(form::isFinishing);

        assertEquals("newsecret1", record("users", "email", "master@example.com").getString("password"));
        // A new access token and a new refresh token show that the refresh ran before the repeated
        // save.
        assertNotEquals(token, storedToken());
        assertNotEquals(refresh, userData("refresh_token"));
    }
}
