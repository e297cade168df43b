package com.peltatro.app;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** J9: change password from the account screen's form. */
public class PasswordFormActivityTest extends PortalTest {

    @Test
    public void retypeMismatchShowsFailDialogAndCallsNothing() {
        signIn("master@example.com", "secret123");
        PasswordFormActivity form = Robolectric.buildActivity(PasswordFormActivity.class).setup().get();
        ((EditText) form.findViewById(R.id.etOldPassword)).setText("secret123");
        ((EditText) form.findViewById(R.id.etNewPassword)).setText("newsecret1");
        ((EditText) form.findViewById(R.id.etRetypePassword)).setText("newsecret2");
        form.findViewById(R.id.btnSave).performClick();

        Intent dialog = nextStarted(form);
        assertEquals(DialogActivity.TYPE_FAIL, dialog.getIntExtra(DialogActivity.INTENT_TYPE, -1));
        assertEquals("- retype_password do not match", dialog.getStringExtra(DialogActivity.INTENT_SUBCONTENT));
        idleUntil(() -> true);
        assertEquals("secret123", record("users", "email", "master@example.com").optString("password"));
        assertNull(nextStarted(form));
    }
}
