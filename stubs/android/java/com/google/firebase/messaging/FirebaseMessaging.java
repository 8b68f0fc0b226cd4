/*
 * Stand-in for the push messaging library. The served client (com.google.firebase:firebase-messaging)
 * works only with Google Play services and Google's push servers, which can't be had here: under the
 * host it never gets a token (the app would store ""), its messages arrive only through Google Play
 * services' broadcast, and it tries to reach Google's servers at every start.
 * Written from the app's calls (PointsActions.generateDeviceId): the token is made on the device,
 * one per process.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {

    private static FirebaseMessaging instance;

    private final String token = UUID.randomUUID().toString();

    private FirebaseMessaging() {
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    /** A finished task holding this device's token. */
    public Task<String> getToken() {
        return Tasks.forResult(token);
    }

    String currentToken() {
        return token;
    }
}
