// Stand-in for Firebase's FirebaseInstanceId (firebase-iid 17.x), which no registry here serves.
// No network: the token is random, made once per process, and can be replaced with setToken
// (a member only this stand-in has), e.g. by whoever receives a new token.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized String getToken() {
        return token;
    }

    public synchronized void setToken(String token) {
        this.token = token;
    }
}
