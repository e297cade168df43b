/*
 * Drives MainActivity's Account tab against the test portal: the profile fields and picture, the
 * edit and password forms it opens, and signing out when the portal accepts, has already ended the
 * session, or cannot be reached. signOut presses the button and returns the next started screen,
 * and assertSplash checks the signed-out outcome: the splash screen on a cleared task and no local
 * account.
 */
package com.peltatro.app.fragment;

import android.accounts.AccountManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.peltatro.app.DialogActivity;
import com.peltatro.app.MainActivity;
import com.peltatro.app.PasswordFormActivity;
import com.peltatro.app.PortalTest;
import com.peltatro.app.ProfileFormActivity;
import com.peltatro.app.R;
import com.peltatro.app.SplashActivity;
import com.peltatro.sdk.client.Auth;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import static org.junit.Assert.*;

/** J10: the Account tab shows the profile, opens the forms and signs out. */
public class AccountFragmentTest extends PortalTest {

    @Test
    public void showsProfileAndOpensEditAndPasswordForms() {
        MainActivity main = mainAs("master@example.com", "residence", "p1");
        View view = accountTab(main).getView();
        assertEquals("Alice Tan", text(view, R.id.tvName));
        assertEquals("0123456701", text(view, R.id.tvContact));
        assertEquals("master@example.com", text(view, R.id.tvEmail));
        ImageView picture = view.findViewById(R.id.civProfile); // the portal's sample.png is 2x2
        // The wait ends only on a BitmapDrawable exactly 2 pixels wide, so the picture decoded
        // from the portal, not any other drawable, must be showing.
        idleUntil(() -> picture.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() == 2);

        view.findViewById(R.id.btnEditProfile).performClick();
        Intent edit = nextStarted(main);
        assertEquals(ProfileFormActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(ProfileFormActivity.MODE_EDIT, edit.getStringExtra(ProfileFormActivity.INTENT_MODE));
        view.findViewById(R.id.btnChangePassword).performClick();
        assertEquals(PasswordFormActivity.class.getName(), nextStarted(main).getComponent().getClassName());
    }

    @Test
    public void signOutEndsThePortalSessionAndOpensLoginForm() {
        MainActivity main = mainAs("manager@example.com", "management", "p1");
        // The token is read before signing out, because the account is gone afterwards and the
        // portal's tokens record is looked up by this value.
        String token = AccountManager.get(main).peekAuthToken(Auth.getAccount(main), "full_access");
        assertSplash(signOut(main, accountTab(main).getView().findViewById(R.id.btnSignOut)));
        assertFalse(record("tokens", "token", token).optBoolean("active"));
    }

    @Test
    public void signOutRefusedByPortalStillSignsOutHere() throws Exception {
        MainActivity main = mainAs("manager@example.com", "management", "p1");
        synchronized (portal.state()) { // the session has already ended on the portal
            record("tokens", "token", AccountManager.get(main).peekAuthToken(Auth.getAccount(main), "full_access")).put("active", false);
        }
        // Even though the portal no longer accepts the session, the app still lands on the splash
        // screen with the account removed.
        assertSplash(signOut(main, accountTab(main).getView().findViewById(R.id.btnSignOut)));
    }

    @Test
    public void signOutWithoutConnectionKeepsAccountAndSaysSo() {
        MainActivity main = mainAs("manager@example.com", "management", "p1");
        View button = accountTab(main).getView().findViewById(R.id.btnSignOut);
        // The portal is stopped only after the tab's view is built, so it is the sign-out call
        // that fails.
        portal.stop();
        Intent dialog = signOut(main, button);
        assertEquals(DialogActivity.class.getName(), dialog.getComponent().getClassName());
        assertEquals("Sign Out Failed", dialog.getStringExtra(DialogActivity.INTENT_CONTENT));
        // The button is enabled again and the local account kept, so the user can try again.
        assertTrue(button.isEnabled());
        assertTrue(Auth.hasAccount(main));
    }

    /** Presses sign out (disabled while it runs) and returns the screen it starts. */
    private static Intent signOut(MainActivity main, View button) {
        button.performClick();
        // This is checked right after the click, before any idling, so the button has to be
        // disabled at once.
        assertFalse(button.isEnabled());
        idleUntil(() -> Shadows.shadowOf(main).peekNextStartedActivity() != null);
        return nextStarted(main);
    }

    private static AccountFragment accountTab(MainActivity main) {
        main.findViewById(R.id.navAccount).performClick();
        return (AccountFragment) shown(main);
    }

    private static void assertSplash(Intent intent) {
        assertEquals(SplashActivity.class.getName(), intent.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK must be set, so the signed-in screens leave the back stack.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertFalse(Auth.hasAccount(RuntimeEnvironment.getApplication()));
    }
}
