/*
 * Base callback type whose empty methods cover request start, JSON success, failure and response,
 * error states and received images; subclasses override only what they need.
 */
package com.peltatro.sdk.client;

import android.graphics.Bitmap;

import org.json.JSONObject;

public class RestClientListener{

    public void OnInit(){}

    public void OnSuccess(JSONObject data){}

    public void OnFail(JSONObject data){}

    public void OnError(int state){}

    public void OnResponse(JSONObject res){}

    public void OnReceiveImage(Bitmap bm){}
}
