/*
 * Answers AccountManager requests for this account type. addAccount always returns an Intent to
 * SplashActivity carrying the authenticator response, and getAuthToken does the same when no token
 * is cached; otherwise it returns the cached token directly in the result Bundle. The other
 * operations are minimal: editing properties throws, confirming or updating credentials returns
 * null, and every feature query answers false.
 */
package com.peltatro.app.auth;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.peltatro.app.SplashActivity;

/**
 * Authenticator for the account type Auth uses (the package name). Adding an account from the
 * system's account settings opens SplashActivity's login form, which stores the account itself
 * (Auth.createAccount) and finishes.
 */
public class AccountAuthenticator extends AbstractAccountAuthenticator {
    /**
     * Kept to reach AccountManager and to build the login Intent.
     */
    private final Context context;

    public AccountAuthenticator(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) {
        return loginIntent(response);
    }

    /**
     * Returns the stored token; without one the login form is the way to get it.
     */
    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        // peekAuthToken reads only the token already stored for that type and makes no request; an
        // empty string counts as missing, just like null.
        String token = AccountManager.get(context).peekAuthToken(account, authTokenType);
        if (TextUtils.isEmpty(token)) {
            return loginIntent(response);
        }

        // The three keys AccountManager expects in a successful token result: the account's name
        // and type, and the token itself.
        Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        result.putString(AccountManager.KEY_AUTHTOKEN, token);
        return result;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        // The token type is used as its own label.
        return authTokenType;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        // Answers false for any requested feature list, including an empty one.
        Bundle result = new Bundle();
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }

    /**
     * SplashActivity reads KEY_ACCOUNT_AUTHENTICATOR_RESPONSE to know it runs for the authenticator.
     */
    private Bundle loginIntent(AccountAuthenticatorResponse response) {
        // The response travels inside the Intent, so the login screen can report back to the
        // AccountManager caller that is waiting for it.
        Intent intent = new Intent(context, SplashActivity.class);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);

        Bundle result = new Bundle();
        result.putParcelable(AccountManager.KEY_INTENT, intent);
        return result;
    }
}
