/*
 * Stand-in for the push messaging library, which no registry here serves; its service needs
 * Google's servers, which can't be reached. Written from the app's calls
 * (PointsActions.generateDeviceId): the token is made on the device, one per process.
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
