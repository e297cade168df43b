/*
 * Keeps one AccountManager account per app, whose type is the app's package name. It holds the
 * password, an auth token of type "full_access", and user data for the refresh token and optional
 * name, contact and profile. createAccount clears accounts of that type before adding the new one.
 * The update methods and getAccount act on the first account of that type and do nothing, or
 * return null, when there is none. The instance fields only carry a token pair in memory.
 */
package com.peltatro.sdk.client;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.Context;
import android.os.Build;

public class Auth {

    public String token;
    public String refresh_token;
    /**
     * The package name serves as the account type, so each app using this code sees only its own
     * accounts.
     */
    public static String GET_ACCOUNT_TYPE(Context context){
         return context.getPackageName();
    }

    public Auth(String token, String refresh_token){
        this.token = token;
        this.refresh_token = refresh_token;
    }

    /**
     * Stores the account with its tokens, replacing any existing account of this app.
     */
    public static void createAccount(Context context, String username,String password, String token, String refresh_token){
        AccountManager am = AccountManager.get(context);
        Account[] accounts = am.getAccounts();
        //for now only one account is litmited per each app
        if(accounts.length > 0) clearAccounts(context);

        final Account account = new Account(username, GET_ACCOUNT_TYPE(context));
        am.addAccountExplicitly(account, password, null);
        // The token is stored under auth token type "full_access" and the refresh token as user
        // data "refresh_token"; RestClientFactory reads both back by these keys.
        am.setAuthToken(account,"full_access", token);
        am.setUserData(account,"refresh_token", refresh_token);
    }


    /**
     * Stores the account with its tokens and profile data, replacing any existing account of this app.
     */
    public static void createAccount(Context context, String username,String password, String name, String contact, String profile, String token, String refresh_token){
        AccountManager am = AccountManager.get(context);
        Account[] accounts = am.getAccounts();
        //for now only one account is litmited per each app
        if(accounts.length > 0) clearAccounts(context);

        final Account account = new Account(username, GET_ACCOUNT_TYPE(context));
        am.addAccountExplicitly(account, password, null);
        am.setAuthToken(account,"full_access", token);
        am.setUserData(account,"refresh_token", refresh_token);
        // Uses the same user data keys that updateAccountProfile overwrites.
        am.setUserData(account,"name", name);
        am.setUserData(account,"contact", contact);
        am.setUserData(account,"profile", profile);
    }

    public static void updatePassword(Context context, String password){
        AccountManager am = AccountManager.get(context);
        Account[] accounts = am.getAccountsByType(GET_ACCOUNT_TYPE(context));
        if(accounts.length > 0){
            // Does nothing when no account of this type exists.
            am.setPassword(accounts[0], password);
        }
    }

    public static void updateAccount(Context context, String token, String refresh_token){
        AccountManager am = AccountManager.get(context);
        Account[] accounts = am.getAccountsByType(GET_ACCOUNT_TYPE(context));
        // With no account, neither token is stored anywhere.
        if(accounts.length > 0){
            am.setAuthToken(accounts[0],"full_access", token);
            am.setUserData(accounts[0],"refresh_token", refresh_token);
        }
    }

    public static void updateAccountProfile(Context context, String name, String contact, String profile){
        AccountManager am = AccountManager.get(context);
        Account[] accounts = am.getAccountsByType(GET_ACCOUNT_TYPE(context));
        if(accounts.length > 0){
            am.setUserData(accounts[0],"name", name);
            am.setUserData(accounts[0],"contact", contact);
            am.setUserData(accounts[0],"profile", profile);
        }
    }

    public static boolean hasAccount(Context context){
        AccountManager am = AccountManager.get(context);
        Account[] accounts = am.getAccountsByType(GET_ACCOUNT_TYPE(context));
        return accounts.length > 0;
    }

    public static Account getAccount(Context context){
        AccountManager am = AccountManager.get(context);
        Account[] accounts = am.getAccountsByType(GET_ACCOUNT_TYPE(context));
        // A null result tells RestClientFactory to build a client without tokens.
        return accounts.length > 0 ? accounts[0] : null;
    }

    public static void clearAccounts(Context context){
        AccountManager am = AccountManager.get(context);
        Account[] accounts = am.getAccountsByType(GET_ACCOUNT_TYPE(context));
        for (Account account : accounts) {
            // Before API 22 removal is asynchronous and its result is not read, so the account may
            // still exist when this method returns.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1)
            {
                am.removeAccount(account,new AccountManagerCallback<Boolean>() {
                    @Override
                    public void run(AccountManagerFuture<Boolean> future) {

                    }
                },null);
            }
            else
            {
                // Removed at once, so an account of the same name can be added right after.
                am.removeAccountExplicitly(account);
            }

        }
    }
}
