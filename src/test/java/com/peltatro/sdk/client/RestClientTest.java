/*
 * Calls RestClient directly against the test portal and checks both the replies and what ends up
 * in AccountManager and the portal data. `Reply` records whichever of its four callbacks fires,
 * and `call` starts a request and idles until one of them has. The tests cover login and register,
 * the reader calls, an unknown token ending in ERROR_UNAUTHORIZE with the stored account cleared,
 * a refused refresh, and a call for an address containing '+'. The refresh test restarts the
 * portal on a new port and repoints the static host, so later clients in that test reach the new
 * server.
 */
package com.peltatro.sdk.client;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Base64;

import com.library.crypto.RsaUtils;
import com.peltatro.app.PortalTest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.function.Consumer;

import portal.PortalServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** J2, J3, J30, the 401 and refresh rules and J19's call, through the SDK calls the screens (and a gate reader) make. */
public class RestClientTest extends PortalTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /** Collects the outcome of one call. */
    static class Reply extends RestClientAuthListener {
        JSONObject success, fail;
        /**
         * -1 stands for "no error yet", so `call` can tell an error reply from no reply.
         */
        int error = -1;
        boolean refreshFailed;

        @Override
        public void OnSuccess(JSONObject data) {
            success = data;
        }

        @Override
        public void OnFail(JSONObject data) {
            fail = data;
        }

        @Override
        public void OnError(int state) {
            error = state;
        }

        @Override
        public void OnRefreshTokenFail() {
            refreshFailed = true;
        }
    }

    private Reply call(Consumer<Reply> request) {
        final Reply r = new Reply();
        request.accept(r);
        // The loop stops as soon as any one of the four outcomes has been recorded.
        idleUntil(() -> r.success != null || r.fail != null || r.error != -1 || r.refreshFailed);
        return r;
    }

    @Test
    public void loginStoresAccountTokensAndProfileAndWrongPasswordStoresNothing() throws Exception {
        // A freshly generated RSA public key, Base64-encoded, is sent with the login and must be
        // stored as the user's public_key.
        final String key = Base64.encodeToString(RsaUtils.keyPair().getPublic().getEncoded(), Base64.DEFAULT);
        final RestClient client = RestClient.getInstance(app);

        Reply wrong = call(r -> client.Login("master@example.com", "wrong123", key, r));
        assertNotNull(wrong.fail);
        // A wrong password gives OnFail and leaves no account stored.
        assertFalse(Auth.hasAccount(app));

        Reply ok = call(r -> client.Login("master@example.com", "secret123", key, r));
        assertNotNull(ok.success);
        Account account = Auth.getAccount(app);
        AccountManager am = AccountManager.get(app);
        JSONObject token = record("tokens", "email", "master@example.com");
        assertEquals("master@example.com", account.name);
        assertEquals("secret123", am.getPassword(account));
        // The access token is kept as the auth token of type "full_access"; the refresh token,
        // name, contact and profile go into the account's user data.
        assertEquals(token.getString("token"), am.peekAuthToken(account, "full_access"));
        assertEquals(token.getString("refresh_token"), userData("refresh_token"));
        assertEquals("Alice Tan", userData("name"));
        assertEquals("0123456701", userData("contact"));
        assertEquals("sample.png", userData("profile"));
        assertEquals(key, record("users", "email", "master@example.com").getString("public_key"));
    }

    @Test
    public void registeredEmailSignsInAndTakenEmailGivesErrorMap() throws Exception {
        final RestClient client = RestClient.getInstance(app);

        assertNotNull(call(r -> client.Register("fresh@example.com", "fresh123", r)).success);
        // The plain string "key" is accepted as the public key here.
        assertNotNull(call(r -> client.Login("fresh@example.com", "fresh123", "key", r)).success);
        assertEquals("fresh@example.com", Auth.getAccount(app).name);

        Reply taken = call(r -> client.Register("master@example.com", "secret123", r));
        JSONObject errors = taken.fail.getJSONObject("error");
        assertEquals(1, errors.length());
        // The error map holds only an "email" entry, whose first message starts with a space.
        assertEquals(" has already been taken.", errors.getJSONArray("email").getString(0));
    }

    @Test
    public void readerListsPropertyAndItsUsers() throws Exception {
        signIn("master@example.com", "secret123");
        final RestClient client = RestClient.getInstance(app);

        assertNotNull(call(r -> client.ReaderLogin("reader@example.com", "reader123", r)).success);
        // Logging in as the reader replaces the stored account, which was the master's after
        // `signIn`.
        assertEquals("reader@example.com", Auth.getAccount(app).name);

        JSONArray properties = call(client::ReaderGetProperties).success.getJSONArray("properties");
        assertEquals(1, properties.length());
        assertEquals("p1", properties.getJSONObject(0).getString("id"));
        assertEquals("Sunrise Residences", properties.getJSONObject(0).getString("name"));

        JSONArray users = call(r -> client.ReaderGetAccessUser("p1", r)).success.getJSONArray("users");
        JSONObject master = null, guard = null, guard2 = null;
        for (int i = 0; i < users.length(); i++) {
            JSONObject u = users.getJSONObject(i);
            if (u.getString("email").equals("master@example.com")) master = u;
            if (u.getString("email").equals("guard@example.com")) guard = u;
            if (u.getString("email").equals("guard2@example.com")) guard2 = u;
        }
        // JSONArray.toString gives compact JSON, so these strings compare the whole role and unit
        // lists exactly.
        assertEquals("[\"residence\"]", master.getJSONArray("roles").toString());
        assertEquals("[\"u1\"]", master.getJSONArray("unit_ids").toString());
        assertEquals("key", master.getString("public_key"));
        assertEquals("[\"guard\"]", guard.getJSONArray("roles").toString());
        // guard2 does not appear in the property's users.
        assertNull(guard2);
    }

    @Test
    public void unknownTokenIsUnauthorizedAndClearsStoredAccount() {
        signIn("master@example.com", "secret123");
        // The stored token is replaced with one the portal does not know.
        AccountManager.get(app).setAuthToken(Auth.getAccount(app), "full_access", "forgotten");

        Reply r = call(RestClientFactory.createInstance(app)::GetProperties);
        // The unknown token comes back as ERROR_UNAUTHORIZE through OnError, and the stored
        // account is removed.
        assertEquals(RestClient.ERROR_UNAUTHORIZE, r.error);
        assertFalse(Auth.hasAccount(app));
    }

    @Test
    public void expiredTokenWhoseRefreshIsRefusedTellsTheCaller() throws Exception {
        portal.stop();
        portal = PortalServer.start(0, 1);
        // `host` is static, so setting it points every client at the restarted portal's port.
        RestClient.host = "http://127.0.0.1:" + portal.getPort();
        signIn("master@example.com", "secret123");
        RestClient client = RestClient.getInstance(app);
        // The client keeps the stored access token but is given a refresh token the portal does
        // not know.
        client.SetAuth(AccountManager.get(app).peekAuthToken(Auth.getAccount(app), "full_access"), "forgotten");
        // The call is made 1100 ms later, and the test expects it to end in OnRefreshTokenFail
        // instead of a reply.
        Thread.sleep(1100);

        assertTrue(call(client::GetProperties).refreshFailed);
    }

    @Test
    public void callReachesAnEmailWithAPlusSign() throws Exception {
        final RestClient client = RestClient.getInstance(app);
        assertNotNull(call(r -> client.Register("pat+guard@example.com", "fresh123", r)).success);
        signIn("master@example.com", "secret123");

        // A '+' sent unencoded in a form or query string reads as a space, so a stored call under
        // the exact address shows that it arrived intact.
        assertNotNull(call(r -> client.Call("p1", "pat+guard@example.com", "residence", "{}", "Alice Tan", r)).success);
        assertNotNull(record("calls", "email", "pat+guard@example.com"));
    }
}
