package com.peltatro.sdk.client;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The app's one Volley RequestQueue. It is built on the application context, so holding it for
 * the life of the process does not keep an Activity alive.
 */
public class ConnectionSingleton {
    private static ConnectionSingleton instance;
    private RequestQueue requestQueue;

    private ConnectionSingleton(Context context) {
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public static synchronized ConnectionSingleton getInstance(Context context) {
        if (instance == null) {
            instance = new ConnectionSingleton(context);
        }
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        requestQueue.add(request);
    }
}
