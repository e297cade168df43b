/*
 * Sends the device's new Firebase registration token to the backend through a RestClient that
 * onCreate builds, so onCreate must run before any token callback arrives. The platform calls
 * onTokenRefresh, which reads the current token and passes it down to the update call. If the
 * backend call reports a refreshed auth token, the same update is sent again with the original FCM
 * token.
 */
package com.peltatro.app.fcm;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.peltatro.sdk.client.RestClient;
import com.peltatro.sdk.client.RestClientAuthListener;
import com.peltatro.sdk.client.RestClientFactory;

import org.json.JSONObject;

public class MyFirebaseInstanceIdService extends FirebaseInstanceIdService {

    private RestClient restClient;

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Built once for each service instance and used by every token update; it is null until
        // onCreate has run.
        restClient = RestClientFactory.createInstance(this);
    }

    @Override
    public void onTokenRefresh() {
        //Getting registration token
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        //send it to server
        sendRegistrationToServer(refreshedToken);
    }

    private void sendRegistrationToServer(String token) {

        UpdateFcmToken(token);
    }

    private void UpdateFcmToken(final String fcmToken)
    {
        // Each update makes a new listener that keeps the FCM token, so the retry after an
        // auth-token refresh resends exactly the same value.
        restClient.UpdateFcmToken(fcmToken, new RestClientAuthListener()
        {
            @Override
            public void OnResponse(JSONObject response)
            {
                super.OnResponse(response);
            }

            @Override
            public void OnRefreshTokenSuccess(String token, String refresh_token)
            {
                super.OnRefreshTokenSuccess(token, refresh_token);

                UpdateFcmToken(fcmToken);
            }
        });
    }
}
