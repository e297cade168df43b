/*
 * Sends the client's calls to a set of "/api" endpoints on one configurable host and reports each
 * outcome through listener callbacks. Most public methods build a URL with GetLink and an optional
 * JSON body, then pass it to SendRequest, SendAuthRequest or ReaderSendAuthRequest, which queue a
 * Volley JsonObjectRequest on the ConnectionSingleton queue. Every sender adds a bearer header
 * taken from the shared auth field. It fires OnInit, then OnResponse, then OnSuccess or OnFail
 * according to the reply's "success" flag. The two auth senders also answer an "is_expired"
 * failure with a token refresh that replaces auth. GetImage and AuthUploadFile do the same work
 * synchronously over HttpURLConnection. Login, ReaderLogin and the refresh paths write auth, and
 * every later request reads it, so a login must complete before authenticated calls can carry a
 * token.
 */
package com.peltatro.sdk.client;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestClient {
    /**
     * Error codes handed to OnError: 0 means the request could not be built, 1 means the reply
     * could not be parsed (GetImage also uses it for I/O failures), 2 means a transport or
     * non-success HTTP failure, and 3 means an HTTP 401. They are public static fields, not
     * constants, so callers compare against the current values.
     */
    public static int ERROR_REQUEST_FORMAT = 0;
    public static int ERROR_RESPONSE_FORMAT = 1;
    public static int ERROR_CONNECTION = 2;
    public static int ERROR_UNAUTHORIZE = 3;

    /**
     * Base prefix for every URL. GetLink appends the path with no separator, so every path passed
     * in starts with "/". Reassigning it affects only URLs built afterwards; requests already
     * queued keep their old URL.
     */
    public static String host = "https://www.portal.example";

    /**
     * The single shared instance, created lazily by getInstance and then reused for the life of
     * the process.
     */
    private static RestClient restClient;
    /**
     * Holds the Volley request queue. Every SendRequest, SendAuthRequest and ReaderSendAuthRequest
     * call adds its request here.
     */
    private ConnectionSingleton singleton;
    /**
     * Current tokens, or null before SetAuth and after RemoveAuth. The getHeaders overrides read
     * it when Volley builds the request headers, not when the request is queued. A refresh that
     * lands between those two moments is therefore picked up by requests still waiting in the
     * queue.
     */
    private Auth auth;
    /**
     * Passed to the Auth helper calls that run after login, logout, refresh and a 401.
     */
    private Context context;

    /**
     * Only the first call creates the instance. The Context given then is kept, and contexts
     * passed on later calls are ignored.
     */
    public static RestClient getInstance(Context context) {
        if (restClient == null) {
            restClient = new RestClient(context);
        }

        return restClient;
    }

    /**
     * Replaces the tokens on the shared instance, so every holder of the client sees the new
     * tokens, not just this caller.
     */
    public static RestClient getInstance(Context context, String token, String refresh_token) {
        restClient = getInstance(context);
        restClient.SetAuth(token, refresh_token);

        return restClient;
    }

    /**
     * Plain concatenation. For example, GetLink("/api/properties") returns host followed by
     * "/api/properties". Query values are not encoded here; each caller encodes them where it
     * needs to.
     */
    public static String GetLink(String path) {
        return RestClient.host + path;
    }

    /**
     * Protected so that instances come from getInstance. The queue holder is fetched once and
     * reused for every request this client sends.
     */
    protected RestClient(Context context) {
        this.context = context;
        singleton = ConnectionSingleton.getInstance(context);
    }

    /**
     * Creates a new Auth each time instead of mutating the old one. Requests that build their
     * headers afterwards use both new values together.
     */
    public void SetAuth(String token, String refresh_token) {
        auth = new Auth(token, refresh_token);
    }

    /**
     * After this, every getHeaders override and both HttpURLConnection paths leave out the
     * X-Authorization header, because they check auth for null first.
     */
    public void RemoveAuth() {
        auth = null;
    }

    /**
     * Wraps the caller's listener so the login reply can be captured before the caller sees it.
     * putOpt skips a null value, so a null publicKey sends a body with only email and password.
     * The call goes through SendRequest, so an "is_expired" reply here reaches OnFail and no
     * refresh is tried.
     */
    public void Login(final String loginEmail, final String loginPassword, String publicKey, final RestClientListener requestListener) {
        try {
            JSONObject jsonBody = new JSONObject();
            jsonBody.putOpt("email", loginEmail);
            jsonBody.putOpt("password", loginPassword);
            jsonBody.putOpt("public_key", publicKey);

            String url = RestClient.GetLink("/api/user/login");

            this.SendRequest(Request.Method.POST, url, jsonBody, new RestClientListener() {
                @Override
                public void OnInit() {
                    super.OnInit();
                    requestListener.OnInit();
                }

                @Override
                public void OnSuccess(JSONObject response) {
                    // Each override first calls super so the base listener behaviour still runs,
                    // then forwards to the caller's listener.
                    super.OnSuccess(response);
                    try {
                        // getString throws if any of the five keys is missing. In that case
                        // SetAuth and Auth.createAccount are both skipped, and the caller gets
                        // OnError(ERROR_RESPONSE_FORMAT) instead of OnSuccess, after OnResponse
                        // has already fired.
                        String name = response.getString("name");
                        String contact = response.getString("contact");
                        String profile = response.getString("profile");
                        String token = response.getString("token");
                        String refresh_token = response.getString("refresh_token");

                        // Tokens are installed before the caller's OnSuccess runs, so a request
                        // issued from inside that callback already carries the new token.
                        RestClient.this.SetAuth(token, refresh_token);
                        Auth.createAccount(RestClient.this.context, loginEmail, loginPassword, name, contact, profile, token, refresh_token);
                        requestListener.OnSuccess(response);
                    } catch (JSONException e1) {
                        requestListener.OnError(ERROR_RESPONSE_FORMAT);
                    }
                }

                @Override
                public void OnFail(JSONObject response) {
                    super.OnFail(response);
                    requestListener.OnFail(response);
                }

                @Override
                public void OnError(int errorCode) {
                    super.OnError(errorCode);
                    requestListener.OnError(errorCode);
                }

                @Override
                public void OnResponse(JSONObject response) {
                    super.OnResponse(response);
                    requestListener.OnResponse(response);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            requestListener.OnError(ERROR_REQUEST_FORMAT);
        }
    }

    /**
     * The caller's listener goes straight to SendRequest. No tokens are read from the reply and
     * none are stored.
     */
    public void Register(String email, String password, RestClientListener requestListener) {
        try {
            JSONObject jsonBody = new JSONObject();
            jsonBody.putOpt("email", email);
            jsonBody.putOpt("password", password);

            String url = RestClient.GetLink("/api/user/register");

            SendRequest(Request.Method.POST, url, jsonBody, requestListener);
        } catch (JSONException e) {
            e.printStackTrace();
            requestListener.OnError(ERROR_REQUEST_FORMAT);
        }
    }

    /**
     * Used by the three authenticated senders when a reply says the token expired. It goes through
     * SendRequest, so an expired refresh token only produces OnFail and cannot start another
     * refresh.
     */
    public void RefreshToken(String refresh_token, RestClientListener requestListener) {
        try {
            JSONObject jsonBody = new JSONObject();
            jsonBody.putOpt("refresh_token", refresh_token);

            String url = RestClient.GetLink("/api/user/refresh_token");

            SendRequest(Request.Method.POST, url, jsonBody, requestListener);
        } catch (JSONException e) {
            e.printStackTrace();
            requestListener.OnError(ERROR_REQUEST_FORMAT);
        }
    }

    /**
     * The POST has no body and goes through SendRequest, so an "is_expired" reply reaches OnFail
     * and no refresh is attempted. The refresh forwards are included only so the wrapper matches
     * the listener type.
     */
    public void Logout(final RestClientAuthListener requestListener) {
        String url = RestClient.GetLink("/api/user/logout");

        this.SendRequest(Request.Method.POST, url, null, new RestClientAuthListener() {
            @Override
            public void OnRefreshTokenSuccess(String token, String refresh_token) {
                super.OnRefreshTokenSuccess(token, refresh_token);
                requestListener.OnRefreshTokenSuccess(token, refresh_token);
            }

            @Override
            public void OnRefreshTokenFail() {
                super.OnRefreshTokenFail();
                requestListener.OnRefreshTokenFail();
            }

            @Override
            public void OnInit() {
                super.OnInit();
                requestListener.OnInit();
            }

            @Override
            public void OnSuccess(JSONObject response) {
                super.OnSuccess(response);

                // Stored accounts and the in-memory tokens are cleared only on a success reply.
                // After OnFail or OnError the client keeps its tokens.
                Auth.clearAccounts(RestClient.this.context);
                RestClient.this.RemoveAuth();

                requestListener.OnSuccess(response);
            }

            @Override
            public void OnFail(JSONObject response) {
                super.OnFail(response);
                requestListener.OnFail(response);
            }

            @Override
            public void OnResponse(JSONObject response) {
                super.OnResponse(response);
                requestListener.OnResponse(response);
            }

            @Override
            public void OnError(int errorCode) {
                super.OnError(errorCode);
                requestListener.OnError(errorCode);
            }
        });
    }

    /**
     * The new password is kept in a final variable so the success callback can hand it to
     * Auth.updatePassword. That happens only after the server confirms the change; on OnFail the
     * locally held password is left as it was.
     */
    public void ChangePassword(String oldPassword, final String newPassword, final RestClientAuthListener requestListener) {
        try {
            JSONObject jsonBody = new JSONObject();
            jsonBody.putOpt("old_password", oldPassword);
            jsonBody.putOpt("new_password", newPassword);

            String url = RestClient.GetLink("/api/user/password");

            this.SendAuthRequest(Request.Method.POST, url, jsonBody, new RestClientAuthListener() {
                @Override
                public void OnRefreshTokenSuccess(String token, String refresh_token) {
                    super.OnRefreshTokenSuccess(token, refresh_token);
                    requestListener.OnRefreshTokenSuccess(token, refresh_token);
                }

                @Override
                public void OnRefreshTokenFail() {
                    super.OnRefreshTokenFail();
                    requestListener.OnRefreshTokenFail();
                }

                @Override
                public void OnInit() {
                    super.OnInit();
                    requestListener.OnInit();
                }

                @Override
                public void OnSuccess(JSONObject response) {
                    super.OnSuccess(response);

                    // Runs before the caller's OnSuccess, so the caller already sees the updated
                    // password when it is notified.
                    Auth.updatePassword(RestClient.this.context, newPassword);

                    requestListener.OnSuccess(response);
                }

                @Override
                public void OnFail(JSONObject response) {
                    super.OnFail(response);
                    requestListener.OnFail(response);
                }

                @Override
                public void OnError(int errorCode) {
                    super.OnError(errorCode);
                    requestListener.OnError(errorCode);
                }

                @Override
                public void OnResponse(JSONObject response) {
                    super.OnResponse(response);
                    requestListener.OnResponse(response);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            requestListener.OnError(ERROR_REQUEST_FORMAT);
        }
    }

    /**
     * Authenticated GET with no body. The whole reply object goes to the caller's OnSuccess
     * unchanged.
     */
    public void GetSecureToken(RestClientAuthListener requestListener) {
        String url = RestClient.GetLink("/api/user/secure_token");

        this.SendAuthRequest(Request.Method.GET, url, null, requestListener);
    }

    /**
     * Goes through SendRequest, not SendAuthRequest. The bearer header is still added if tokens
     * are set, but an "is_expired" reply reaches OnFail with no refresh.
     */
    public void UpdateFcmToken(String token, RestClientAuthListener requestListener) {
        try {
            JSONObject jsonBody = new JSONObject();
            jsonBody.putOpt("token", token);

            String url = RestClient.GetLink("/api/user/fcm_token");

            this.SendRequest(Request.Method.POST, url, jsonBody, requestListener);
        } catch (JSONException e) {
            e.printStackTrace();
            requestListener.OnError(ERROR_REQUEST_FORMAT);
        }
    }

    /**
     * The three values are final so the success callback can pass the same values to
     * Auth.updateAccountProfile. The wrapper also forwards OnReceiveImage, which the other
     * wrappers do not.
     */
    public void UpdateProfile(final String name, final String contact, final String profile, final RestClientAuthListener requestListener) {
        try {
            JSONObject jsonBody = new JSONObject();
            jsonBody.putOpt("name", name);
            jsonBody.putOpt("contact", contact);
            jsonBody.putOpt("profile", profile);

            String url = RestClient.GetLink("/api/user/update");

            this.SendAuthRequest(Request.Method.POST, url, jsonBody, new RestClientAuthListener() {
                @Override
                public void OnRefreshTokenSuccess(String token, String refresh_token) {
                    super.OnRefreshTokenSuccess(token, refresh_token);
                    requestListener.OnRefreshTokenSuccess(token, refresh_token);
                }

                @Override
                public void OnRefreshTokenFail() {
                    super.OnRefreshTokenFail();
                    requestListener.OnRefreshTokenFail();
                }

                @Override
                public void OnInit() {
                    super.OnInit();
                    requestListener.OnInit();
                }

                @Override
                public void OnSuccess(JSONObject response) {
                    super.OnSuccess(response);

                    // Local profile data changes only after the server reports success, so a
                    // failed update leaves it untouched.
                    Auth.updateAccountProfile(RestClient.this.context, name, contact, profile);

                    requestListener.OnSuccess(response);
                }

                @Override
                public void OnFail(JSONObject response) {
                    super.OnFail(response);
                    requestListener.OnFail(response);
                }

                @Override
                public void OnError(int errorCode) {
                    super.OnError(errorCode);
                    requestListener.OnError(errorCode);
                }

                @Override
                public void OnResponse(JSONObject response) {
                    super.OnResponse(response);
                    requestListener.OnResponse(response);
                }

                @Override
                public void OnReceiveImage(Bitmap bitmap) {
                    super.OnReceiveImage(bitmap);
                    requestListener.OnReceiveImage(bitmap);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            requestListener.OnError(ERROR_REQUEST_FORMAT);
        }
    }

    /**
     * Authenticated GET with no body or query parameters.
     */
    public void GetProperties(RestClientAuthListener requestListener) {
        String url = RestClient.GetLink("/api/properties");

        this.SendAuthRequest(Request.Method.GET, url, null, requestListener);
    }

    /**
     * The property id is appended to the query string as is, without encoding, so it must contain
     * only URL-safe characters. The same applies to every id parameter below that is not passed
     * through URLEncoder.
     */
    public void GetPropertyUsers(String property, RestClientAuthListener requestListener) {
        String url = RestClient.GetLink("/api/property/users?pid=" + property);

        this.SendAuthRequest(Request.Method.GET, url, null, requestListener);
    }

    /**
     * Looks up residences by unit id, which is sent raw as "uid".
     */
    public void GetResidences(String unit, RestClientAuthListener requestListener) {
        String url = RestClient.GetLink("/api/unit/residences?uid=" + unit);

        this.SendAuthRequest(Request.Method.GET, url, null, requestListener);
    }

    /**
     * org.json put removes a key whose value is null, so a null email or type is left out of the
     * body instead of being sent as null. The unit id travels in the query string, not the body.
     */
    public void CreateResidence(String unit, String email, String type, RestClientAuthListener requestListener) {
        try {
            JSONObject data = new JSONObject();
            data.put("email", email);
            data.put("type", type);

            String url = RestClient.GetLink("/api/residence/create?uid=" + unit);

            this.SendAuthRequest(Request.Method.POST, url, data, requestListener);
        } catch (JSONException e) {
            e.printStackTrace();
            requestListener.OnError(ERROR_REQUEST_FORMAT);
        }
    }

    /**
     * A POST with a null body; the residence id travels only in the "rid" query parameter.
     */
    public void RemoveResidence(String residence, RestClientAuthListener requestListener) {
        String url = RestClient.GetLink("/api/residence/remove?rid=" + residence);

        this.SendAuthRequest(Request.Method.POST, url, null, requestListener);
    }

    /**
     * Authenticated GET keyed by the "eid" query parameter.
     */
    public void GetEmergency(String emergency, RestClientAuthListener requestListener) {
        String url = RestClient.GetLink("/api/emergency/view?eid=" + emergency);

        this.SendAuthRequest(Request.Method.GET, url, null, requestListener);
    }

    /**
     * Uses GET and sends the unit id as "uid". No body is built, so this method has no
     * request-format error path.
     */
    public void RequestEmergency(String unit, RestClientAuthListener requestListener) {
        String url = RestClient.GetLink("/api/emergency/request?uid=" + unit);

        this.SendAuthRequest(Request.Method.GET, url, null, requestListener);
    }

    /**
     * GET keyed by "eid". As with the other body-less calls, its only failure paths come from the
     * sender.
     */
    public void CancelEmergency(String emergency, RestClientAuthListener requestListener) {
        String url = RestClient.GetLink("/api/emergency/cancel?eid=" + emergency);

        this.SendAuthRequest(Request.Method.GET, url, null, requestListener);
    }

    /**
     * Same shape as CancelEmergency; only the endpoint path differs.
     */
    public void ResponseEmergency(String emergency, RestClientAuthListener requestListener) {
        String url = RestClient.GetLink("/api/emergency/response?eid=" + emergency);

        this.SendAuthRequest(Request.Method.GET, url, null, requestListener);
    }

    /**
     * Lists units for a property through the "pid" query parameter.
     */
    public void GetUnits(String property, RestClientAuthListener requestListener) {
        String url = RestClient.GetLink("/api/property/units?pid=" + property);

        this.SendAuthRequest(Request.Method.GET, url, null, requestListener);
    }

    /**
     * A null type leaves out the query string. For example, type "x" gives path
     * "/api/general/categories?type=x", while null gives the bare path. It goes through
     * SendRequest, so no refresh is attempted.
     */
    public void GetCategories(String type, RestClientListener requestListener) {
        String path = "/api/general/categories";
        if (type != null) {
            path += "?type=" + type;
        }

        String url = RestClient.GetLink(path);

        this.SendRequest(Request.Method.GET, url, null, requestListener);
    }

    /**
     * Both ids are joined with "&" in a fixed order. A null value becomes the text "null" in the
     * URL.
     */
    public void GetServices(String property, String category, RestClientAuthListener requestListener) {
        String url = RestClient.GetLink("/api/property/services?pid=" + property + "&cid=" + category);

        this.SendAuthRequest(Request.Method.GET, url, null, requestListener);
    }

    /**
     * All five fields go in the body through put, so null fields are left out. The property and
     * category ids go in the query string.
     */
    public void CreateService(String property, String category, String title, String contact, String personInCharge, String website, String email, RestClientAuthListener requestListener) {
        try {
            JSONObject data = new JSONObject();
            data.put("title", title);
            data.put("contact", contact);
            data.put("in_charge_person", personInCharge);
            data.put("website", website);
            data.put("email", email);

            String url = RestClient.GetLink("/api/service/create?pid=" + property + "&cid=" + category);

            this.SendAuthRequest(Request.Method.POST, url, data, requestListener);
        } catch (JSONException e) {
            e.printStackTrace();
            requestListener.OnError(ERROR_REQUEST_FORMAT);
        }
    }

    /**
     * Builds the same body as CreateService but addresses an existing service by "sid" instead of
     * property and category.
     */
    public void UpdateService(String service, String title, String contact, String personInCharge, String website, String email, RestClientAuthListener requestListener) {
        try {
            JSONObject data = new JSONObject();
            data.put("title", title);
            data.put("contact", contact);
            data.put("in_charge_person", personInCharge);
            data.put("website", website);
            data.put("email", email);

            String url = RestClient.GetLink("/api/service/update?sid=" + service);

            this.SendAuthRequest(Request.Method.POST, url, data, requestListener);
        } catch (JSONException e) {
            e.printStackTrace();
            requestListener.OnError(ERROR_REQUEST_FORMAT);
        }
    }

    /**
     * POST with no body; the service is identified only by "sid".
     */
    public void RemoveService(String service, RestClientAuthListener requestListener) {
        String url = RestClient.GetLink("/api/service/remove?sid=" + service);

        this.SendAuthRequest(Request.Method.POST, url, null, requestListener);
    }

    /**
     * This overload sends only "pid". The overload below adds a unit filter.
     */
    public void GetAnnouncements(String property, RestClientAuthListener requestListener) {
        String url = RestClient.GetLink("/api/property/announcements?pid=" + property);

        this.SendAuthRequest(Request.Method.GET, url, null, requestListener);
    }

    /**
     * Same endpoint as the single-argument overload with "uid" appended after "pid".
     */
    public void GetAnnouncements(String property, String unit, RestClientAuthListener requestListener) {
        String url = RestClient.GetLink("/api/property/announcements?pid=" + property + "&uid=" + unit);

        this.SendAuthRequest(Request.Method.GET, url, null, requestListener);
    }

    /**
     * Fetches one announcement by "aid".
     */
    public void GetAnnouncement(String announcement, RestClientAuthListener requestListener) {
        String url = RestClient.GetLink("/api/announcement/view?aid=" + announcement);

        this.SendAuthRequest(Request.Method.GET, url, null, requestListener);
    }

    /**
     * Uses GET with the "aid" query parameter. The reply is handled exactly like any other
     * authenticated read.
     */
    public void ReadAnnouncement(String announcement, RestClientAuthListener requestListener) {
        String url = RestClient.GetLink("/api/announcement/read?aid=" + announcement);

        this.SendAuthRequest(Request.Method.GET, url, null, requestListener);
    }

    /**
     * Both lists are copied element by element into JSON arrays. An empty list sends an empty
     * array, and a null list throws NullPointerException, which the JSONException catch does not
     * handle. Unit ids are sent under the key "audience".
     */
    public void CreateAnnouncement(String property, String title, String message, String type, String status, List<String> mediaList, List<String> unitList, RestClientAuthListener requestListener) {
        try {
            JSONObject data = new JSONObject();
            data.put("title", title);
            data.put("message", message);
            data.put("type", type);
            data.put("status", status);

            JSONArray media = new JSONArray();
            for (String m : mediaList) {
                media.put(m);
            }
            data.put("media", media);

            JSONArray unit = new JSONArray();
            for (String u : unitList) {
                unit.put(u);
            }
            data.put("audience", unit);

            String url = RestClient.GetLink("/api/announcement/create?pid=" + property);

            this.SendAuthRequest(Request.Method.POST, url, data, requestListener);
        } catch (JSONException e) {
            e.printStackTrace();
            requestListener.OnError(ERROR_REQUEST_FORMAT);
        }
    }

    /**
     * Same body layout as CreateAnnouncement, including the "audience" key and the non-null list
     * requirement, but sent to the update endpoint with "aid".
     */
    public void UpdateAnnouncement(String announcement, String title, String message, String type, String status, List<String> mediaList, List<String> unitList, RestClientAuthListener requestListener) {
        try {
            JSONObject data = new JSONObject();
            data.put("title", title);
            data.put("message", message);
            data.put("type", type);
            data.put("status", status);

            JSONArray media = new JSONArray();
            for (String m : mediaList) {
                media.put(m);
            }
            data.put("media", media);

            JSONArray unit = new JSONArray();
            for (String u : unitList) {
                unit.put(u);
            }
            data.put("audience", unit);

            String url = RestClient.GetLink("/api/announcement/update?aid=" + announcement);

            this.SendAuthRequest(Request.Method.POST, url, data, requestListener);
        } catch (JSONException e) {
            e.printStackTrace();
            requestListener.OnError(ERROR_REQUEST_FORMAT);
        }
    }

    /**
     * Only the datetime is URL-encoded. For example, "a b:c" becomes "a+b%3Ac". The unit id is
     * sent raw. UTF-8 is always supported by Java, so the catch is not expected to run.
     */
    public void GetVisitors(String unit, String datetime, RestClientAuthListener requestListener) {
        try {
            String url = RestClient.GetLink("/api/unit/visitors?uid=" + unit + "&datetime=" + URLEncoder.encode(datetime, "UTF-8"));

            this.SendAuthRequest(Request.Method.GET, url, null, requestListener);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            requestListener.OnError(ERROR_REQUEST_FORMAT);
        }
    }

    /**
     * Fetches one visitor by "vid" alone.
     */
    public void GetVisitor(String visitor, RestClientAuthListener requestListener) {
        String url = RestClient.GetLink("/api/visitor/view?vid=" + visitor);

        this.SendAuthRequest(Request.Method.GET, url, null, requestListener);
    }

    /**
     * Query order is "vid" first, then "uid", the reverse of the argument order.
     */
    public void GetUnitVisitor(String unit, String visitor, RestClientAuthListener requestListener) {
        String url = RestClient.GetLink("/api/unit/visitor?vid=" + visitor + "&uid=" + unit);

        this.SendAuthRequest(Request.Method.GET, url, null, requestListener);
    }

    /**
     * Like GetUnitVisitor, but scoped by property ("pid") instead of unit.
     */
    public void GetPropertyVisitor(String property, String visitor, RestClientAuthListener requestListener) {
        String url = RestClient.GetLink("/api/property/visitor?vid=" + visitor + "&pid=" + property);

        this.SendAuthRequest(Request.Method.GET, url, null, requestListener);
    }

    /**
     * type must not be null because equals is called on it. When type is exactly "delivery",
     * car_plate is left out of the body; any other value, including "Delivery", includes it.
     */
    public void CreateVisitor(String unit, String name, String car_plate, String type, String datetime, RestClientAuthListener requestListener) {
        try {
            JSONObject data = new JSONObject();
            data.put("name", name);
            if (!type.equals("delivery")) {
                data.put("car_plate", car_plate);
            }
            data.put("type", type);
            data.put("datetime", datetime);

            String url = RestClient.GetLink("/api/visitor/create?uid=" + unit);

            this.SendAuthRequest(Request.Method.POST, url, data, requestListener);
        } catch (JSONException e) {
            e.printStackTrace();
            requestListener.OnError(ERROR_REQUEST_FORMAT);
        }
    }

    /**
     * Sends one "document" string in the body, keyed to the visitor by "vid".
     */
    public void VerifyVisitor(String visitor, String document, RestClientAuthListener requestListener) {
        try {
            JSONObject data = new JSONObject();
            data.put("document", document);

            String url = RestClient.GetLink("/api/visitor/verify?vid=" + visitor);

            this.SendAuthRequest(Request.Method.POST, url, data, requestListener);
        } catch (JSONException e) {
            e.printStackTrace();
            requestListener.OnError(ERROR_REQUEST_FORMAT);
        }
    }

    /**
     * POST with no body; the visitor id travels only in the query string.
     */
    public void RemoveVisitor(String visitor, RestClientAuthListener requestListener) {
        String url = RestClient.GetLink("/api/visitor/remove?vid=" + visitor);

        this.SendAuthRequest(Request.Method.POST, url, null, requestListener);
    }

    /**
     * Authenticated GET for one unit, passed as "uid".
     */
    public void GetHistories(String unit, RestClientAuthListener requestListener) {
        String url = RestClient.GetLink("/api/unit/histories?uid=" + unit);

        this.SendAuthRequest(Request.Method.GET, url, null, requestListener);
    }

    /**
     * Lists facilities for a property via "pid".
     */
    public void GetFacilities(String property, RestClientAuthListener requestListener) {
        String url = RestClient.GetLink("/api/property/facilities?pid=" + property);

        this.SendAuthRequest(Request.Method.GET, url, null, requestListener);
    }

    /**
     * Only the name goes in the body. The category is passed as "cid" in the query string.
     */
    public void CreateFacility(String property, String category, String name, RestClientAuthListener requestListener) {
        try {
            JSONObject data = new JSONObject();
            data.put("name", name);

            String url = RestClient.GetLink("/api/facility/create?pid=" + property + "&cid=" + category);

            this.SendAuthRequest(Request.Method.POST, url, data, requestListener);
        } catch (JSONException e) {
            e.printStackTrace();
            requestListener.OnError(ERROR_REQUEST_FORMAT);
        }
    }

    /**
     * The facility is addressed by "fid"; only the name can be changed through this call.
     */
    public void UpdateFacility(String facility, String name, RestClientAuthListener requestListener) {
        try {
            JSONObject data = new JSONObject();
            data.put("name", name);

            String url = RestClient.GetLink("/api/facility/update?fid=" + facility);

            this.SendAuthRequest(Request.Method.POST, url, data, requestListener);
        } catch (JSONException e) {
            e.printStackTrace();
            requestListener.OnError(ERROR_REQUEST_FORMAT);
        }
    }

    /**
     * POST with no body, keyed by "fid".
     */
    public void RemoveFacility(String facility, RestClientAuthListener requestListener) {
        String url = RestClient.GetLink("/api/facility/remove?fid=" + facility);

        this.SendAuthRequest(Request.Method.POST, url, null, requestListener);
    }

    /**
     * The date is URL-encoded and the property id is not. A null date makes URLEncoder.encode
     * throw NullPointerException, which this catch does not handle.
     */
    public void GetBookings(String property, String date, RestClientAuthListener requestListener) {
        try {
            String url = RestClient.GetLink("/api/property/bookings?pid=" + property + "&date=" + URLEncoder.encode(date, "UTF-8"));

            this.SendAuthRequest(Request.Method.GET, url, null, requestListener);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            requestListener.OnError(ERROR_REQUEST_FORMAT);
        }
    }

    /**
     * Adds "uid" between "pid" and "date"; the encoding rules are the same as the other overload.
     */
    public void GetBookings(String property, String unit, String date, RestClientAuthListener requestListener) {
        try {
            String url = RestClient.GetLink("/api/property/bookings?pid=" + property + "&uid=" + unit + "&date=" + URLEncoder.encode(date, "UTF-8"));

            this.SendAuthRequest(Request.Method.GET, url, null, requestListener);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            requestListener.OnError(ERROR_REQUEST_FORMAT);
        }
    }

    /**
     * Fetches one booking by "bid".
     */
    public void GetBooking(String booking, RestClientAuthListener requestListener) {
        String url = RestClient.GetLink("/api/booking/view?bid=" + booking);

        this.SendAuthRequest(Request.Method.GET, url, null, requestListener);
    }

    /**
     * The start and end values are sent as given, with no format or order check on this side.
     */
    public void CreateBooking(String facility, String unit, String start_datetime, String end_datetime, RestClientAuthListener requestListener) {
        try {
            JSONObject data = new JSONObject();
            data.put("start_datetime", start_datetime);
            data.put("end_datetime", end_datetime);

            String url = RestClient.GetLink("/api/booking/create?fid=" + facility + "&uid=" + unit);

            this.SendAuthRequest(Request.Method.POST, url, data, requestListener);
        } catch (JSONException e) {
            e.printStackTrace();
            requestListener.OnError(ERROR_REQUEST_FORMAT);
        }
    }

    /**
     * POST with no body. This and ApproveBooking differ only in the endpoint path.
     */
    public void RemoveBooking(String booking, RestClientAuthListener requestListener) {
        String url = RestClient.GetLink("/api/booking/remove?bid=" + booking);

        this.SendAuthRequest(Request.Method.POST, url, null, requestListener);
    }

    /**
     * POST with no body, keyed by "bid".
     */
    public void ApproveBooking(String booking, RestClientAuthListener requestListener) {
        String url = RestClient.GetLink("/api/booking/approve?bid=" + booking);

        this.SendAuthRequest(Request.Method.POST, url, null, requestListener);
    }

    /**
     * Unlike the approve call, a rejection carries a title, a message and a media array in the
     * body. mediaList must be non-null; an empty list sends an empty array.
     */
    public void RejectBooking(String booking, String title, String message, List<String> mediaList, RestClientAuthListener requestListener) {
        try {
            JSONObject data = new JSONObject();
            data.put("title", title);
            data.put("message", message);

            JSONArray media = new JSONArray();
            for (String m : mediaList) {
                media.put(m);
            }
            data.put("media", media);

            String url = RestClient.GetLink("/api/booking/reject?bid=" + booking);

            this.SendAuthRequest(Request.Method.POST, url, data, requestListener);
        } catch (JSONException e) {
            e.printStackTrace();
            requestListener.OnError(ERROR_REQUEST_FORMAT);
        }
    }

    /**
     * Lists the property's cameras via "pid".
     */
    public void GetIpCameras(String property, RestClientAuthListener requestListener) {
        String url = RestClient.GetLink("/api/property/ip_cameras?pid=" + property);

        this.SendAuthRequest(Request.Method.GET, url, null, requestListener);
    }

    /**
     * The camera username and password are placed in the JSON body as given.
     */
    public void CreateIpCamera(String property, String name, String link, String username, String password, RestClientAuthListener requestListener) {
        try {
            JSONObject data = new JSONObject();
            data.put("name", name);
            data.put("link", link);
            data.put("username", username);
            data.put("password", password);

            String url = RestClient.GetLink("/api/ip_camera/create?pid=" + property);

            this.SendAuthRequest(Request.Method.POST, url, data, requestListener);
        } catch (JSONException e) {
            e.printStackTrace();
            requestListener.OnError(ERROR_REQUEST_FORMAT);
        }
    }

    /**
     * Same body as CreateIpCamera, addressed by "icid".
     */
    public void UpdateIpCamera(String ip_camera, String name, String link, String username, String password, RestClientAuthListener requestListener) {
        try {
            JSONObject data = new JSONObject();
            data.put("name", name);
            data.put("link", link);
            data.put("username", username);
            data.put("password", password);

            String url = RestClient.GetLink("/api/ip_camera/update?icid=" + ip_camera);

            this.SendAuthRequest(Request.Method.POST, url, data, requestListener);
        } catch (JSONException e) {
            e.printStackTrace();
            requestListener.OnError(ERROR_REQUEST_FORMAT);
        }
    }

    /**
     * POST with no body, keyed by "icid".
     */
    public void RemoveIpCamera(String ip_camera, RestClientAuthListener requestListener) {
        String url = RestClient.GetLink("/api/ip_camera/remove?icid=" + ip_camera);

        this.SendAuthRequest(Request.Method.POST, url, null, requestListener);
    }

    /**
     * Authenticated GET keyed by property.
     */
    public void GetBillUnits(String property, RestClientAuthListener requestListener) {
        String url = RestClient.GetLink("/api/bill/units?pid=" + property);

        this.SendAuthRequest(Request.Method.GET, url, null, requestListener);
    }

    /**
     * Summary for one unit, passed as "uid".
     */
    public void GetBillUnitSummary(String unit, RestClientAuthListener requestListener) {
        String url = RestClient.GetLink("/api/bill/unit?uid=" + unit);

        this.SendAuthRequest(Request.Method.GET, url, null, requestListener);
    }

    /**
     * Both bounds are URL-encoded separately and sent as "from" and "to". A null bound throws
     * NullPointerException before anything is queued.
     */
    public void GetBills(String unit, String from_datetime, String to_datetime, RestClientAuthListener requestListener) {
        try {
            String url = RestClient.GetLink("/api/bill?uid=" + unit + "&from=" + URLEncoder.encode(from_datetime, "UTF-8") + "&to=" + URLEncoder.encode(to_datetime, "UTF-8"));

            this.SendAuthRequest(Request.Method.GET, url, null, requestListener);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            requestListener.OnError(ERROR_REQUEST_FORMAT);
        }
    }

    /**
     * Fetches one bill by "bid".
     */
    public void GetBill(String bill, RestClientAuthListener requestListener) {
        String url = RestClient.GetLink("/api/bill/view?bid=" + bill);

        this.SendAuthRequest(Request.Method.GET, url, null, requestListener);
    }

    /**
     * Builds the same body as PayBill (type, refer, datetime and media) and sends it to the upload
     * endpoint. mediaList must be non-null.
     */
    public void UploadBillPayment(String bill, String payment_type, String payment_refer, String payment_datetime, List<String> mediaList, RestClientAuthListener requestListener) {
        try {
            JSONObject data = new JSONObject();
            data.put("type", payment_type);
            data.put("refer", payment_refer);
            data.put("datetime", payment_datetime);

            JSONArray media = new JSONArray();
            for (String m : mediaList) {
                media.put(m);
            }
            data.put("media", media);

            String url = RestClient.GetLink("/api/bill/upload?bid=" + bill);

            this.SendAuthRequest(Request.Method.POST, url, data, requestListener);
        } catch (JSONException e) {
            e.printStackTrace();
            requestListener.OnError(ERROR_REQUEST_FORMAT);
        }
    }

    /**
     * Body and error handling are identical to UploadBillPayment; only the endpoint path differs.
     */
    public void PayBill(String bill, String payment_type, String payment_refer, String payment_datetime, List<String> mediaList, RestClientAuthListener requestListener) {
        try {
            JSONObject data = new JSONObject();
            data.put("type", payment_type);
            data.put("refer", payment_refer);
            data.put("datetime", payment_datetime);

            JSONArray media = new JSONArray();
            for (String m : mediaList) {
                media.put(m);
            }
            data.put("media", media);

            String url = RestClient.GetLink("/api/bill/pay?bid=" + bill);

            this.SendAuthRequest(Request.Method.POST, url, data, requestListener);
        } catch (JSONException e) {
            e.printStackTrace();
            requestListener.OnError(ERROR_REQUEST_FORMAT);
        }
    }

    /**
     * POST with no body, keyed by "bid".
     */
    public void VerifyBill(String bill, RestClientAuthListener requestListener) {
        String url = RestClient.GetLink("/api/bill/verify?bid=" + bill);

        this.SendAuthRequest(Request.Method.POST, url, null, requestListener);
    }

    /**
     * Same shape as VerifyBill with a different endpoint path.
     */
    public void RemoveBill(String bill, RestClientAuthListener requestListener) {
        String url = RestClient.GetLink("/api/bill/remove?bid=" + bill);

        this.SendAuthRequest(Request.Method.POST, url, null, requestListener);
    }

    /**
     * Lists recurring bills for one unit.
     */
    public void GetRecursiveBills(String unit, RestClientAuthListener requestListener) {
        String url = RestClient.GetLink("/api/bill/recursive?uid=" + unit);

        this.SendAuthRequest(Request.Method.GET, url, null, requestListener);
    }

    /**
     * Note the parameter name "brid", not "bid".
     */
    public void GetRecursiveBill(String recursive_bill, RestClientAuthListener requestListener) {
        String url = RestClient.GetLink("/api/bill/recursive/view?brid=" + recursive_bill);

        this.SendAuthRequest(Request.Method.GET, url, null, requestListener);
    }

    /**
     * amount is stored as a JSON number. org.json rejects NaN and infinite doubles with
     * JSONException, which lands in the catch and produces ERROR_REQUEST_FORMAT without sending
     * anything.
     */
    public void CreateRecursiveBill(String unit, String title, String type, String currency, double amount, String renew_datetime, String due_datetime, RestClientAuthListener requestListener) {
        try {
            JSONObject data = new JSONObject();
            data.put("title", title);
            data.put("type", type);
            data.put("currency", currency);
            data.put("amount", amount);
            data.put("renew_datetime", renew_datetime);
            data.put("due_datetime", due_datetime);

            String url = RestClient.GetLink("/api/bill/recursive/create?uid=" + unit);

            this.SendAuthRequest(Request.Method.POST, url, data, requestListener);
        } catch (JSONException e) {
            e.printStackTrace();
            requestListener.OnError(ERROR_REQUEST_FORMAT);
        }
    }

    /**
     * POST with no body, keyed by "brid".
     */
    public void RemoveRecursiveBill(String recursive_bill, RestClientAuthListener requestListener) {
        String url = RestClient.GetLink("/api/bill/recursive/remove?brid=" + recursive_bill);

        this.SendAuthRequest(Request.Method.POST, url, null, requestListener);
    }

    /**
     * The sinch fields go in the JSON body, while email (URL-encoded) and type go in the query string.
     */
    public void Call(String property, String email, String type, String sinch_payload, String sinch_userdisplayname, RestClientAuthListener requestListener) {
        // A single catch covers both a body-building failure and an encoding failure, and either
        // one gives ERROR_REQUEST_FORMAT. In both cases nothing is sent and OnInit never fires.
        try {
            JSONObject data = new JSONObject();
            data.put("sinch_payload", sinch_payload);
            data.put("sinch_userdisplayname", sinch_userdisplayname);

            String url = RestClient.GetLink("/api/property/call?pid=" + property + "&email=" + URLEncoder.encode(email, "UTF-8") + "&type=" + type);

            this.SendAuthRequest(Request.Method.POST, url, data, requestListener);
        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
            requestListener.OnError(ERROR_REQUEST_FORMAT);
        }
    }

    /**
     * Authenticated GET keyed by property.
     */
    public void GetGuard(String property, RestClientAuthListener requestListener) {
        String url = RestClient.GetLink("/api/property/guard?pid=" + property);

        this.SendAuthRequest(Request.Method.GET, url, null, requestListener);
    }

    /**
     * The guard's email goes in the body; the property goes in the query string.
     */
    public void UpdateGuard(String property, String email, RestClientAuthListener requestListener) {
        try {
            JSONObject data = new JSONObject();
            data.put("email", email);

            String url = RestClient.GetLink("/api/property/guard/update?pid=" + property);

            this.SendAuthRequest(Request.Method.POST, url, data, requestListener);
        } catch (JSONException e) {
            e.printStackTrace();
            requestListener.OnError(ERROR_REQUEST_FORMAT);
        }
    }

    /**
     * Runs the whole exchange on the calling thread with HttpURLConnection and no Volley queue.
     * Unlike the queued senders, it never calls OnInit. The file name and type are appended
     * without encoding.
     */
    public void GetImage(String fileName, String type, RestClientAuthListener requestListener) {
        String url = RestClient.GetLink("/api/file?f=" + fileName + "&type=" + type);

        try {
            URL server = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) server.openConnection();

            conn.setDoInput(true);
            // Uses the same header rule as the Volley senders: no header when auth is null or the
            // token is empty.
            if (auth != null && !auth.token.isEmpty()) {
                conn.setRequestProperty("X-Authorization", "Bearer " + auth.token);
            }
            conn.connect();

            // A 200 reply is split by content type. A 401 reply gives ERROR_UNAUTHORIZE, and any
            // other status gives ERROR_CONNECTION. Unlike SendAuthRequest, a 401 here does not
            // clear stored accounts.
            int response_code = conn.getResponseCode();

            if (response_code == HttpURLConnection.HTTP_OK) {
                String contentType = conn.getContentType();

                InputStream input = conn.getInputStream();

                // For example, "image/png" takes the bitmap path, while "application/json" is read
                // as text and parsed as JSON.
                Boolean isImage = contentType.startsWith("image/");
                Bitmap bitmap = null;
                String response_body = null;

                if (!isImage) {
                    String output;
                    // readLine drops line breaks, so a multi-line reply is joined into one string.
                    // JSON parsing does not need the breaks.
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    while ((output = br.readLine()) != null) {
                        sb.append(output);
                    }

                    response_body = sb.toString();
                } else {
                    // BitmapFactory returns null for data it cannot decode, so OnReceiveImage can
                    // receive null.
                    bitmap = BitmapFactory.decodeStream(input);
                }

                // Closed after either branch and before any callback, so listener code never holds
                // the stream open.
                input.close();

                if (isImage) {
                    requestListener.OnReceiveImage(bitmap);
                } else {
                    try {
                        JSONObject response = new JSONObject(response_body);

                        // Fires for every parsed JSON reply. If "success" is absent, this is the
                        // only callback, because no OnSuccess, OnFail or OnError follows.
                        requestListener.OnResponse(response);

                        if (response.has("success")) {
                            boolean success = response.getBoolean("success");
                            if (success) {
                                requestListener.OnSuccess(response);
                            } else {
                                if (response.has("is_expired") && response.getBoolean("is_expired") == true) {
                                    // The image request is not retried. The caller learns of the
                                    // new token through OnRefreshTokenSuccess and must ask again,
                                    // or of a failed refresh through OnRefreshTokenFail.
                                    this.RefreshToken(auth.refresh_token, new RestClientListener(){
                                        @Override
                                        public void OnSuccess(JSONObject response) {
                                            try {
                                                String token = response.getString("token");
                                                String refresh_token = response.getString("refresh_token");

                                                RestClient.this.SetAuth(token, refresh_token);
                                                Auth.updateAccount(RestClient.this.context, token, refresh_token);

                                                requestListener.OnRefreshTokenSuccess(token, refresh_token);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                requestListener.OnRefreshTokenFail();
                                            }
                                        }

                                        @Override
                                        public void OnFail(JSONObject response) {
                                            requestListener.OnRefreshTokenFail();
                                        }

                                        @Override
                                        public void OnError(int state) {
                                            requestListener.OnRefreshTokenFail();
                                        }
                                    });
                                } else {
                                    requestListener.OnFail(response);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        requestListener.OnError(ERROR_RESPONSE_FORMAT);
                    }
                }
            } else if (response_code == HttpURLConnection.HTTP_UNAUTHORIZED){
                requestListener.OnError(ERROR_UNAUTHORIZE);
            } else {
                requestListener.OnError(ERROR_CONNECTION);
            }
        } catch (IOException e) {
            e.printStackTrace();
            requestListener.OnError(ERROR_RESPONSE_FORMAT);
        }
    }

    /**
     * Streams a single file as a hand-built multipart body on the calling thread. The reply is
     * then handled the same way as in GetImage, and the upload is not resent after a refresh. The
     * file name is also sent in a "file" request header.
     */
    public void AuthUploadFile(File sourceFile, final String fileName, final RestClientAuthListener requestListener) {
        String uploadUrl = RestClient.GetLink("/api/upload");
        try {
            String lineEnd = "\r\n";
            String twoHyphens = "--";
            // The boundary must match the one declared in the Content-Type header. The body is
            // "--*****", the Content-Disposition line, a blank line, the file bytes, then
            // "--*****--", with every line ending in CRLF.
            String boundary = "*****";
            // Caps each read and the buffer at 1,048,576 bytes, so a large file is never held in
            // memory all at once.
            int maxBufferSize = 1024 * 1024;

            FileInputStream fileInputStream = new FileInputStream(sourceFile);
            URL url = new URL(uploadUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");

            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            if (auth != null && !auth.token.isEmpty()) {
                conn.setRequestProperty("X-Authorization", "Bearer " + auth.token);
            }
            conn.setRequestProperty("file", fileName);

            DataOutputStream dos = new DataOutputStream(conn.getOutputStream());

            dos.writeBytes(twoHyphens + boundary + lineEnd);
            dos.writeBytes("Content-Disposition: form-data; name=\"file\";filename=\"" + fileName + "\"" + lineEnd);
            dos.writeBytes(lineEnd);

            // available() gives the bytes left in the file. For a file of 2,500,000 bytes, the
            // reads are 1,048,576, then 1,048,576, then 402,848; then available() is 0, the read
            // returns 0 and the loop stops. Later sizes never exceed the first, so the buffer is
            // allocated once. An empty file writes no bytes.
            int bufferSize = Math.min(fileInputStream.available(), maxBufferSize);
            byte[] buffer = new byte[bufferSize];

            int bytesRead = fileInputStream.read(buffer, 0, bufferSize);

            while (bytesRead > 0) {
                dos.write(buffer, 0, bytesRead);
                bufferSize = Math.min(fileInputStream.available(), maxBufferSize);
                bytesRead = fileInputStream.read(buffer, 0, bufferSize);
            }

            dos.writeBytes(lineEnd);
            // The closing boundary has two extra hyphens. Without this line the server would not
            // see the end of the multipart body.
            dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

            // Asking for the status completes the request and waits for the server's reply.
            int response_code = conn.getResponseCode();

            // Stays empty unless the status is 200. Only a 200 reply is parsed, so the empty value
            // is never given to JSONObject.
            String response_body = "";

            if (response_code == HttpURLConnection.HTTP_OK) {
                String output;
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                while ((output = br.readLine()) != null) {
                    sb.append(output);
                }
                response_body = sb.toString();
            }

            // Streams are closed only after the reply has been read. An exception earlier in the
            // method skips these closes.
            fileInputStream.close();
            dos.flush();
            dos.close();

            if (response_code == HttpURLConnection.HTTP_OK) {
                try {
                    // Final so the refresh listener below can refer to the enclosing reply if
                    // needed. The refresh callbacks use their own response parameter.
                    final JSONObject response = new JSONObject(response_body);

                    requestListener.OnResponse(response);

                    if (response.has("success")) {
                        if (response.getBoolean("success")) {
                            requestListener.OnSuccess(response);
                        } else {
                            // An expired token starts a refresh through RefreshToken. The upload
                            // is not resent, and the caller gets OnRefreshTokenSuccess or
                            // OnRefreshTokenFail and must upload again itself.
                            if (response.has("is_expired") && response.getBoolean("is_expired") == true) {
                                this.RefreshToken(auth.refresh_token, new RestClientListener(){
                                    @Override
                                    public void OnSuccess(JSONObject response) {
                                        try {
                                            String token = response.getString("token");
                                            String refresh_token = response.getString("refresh_token");

                                            RestClient.this.SetAuth(token, refresh_token);
                                            Auth.updateAccount(RestClient.this.context, token, refresh_token);

                                            requestListener.OnRefreshTokenSuccess(token, refresh_token);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            requestListener.OnRefreshTokenFail();
                                        }
                                    }

                                    @Override
                                    public void OnFail(JSONObject response) {
                                        requestListener.OnRefreshTokenFail();
                                    }

                                    @Override
                                    public void OnError(int state) {
                                        requestListener.OnRefreshTokenFail();
                                    }
                                });
                            } else {
                                requestListener.OnFail(response);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    requestListener.OnError(ERROR_RESPONSE_FORMAT);
                }
            } else if (response_code == HttpURLConnection.HTTP_UNAUTHORIZED){
                requestListener.OnError(ERROR_UNAUTHORIZE);
            } else {
                requestListener.OnError(ERROR_CONNECTION);
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            requestListener.OnError(ERROR_REQUEST_FORMAT);
        } catch (IOException e) {
            e.printStackTrace();
            requestListener.OnError(ERROR_REQUEST_FORMAT);
        }
    }

    /**
     * Sender for calls that need no refresh handling. OnInit fires synchronously before queueing,
     * and the other callbacks arrive later from Volley. Any Volley failure is reported as
     * ERROR_CONNECTION, so a 401 here is not told apart and stored accounts are left alone.
     */
    private void SendRequest(int method, String url, JSONObject data, final RestClientListener requestListener) {
        requestListener.OnInit();

        JsonObjectRequest request = new JsonObjectRequest(method, url, data,
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // Fires before the success check, so callers see the raw reply even when it
                    // turns out to be malformed.
                    requestListener.OnResponse(response);

                    try {
                        // getBoolean throws if "success" is missing or not a boolean; org.json
                        // also accepts the strings "true" and "false". For example, {"data":1}
                        // gives OnResponse and then OnError(ERROR_RESPONSE_FORMAT).
                        boolean success = response.getBoolean("success");
                        if (success) {
                            requestListener.OnSuccess(response);
                        } else {
                            requestListener.OnFail(response);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        requestListener.OnError(ERROR_RESPONSE_FORMAT);
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Volley sends non-2xx statuses, timeouts and unparseable bodies all through
                    // this listener, and every one of them becomes ERROR_CONNECTION here.
                    error.printStackTrace();
                    requestListener.OnError(ERROR_CONNECTION);
                }
            }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // The base headers are copied into a HashMap because Volley's default getHeaders
                // returns an immutable empty map, and calling put on it would throw.
                HashMap<String, String> headers = new HashMap<>(super.getHeaders());

                // With no tokens, or an empty token, the request goes out with no X-Authorization
                // header.
                if (auth != null && !auth.token.isEmpty()) {
                    headers.put("X-Authorization", "Bearer " + auth.token);
                }

                return headers;
            }
        };

        singleton.addToRequestQueue(request);
    }

    /**
     * Same flow as SendRequest, with two additions. An "is_expired" failure starts a refresh and
     * replaces OnFail with one of the refresh callbacks. An HTTP 401 clears stored accounts and
     * reports ERROR_UNAUTHORIZE.
     */
    private void SendAuthRequest(int method, String url, JSONObject data, final RestClientAuthListener requestListener) {
        requestListener.OnInit();

        JsonObjectRequest request = new JsonObjectRequest(method, url, data,
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    requestListener.OnResponse(response);

                    try {
                        // A missing or non-boolean "success" gives ERROR_RESPONSE_FORMAT after
                        // OnResponse, the same as in SendRequest.
                        boolean success = response.getBoolean("success");
                        if (success) {
                            requestListener.OnSuccess(response);
                        } else {
                            // The original request is not resent. The listener gets
                            // OnRefreshTokenSuccess instead of OnSuccess or OnFail and must repeat
                            // the call itself. A failed refresh gives OnRefreshTokenFail.
                            if (response.has("is_expired") && response.getBoolean("is_expired") == true) {
                                // reject & refresh token
                                RestClient.this.RefreshToken(auth.refresh_token, new RestClientListener(){
                                    @Override
                                    public void OnSuccess(JSONObject response) {
                                        try {
                                            // Both keys must be present. If either is missing, the
                                            // tokens are left unchanged and the caller gets
                                            // OnRefreshTokenFail.
                                            String token = response.getString("token");
                                            String refresh_token = response.getString("refresh_token");

                                            // The new tokens are installed and saved before the
                                            // caller is told. A request repeated inside
                                            // OnRefreshTokenSuccess therefore already sends the
                                            // new token.
                                            RestClient.this.SetAuth(token, refresh_token);
                                            Auth.updateAccount(RestClient.this.context, token, refresh_token);

                                            requestListener.OnRefreshTokenSuccess(token, refresh_token);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            requestListener.OnRefreshTokenFail();
                                        }
                                    }

                                    @Override
                                    public void OnFail(JSONObject response) {
                                        requestListener.OnRefreshTokenFail();
                                    }

                                    @Override
                                    public void OnError(int state) {
                                        requestListener.OnRefreshTokenFail();
                                    }
                                });
                            } else {
                                requestListener.OnFail(response);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        requestListener.OnError(ERROR_RESPONSE_FORMAT);
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();

                    // With no connection or a timeout there is no networkResponse, so those cases
                    // fall to ERROR_CONNECTION. A 401 clears only the stored accounts. The auth
                    // field keeps its tokens until RemoveAuth or SetAuth is called.
                    if (error.networkResponse != null && error.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        // unauthenticated
                        Auth.clearAccounts(context);
                        requestListener.OnError(ERROR_UNAUTHORIZE);
                    } else {
                        requestListener.OnError(ERROR_CONNECTION);
                    }
                }
            }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Same header building as in SendRequest: a copy of the base map plus the bearer
                // token when one is set.
                HashMap<String, String> headers = new HashMap<>(super.getHeaders());

                if (auth != null && !auth.token.isEmpty()) {
                    headers.put("X-Authorization", "Bearer " + auth.token);
                }

                return headers;
            }
        };

        singleton.addToRequestQueue(request);
    }

    /**
     * Like Login, but it reads only the two tokens from the reply and passes them to the
     * five-argument Auth.createAccount. If either token is missing, the caller gets
     * OnError(ERROR_RESPONSE_FORMAT) and no tokens are installed. No public key is sent.
     */
    public void ReaderLogin(final String loginEmail, final String loginPassword, final RestClientListener requestListener) {
        try {
            JSONObject jsonBody = new JSONObject();
            jsonBody.putOpt("email", loginEmail);
            jsonBody.putOpt("password", loginPassword);

            String url = RestClient.GetLink("/api/reader/login");

            this.SendRequest(Request.Method.POST, url, jsonBody, new RestClientListener() {
                @Override
                public void OnInit() {
                    super.OnInit();
                    requestListener.OnInit();
                }

                @Override
                public void OnSuccess(JSONObject response) {
                    super.OnSuccess(response);
                    try {
                        String token = response.getString("token");
                        String refresh_token = response.getString("refresh_token");

                        // Installed before the caller's OnSuccess, so reader calls made from that
                        // callback carry the new token.
                        RestClient.this.SetAuth(token, refresh_token);
                        Auth.createAccount(RestClient.this.context, loginEmail, loginPassword, token, refresh_token);
                        requestListener.OnSuccess(response);
                    } catch (JSONException e1) {
                        requestListener.OnError(ERROR_RESPONSE_FORMAT);
                    }
                }

                @Override
                public void OnFail(JSONObject response) {
                    super.OnFail(response);
                    requestListener.OnFail(response);
                }

                @Override
                public void OnError(int errorCode) {
                    super.OnError(errorCode);
                    requestListener.OnError(errorCode);
                }

                @Override
                public void OnResponse(JSONObject response) {
                    super.OnResponse(response);
                    requestListener.OnResponse(response);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            requestListener.OnError(ERROR_REQUEST_FORMAT);
        }
    }

    /**
     * Used only by ReaderSendAuthRequest. Because it goes through SendRequest, a failed reader
     * refresh cannot set off another refresh.
     */
    public void ReaderRefreshToken(String refresh_token, RestClientListener requestListener) {
        try {
            JSONObject jsonBody = new JSONObject();
            jsonBody.putOpt("refresh_token", refresh_token);

            String url = RestClient.GetLink("/api/reader/refresh_token");

            SendRequest(Request.Method.POST, url, jsonBody, requestListener);
        } catch (JSONException e) {
            e.printStackTrace();
            requestListener.OnError(ERROR_REQUEST_FORMAT);
        }
    }

    /**
     * Uses the reader sender, so an expired token is refreshed through the reader refresh endpoint
     * instead of the user one.
     */
    public void ReaderGetProperties(RestClientAuthListener requestListener) {
        String url = RestClient.GetLink("/api/reader/properties");

        this.ReaderSendAuthRequest(Request.Method.GET, url, null, requestListener);
    }

    /**
     * Authenticated reader GET keyed by property; the id is sent raw.
     */
    public void ReaderGetAccessUser(String property, RestClientAuthListener requestListener) {
        String url = RestClient.GetLink("/api/reader/access_user?pid=" + property);

        this.ReaderSendAuthRequest(Request.Method.GET, url, null, requestListener);
    }

    /**
     * Matches SendAuthRequest step for step, including the 401 handling and the lack of a resend.
     * The one difference is that an "is_expired" failure refreshes through ReaderRefreshToken
     * instead of RefreshToken.
     */
    private void ReaderSendAuthRequest(int method, String url, JSONObject data, final RestClientAuthListener requestListener) {
        requestListener.OnInit();

        JsonObjectRequest request = new JsonObjectRequest(method, url, data,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        requestListener.OnResponse(response);

                        try {
                            boolean success = response.getBoolean("success");
                            if (success) {
                                requestListener.OnSuccess(response);
                            } else {
                                if (response.has("is_expired") && response.getBoolean("is_expired") == true) {
                                    // reject & refresh token
                                    ReaderRefreshToken(auth.refresh_token, new RestClientListener(){
                                        @Override
                                        public void OnSuccess(JSONObject response) {
                                            try {
                                                String token = response.getString("token");
                                                String refresh_token = response.getString("refresh_token");

                                                // Saved before OnRefreshTokenSuccess so the caller's
                                                // repeat of the request uses the new token, as in
                                                // SendAuthRequest.
                                                RestClient.this.SetAuth(token, refresh_token);
                                                Auth.updateAccount(RestClient.this.context, token, refresh_token);

                                                requestListener.OnRefreshTokenSuccess(token, refresh_token);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                requestListener.OnRefreshTokenFail();
                                            }
                                        }

                                        @Override
                                        public void OnFail(JSONObject response) {
                                            requestListener.OnRefreshTokenFail();
                                        }

                                        @Override
                                        public void OnError(int state) {
                                            requestListener.OnRefreshTokenFail();
                                        }
                                    });
                                } else {
                                    requestListener.OnFail(response);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            requestListener.OnError(ERROR_RESPONSE_FORMAT);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();

                        // No networkResponse means the server was not reached, which gives
                        // ERROR_CONNECTION. A 401 clears stored accounts but leaves the in-memory
                        // tokens as they are.
                        if (error.networkResponse != null && error.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                            // unauthenticated
                            Auth.clearAccounts(context);
                            requestListener.OnError(ERROR_UNAUTHORIZE);
                        } else {
                            requestListener.OnError(ERROR_CONNECTION);
                        }
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>(super.getHeaders());

                if (auth != null && !auth.token.isEmpty()) {
                    headers.put("X-Authorization", "Bearer " + auth.token);
                }

                return headers;
            }
        };

        singleton.addToRequestQueue(request);
    }
}
