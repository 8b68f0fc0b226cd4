/*
 * Stand-in for the push messaging library (why: see FirebaseMessaging). Written from the app's calls
 * (MyFirebaseMessagingService): a delivered intent with action
 * "com.google.firebase.MESSAGING_EVENT" becomes a RemoteMessage handed to onMessageReceived;
 * the device's token is told to onNewToken once per process.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    private static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

    private static boolean tokenTold;

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean tellToken;
        synchronized (FirebaseMessagingService.class) {
            tellToken = !tokenTold;
            tokenTold = true;
        }
        if (tellToken) {
            onNewToken(FirebaseMessaging.getInstance().currentToken());
        }
        if (intent != null && ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
            onMessageReceived(new RemoteMessage(intent.getExtras()));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
