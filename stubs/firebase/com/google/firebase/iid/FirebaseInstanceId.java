// Stand-in for Firebase Instance ID (firebase-iid), which no registry here serves: only the members the app calls.
package com.google.firebase.iid;

/**
 * Holds the registration token. It is null until a token is delivered to the app through
 * FirebaseInstanceIdService (the "registration_id" extra of the intent started on it).
 */
public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    volatile String token;

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return token;
    }
}
