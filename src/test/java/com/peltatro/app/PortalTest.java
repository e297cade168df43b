package com.peltatro.app;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.peltatro.app.model.Property;
import com.peltatro.app.model.Session;
import com.peltatro.sdk.client.Auth;
import com.peltatro.sdk.client.ConnectionSingleton;
import com.peltatro.sdk.client.RestClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import portal.PortalServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * Starts the portal stand-in on a free loopback port before each test and points RestClient at
 * it, or at the portal that the portal.host setting names. The app's singletons are reset so
 * each test begins signed out, with a fresh request queue.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PortalTest {
    protected PortalServer portal;

    @Before
    public void startPortal() throws Exception {
        portal = PortalServer.start(0, Long.getLong("portal.tokenLifetime", 3600));
        RestClient.host = System.getProperty("portal.host", "http://127.0.0.1:" + portal.getPort());
        reset(RestClient.class, "restClient");
        reset(ConnectionSingleton.class, "instance");
    }

    @After
    public void stopPortal() {
        portal.stop();
    }

    private static void reset(Class<?> type, String field) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Runs the main looper until the condition holds, as Volley answers on it. */
    public static void idleUntil(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end)
                    fail("timed out waiting for the app");
                Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs in through RestClient.Login, as SplashActivity does, and returns the stored e-mail. */
    protected String signIn(final String email, String password) {
        final boolean[] done = {false};
        RestClient.getInstance(RuntimeEnvironment.getApplication()).Login(email, password, "key", new com.peltatro.sdk.client.RestClientListener() {
            @Override
            public void OnResponse(JSONObject res) {
                done[0] = true;
            }
        });
        idleUntil(() -> done[0]);
        return Auth.getAccount(RuntimeEnvironment.getApplication()).name;
    }

    /**
     * Signs in and chooses the property under the role as PropertyActivity does (a tap on its row,
     * or straight on when the user has one property), and returns the MainActivity it opens.
     */
    protected MainActivity mainAs(String email, String role, String propertyId) {
        signIn(email, "secret123");
        // Started intents are kept app-wide; leave none of the earlier screens' for open() below.
        while (Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null)
            ;
        PropertyActivity properties = Robolectric.buildActivity(PropertyActivity.class).setup().get();
        final ListView list = properties.findViewById(role.equals("residence") ? R.id.lvResidenceMenu
                : role.equals("management") ? R.id.lvManagementMenu : R.id.lvGuardMenu);
        idleUntil(() -> list.getAdapter() != null || Shadows.shadowOf(properties).peekNextStartedActivity() != null);
        if (Shadows.shadowOf(properties).peekNextStartedActivity() == null) {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (((Property) list.getAdapter().getItem(i)).id.equals(propertyId)) {
                    View row = list.getAdapter().getView(i, null, list);
                    row.performClick();
                }
            }
        }
        MainActivity main = open(properties, MainActivity.class);
        assertEquals(role, Session.IDENTITY_TYPE);
        assertEquals(propertyId, Session.property.id);
        idleUntil(() -> true);
        return main;
    }

    /** The fragment shown in MainActivity's content area. */
    protected static Fragment shown(MainActivity main) {
        idleUntil(() -> true);
        return main.getSupportFragmentManager().findFragmentById(R.id.fContent);
    }

    /** Taps the dashboard tile with that label and returns the fragment it shows. */
    protected static Fragment tile(MainActivity main, String label) {
        GridView grid = shown(main).getView().findViewById(R.id.gvMenu);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View tile = grid.getAdapter().getView(i, null, grid);
            if (text(tile, R.id.tvLabel).equals(label))
                tile.performClick();
        }
        return shown(main);
    }

    /** The intent the activity started next, once it has started one; it must be a DialogActivity of that type. */
    protected static Intent dialog(Activity activity, int type) {
        idleUntil(() -> Shadows.shadowOf(activity).peekNextStartedActivity() != null);
        Intent i = nextStarted(activity);
        assertEquals(DialogActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(type, i.getIntExtra(DialogActivity.INTENT_TYPE, -1));
        return i;
    }

    protected static String userData(String key) {
        return AccountManager.get(RuntimeEnvironment.getApplication()).getUserData(Auth.getAccount(RuntimeEnvironment.getApplication()), key);
    }

    /** Starts the activity that `from` started last, as Android would, and checks its class. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T open(Activity from, Class<T> type) {
        Intent intent = nextStarted(from);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Launches SplashActivity as the launcher does; the user grants the permissions it asks. */
    protected static SplashActivity launch() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        String[] asked = Shadows.shadowOf(splash).getLastRequestedPermission().requestedPermissions;
        int[] granted = new int[asked.length];
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        splash.onRequestPermissionsResult(39322, asked, granted);
        return splash;
    }

    /** The started activity's intent, or null. */
    protected static Intent nextStarted(Activity activity) {
        return Shadows.shadowOf(activity).getNextStartedActivity();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The portal's record of the given list whose field equals the value, or null. */
    protected JSONObject record(String list, String field, String value) {
        JSONObject state = portal.state();
        synchronized (state) {
            JSONArray items = state.optJSONArray(list);
            for (int i = 0; items != null && i < items.length(); i++) {
                if (value.equals(items.optJSONObject(i).optString(field)))
                    return items.optJSONObject(i);
            }
        }
        return null;
    }
}
