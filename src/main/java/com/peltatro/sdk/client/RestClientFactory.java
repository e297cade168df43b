/*
 * Builds a RestClient with the stored account's "full_access" token and refresh token when an
 * account exists, and the token-less instance otherwise.
 */
package com.peltatro.sdk.client;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

public class RestClientFactory {

    public static RestClient createInstance(Context context){
        Account account = Auth.getAccount(context);
        RestClient restClient;
        if(account != null){
            AccountManager am = AccountManager.get(context);
            // peekAuthToken returns only a cached token without asking an authenticator, and gives
            // null if none is stored.
            String token = am.peekAuthToken(account, "full_access");
            String refresh_token = am.getUserData(account,"refresh_token");
            restClient = RestClient.getInstance(context,token,refresh_token);
        }else{
            restClient = RestClient.getInstance(context);
        }
        return restClient;
    }
}
