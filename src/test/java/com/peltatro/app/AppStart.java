package com.peltatro.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as Android's launcher would, against the portal stand-in (README):
 * mvn test -Dtest=AppStart [-Dapp.email=... -Dapp.password=...]. It launches SplashActivity,
 * lets the splash run, signs in when an e-mail is given, follows each screen the app opens,
 * prints the texts of the screen reached and saves target/app-start.png. Not part of the test run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart extends PortalTest {

    @Test
    public void start() throws Exception {
        Activity top = launch();
        final EditText email = top.findViewById(R.id.etEmail);
        idleUntil(() -> email.isEnabled());
        String user = System.getProperty("app.email", "");
        if (!user.isEmpty()) {
            email.setText(user);
            ((EditText) top.findViewById(R.id.etPassword)).setText(System.getProperty("app.password", "secret123"));
            top.findViewById(R.id.btnSignIn).performClick();
        }
        for (long end = System.currentTimeMillis() + 8000; System.currentTimeMillis() < end; ) {
            idleUntil(() -> true);
            Intent next = nextStarted(top);
            if (next != null && next.getComponent() != null) {
                top = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                end = System.currentTimeMillis() + 3000;
            }
            Thread.sleep(50);
        }
        View root = top.getWindow().getDecorView();
        System.out.println("Screen reached: " + top.getClass().getSimpleName());
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(System.getProperty("app.png", "target/app-start.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
