/*
 * Adds no-op callbacks for a token refresh, receiving the new token pair on success or nothing on
 * failure.
 */
package com.peltatro.sdk.client;

public class RestClientAuthListener extends RestClientListener {

    public void OnRefreshTokenSuccess(String token, String refresh_token){}

    public void OnRefreshTokenFail(){}
}
