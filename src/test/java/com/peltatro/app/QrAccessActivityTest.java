/*
 * Runs QrAccessActivity under Robolectric with an account stored through Auth, and reads the QR
 * image it shows by decoding it with ZXing. The first test stores an RSA private key and a secure
 * token as account user data. It polls the main looper for up to ten seconds, collecting distinct
 * decoded texts until two are seen, then decrypts the non-email one with the matching public key
 * and splits it on "||". The second test stores bytes that are not a key and checks that the
 * e-mail code is still shown.
 */
package com.peltatro.app;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.util.Base64;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.library.crypto.RsaUtils;
import com.peltatro.sdk.client.Auth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.security.KeyPair;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.crypto.Cipher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J11: the QR access pass alternates the e-mail and the encrypted Bluetooth name, address and secure token. */
@RunWith(RobolectricTestRunner.class)
public class QrAccessActivityTest {

    @Test
    public void passAlternatesEmailAndEncryptedSecureMessage() throws Exception {
        KeyPair keys = RsaUtils.keyPair();
        Auth.createAccount(RuntimeEnvironment.getApplication(), "master@example.com", "secret123", "tok", "ref");
        AccountManager am = AccountManager.get(RuntimeEnvironment.getApplication());
        Account account = Auth.getAccount(RuntimeEnvironment.getApplication());
        am.setUserData(account, "secure_token", "secure-abc");
        am.setUserData(account, "private_key", Base64.encodeToString(keys.getPrivate().getEncoded(), Base64.DEFAULT));

        QrAccessActivity activity = Robolectric.buildActivity(QrAccessActivity.class).setup().get();
        ImageView qr = activity.findViewById(R.id.ivQrcode);

        Set<String> decoded = new LinkedHashSet<>();
        long end = System.currentTimeMillis() + 10000;
        // The loop stops at two distinct texts or after 10000 ms, and the LinkedHashSet drops
        // repeats, so the same code read twice counts once. The 100 ms sleep lets real time pass
        // between idles, which the activity's changing image needs.
        while (decoded.size() < 2 && System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (qr.getDrawable() != null)
                decoded.add(decode(((BitmapDrawable) qr.getDrawable()).getBitmap()));
            Thread.sleep(100);
        }

        assertEquals(2, decoded.size());
        assertTrue(decoded.remove("master@example.com"));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        // The text was encrypted with the private key stored above, so it is decrypted with the
        // public half. The padding named here has to agree with the encryption, or doFinal throws.
        cipher.init(Cipher.DECRYPT_MODE, keys.getPublic());
        // The -1 limit keeps trailing empty fields, so an empty last field still counts toward the
        // three parts asserted next.
        String[] parts = new String(cipher.doFinal(Base64.decode(decoded.iterator().next(), Base64.DEFAULT)), "UTF-8").split("\\|\\|", -1);
        assertEquals(3, parts.length);
        // Only the length of the first field and the value of the third are fixed; the middle
        // field is left unchecked.
        assertEquals(10, parts[0].length());
        assertEquals("secure-abc", parts[2]);
    }

    @Test
    public void unreadableStoredKeyStillShowsTheEmailCode() throws Exception {
        Auth.createAccount(RuntimeEnvironment.getApplication(), "master@example.com", "secret123", "tok", "ref");
        AccountManager am = AccountManager.get(RuntimeEnvironment.getApplication());
        Account account = Auth.getAccount(RuntimeEnvironment.getApplication());
        am.setUserData(account, "secure_token", "secure-abc");
        am.setUserData(account, "private_key", Base64.encodeToString("not a key".getBytes("UTF-8"), Base64.DEFAULT));

        ActivityController<QrAccessActivity> activity = Robolectric.buildActivity(QrAccessActivity.class).setup();
        ImageView qr = activity.get().findViewById(R.id.ivQrcode);
        // Twelve rounds of idling and a 100 ms sleep give about 1.2 seconds for the activity to
        // meet the bad key and still set a drawable.
        for (int i = 0; i < 12; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertEquals("master@example.com", decode(((BitmapDrawable) qr.getDrawable()).getBitmap()));
        // Pausing the controller runs the activity's onPause before the test ends.
        activity.pause();
    }

    /**
     * Copies the bitmap's pixels into a w*h array with row stride w and passes them through
     * RGBLuminanceSource and HybridBinarizer to QRCodeReader. decode throws if no code is found,
     * which fails the calling test.
     */
    private static String decode(Bitmap bitmap) throws Exception {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)))).getText();
    }
}
