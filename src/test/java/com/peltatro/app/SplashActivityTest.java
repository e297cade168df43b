/*
 * Drives SplashActivity through the PortalTest helpers against the portal the base class provides.
 * Each test starts either with no account or with one stored by signIn, then inspects the intents
 * the splash started, the account user data and the portal's records. The private helpers work in
 * one sequence: started() launches the splash and drains queued intents, submit() waits for the
 * e-mail field before filling the form, and dialog() waits for a DialogActivity intent of the
 * given type and title. The settings flow builds an AccountAuthenticatorResponse from a parcel so
 * the test can see what the authenticator reports back to its caller.
 */
package com.peltatro.app;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticatorResponse;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;

import com.peltatro.app.auth.AccountAuthenticator;
import com.peltatro.app.fragment.DashboardFragment;
import com.peltatro.sdk.client.Auth;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import static org.junit.Assert.*;

/** J1-J4: start-up, sign in, register, and adding the account from the system's settings. */
public class SplashActivityTest extends PortalTest {

    @Test
    public void noAccountShowsLoginForm() {
        SplashActivity splash = started();
        View email = splash.findViewById(R.id.etEmail), signIn = splash.findViewById(R.id.btnSignIn);
        // The form counts as ready only when the e-mail field is enabled and the button is fully
        // opaque, so the visibility checks wait for both.
        idleUntil(() -> email.isEnabled() && signIn.getAlpha() == 1f);
        assertEquals(View.VISIBLE, signIn.getVisibility());
        assertEquals(View.GONE, splash.findViewById(R.id.flBlock).getVisibility());
        assertNull(nextStarted(splash));
    }

    @Test
    public void storedAccountFetchesSecureTokenThenPropertyAndProfileSetup() {
        signIn("new@example.com", "secret123");
        SplashActivity splash = started();
        // isFinishing turns true once the splash hands over, so by then every intent it started is
        // queued.
        idleUntil(splash::isFinishing);

        String token = record("users", "email", "new@example.com").optString("secure_token");
        assertFalse(token.isEmpty());
        // The token the portal recorded is also stored in the device account's user data, so both
        // sides hold the same value.
        assertEquals(token, userData("secure_token"));
        Intent profile = nextStarted(splash); // the last started, on top of PropertyActivity
        assertEquals(ProfileFormActivity.MODE_INIT, profile.getStringExtra(ProfileFormActivity.INTENT_MODE));
        assertEquals(ProfileFormActivity.class.getName(), profile.getComponent().getClassName());
        // The second call yields the earlier intent, the one that opened PropertyActivity.
        assertEquals(PropertyActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
    }

    @Test
    public void signInThroughFormReachesMainWithKeyPairStored() throws Exception {
        SplashActivity splash = submit(started(), "master@example.com", "secret123");
        idleUntil(splash::isFinishing);

        KeyFactory rsa = KeyFactory.getInstance("RSA");
        // The private key is stored as Base64 PKCS#8 and the portal receives the public key as
        // Base64 X.509. Equal moduli show that both halves come from one RSA key pair.
        RSAPrivateKey mine = (RSAPrivateKey) rsa.generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(userData("private_key"), Base64.DEFAULT)));
        String sent = record("users", "email", "master@example.com").optString("public_key");
        assertEquals(((RSAPublicKey) rsa.generatePublic(new X509EncodedKeySpec(Base64.decode(sent, Base64.DEFAULT)))).getModulus(), mine.getModulus());

        Intent next = nextStarted(splash);
        // No more intents remain, which rules out the profile form.
        assertNull(nextStarted(splash)); // name and contact are set: no profile set-up
        // The started intent is replayed into a real PropertyActivity. The test then waits for
        // that activity to start the next one before opening MainActivity from it.
        PropertyActivity properties = Robolectric.buildActivity(PropertyActivity.class, next).setup().get();
        idleUntil(() -> Shadows.shadowOf(properties).peekNextStartedActivity() != null);
        // MainActivity's first shown fragment is the dashboard.
        assertTrue(shown(open(properties, MainActivity.class)) instanceof DashboardFragment);
    }

    @Test
    public void wrongPasswordShowsAuthenticationFail() {
        SplashActivity splash = submit(started(), "master@example.com", "wrong-pass");
        Intent dialog = dialog(splash, DialogActivity.TYPE_FAIL, "Authentication Fail");
        assertEquals("Email or password is incorrect.", dialog.getStringExtra(DialogActivity.INTENT_SUBCONTENT));
        // A failed sign-in leaves no account on the device.
        assertFalse(Auth.hasAccount(splash));
    }

    @Test
    public void registerNewEmailShowsSuccess() {
        SplashActivity splash = started();
        splash.findViewById(R.id.tvRegister).performClick();
        assertEquals("REGISTER", text(splash.getWindow().getDecorView(), R.id.btnSignIn));
        // Registration shows the success dialog and stores the password at the portal, but signs
        // nobody in, so hasAccount stays false.
        dialog(submit(splash, "fresh@example.com", "fresh123"), DialogActivity.TYPE_SUCCESS, "Registration Success");
        assertEquals("fresh123", record("users", "email", "fresh@example.com").optString("password"));
        assertFalse(Auth.hasAccount(splash));
    }

    @Test
    public void registerRefusedShowsOneLinePerPortalError() {
        SplashActivity splash = started();
        splash.findViewById(R.id.tvRegister).performClick();
        String lines = dialog(submit(splash, "sub@example.com", "abc"), DialogActivity.TYPE_FAIL, "Registration Fail")
                .getStringExtra(DialogActivity.INTENT_SUBCONTENT);
        assertTrue(lines, lines.contains("- Email has already been taken.\n"));
        assertTrue(lines, lines.contains("- Password must be at least 6 characters.\n"));
        // The existing user's stored password is unchanged by the refused registration.
        assertEquals("secret123", record("users", "email", "sub@example.com").optString("password"));
    }

    @Test
    public void addAccountFromSettingsShowsFormStoresAccountAndCloses() {
        signIn("master@example.com", "secret123");
        // A one-element array lets the anonymous stub store the result that the test reads later.
        final Bundle[] answer = {null};
        // The stub binder is written to a parcel and read back through CREATOR to build a
        // response. onError stores only the error code under KEY_ERROR_CODE.
        Parcel parcel = Parcel.obtain();
        parcel.writeStrongBinder(new IAccountAuthenticatorResponse.Stub() { // the account manager's caller
            @Override
            public void onResult(Bundle result) {
                answer[0] = result;
            }

            @Override
            public void onRequestContinued() {
            }

            @Override
            public void onError(int code, String message) {
                answer[0] = new Bundle();
                answer[0].putInt(AccountManager.KEY_ERROR_CODE, code);
            }
        });
        // The parcel must be rewound to position 0 before createFromParcel can read back the
        // binder just written.
        parcel.setDataPosition(0);
        AccountAuthenticatorResponse response = AccountAuthenticatorResponse.CREATOR.createFromParcel(parcel);
        Intent intent = new AccountAuthenticator(RuntimeEnvironment.getApplication())
                .addAccount(response, "com.peltatro.app", "full_access", null, null).getParcelable(AccountManager.KEY_INTENT);
        assertEquals(SplashActivity.class.getName(), intent.getComponent().getClassName());
        // The same response object travels inside the intent, so the launched SplashActivity can
        // answer this caller.
        assertSame(response, intent.getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE));

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        String[] asked = Shadows.shadowOf(splash).getLastRequestedPermission().requestedPermissions;
        // A zero-filled int array marks every asked permission as PERMISSION_GRANTED, which is 0.
        splash.onRequestPermissionsResult(39322, asked, new int[asked.length]);
        while (nextStarted(splash) != null) ;
        submit(splash, "guard@example.com", "secret123"); // the form shows although an account is stored
        idleUntil(splash::isFinishing);
        assertEquals("guard@example.com", Auth.getAccount(splash).name);
        assertFalse(userData("private_key").isEmpty());
        assertNull(nextStarted(splash));
        // The caller's onResult received the new account's name.
        assertEquals("guard@example.com", answer[0].getString(AccountManager.KEY_ACCOUNT_NAME));

        // Opened again, and left with back: the caller learns it was cancelled.
        ActivityController<SplashActivity> left = Robolectric.buildActivity(SplashActivity.class, intent).setup();
        left.get().onBackPressed();
        left.pause().stop().destroy();
        // onError overwrote the earlier answer with a new Bundle, so only the cancel code is
        // checked here.
        assertEquals(AccountManager.ERROR_CODE_CANCELED, answer[0].getInt(AccountManager.KEY_ERROR_CODE));
    }

    /** Launches the app and drops the permission request from the started intents. */
    private static SplashActivity started() {
        SplashActivity splash = launch();
        while (nextStarted(splash) != null) ;
        // The empty loop drains every queued started intent, so later nextStarted calls see only
        // what the test triggers.
        return splash;
    }

    /** Waits for the login form, fills it and presses the form's button. */
    private static SplashActivity submit(SplashActivity splash, String email, String password) {
        final EditText etEmail = splash.findViewById(R.id.etEmail);
        // This waits on the same readiness signal as the login-form test before typing and
        // pressing the button.
        idleUntil(etEmail::isEnabled);
        etEmail.setText(email);
        ((EditText) splash.findViewById(R.id.etPassword)).setText(password);
        splash.findViewById(R.id.btnSignIn).performClick();
        return splash;
    }

    /**
     * Returns the intent so callers can check further extras such as the subcontent. A missing
     * type extra reads as -1 and fails the type check.
     */
    private static Intent dialog(SplashActivity splash, int type, String title) {
        idleUntil(() -> Shadows.shadowOf(splash).peekNextStartedActivity() != null);
        Intent dialog = nextStarted(splash);
        assertEquals(type, dialog.getIntExtra(DialogActivity.INTENT_TYPE, -1));
        assertEquals(title, dialog.getStringExtra(DialogActivity.INTENT_CONTENT));
        return dialog;
    }
}
