/*
 * Receives Firebase Cloud Messaging data messages and shows each one as a high-priority
 * notification whose sound is the one the user picked. onMessageReceived reads the message text,
 * title and numeric id from the data map into the instance fields, then calls sendNotification.
 * sendNotification reads the title and long text back from those fields, chooses a channel by the
 * stored sound number, and posts the notification so that tapping it opens LoginActivity.
 * getNotificationSound turns the stored sound number (0–14) into a URI, and both the builder and
 * the Android O+ channel use it.
 */
package pl.melvalix.melvalix;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";
    /**
     * Visible name given to every channel this service creates, whichever sound number it belongs
     * to.
     */
    private static String channelName = "Wypożyczalnia - powiadomienia";
    /**
     * Fields filled by onMessageReceived and read again by sendNotification for the title and
     * expanded text, so they must be set before that call; they keep their values between messages
     * handled by the same service instance.
     */
    public String nMessage;
    public String nName;
    public Integer nId;

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());


            // A missing or non-numeric "notification_id" makes parseInt throw; the fallbacks then
            // replace only the message and name that are missing.
            try{
                nMessage =  remoteMessage.getData().get("message");
                nName = remoteMessage.getData().get("notification_name");
                // Integer.parseInt throws NumberFormatException for a null or non-numeric id, so
                // the catch below runs; for example "12" gives 12, while "abc" or a missing key
                // gives the fallback id 0.
                nId =  Integer.parseInt(remoteMessage.getData().get("notification_id"));
            } catch(Exception e) {
                if (nMessage == null) nMessage = "Pojawiła się nowa kurenda";
                if (nName == null) nName = "Sołectwo";
                // Every message that falls back shares id 0, so each one replaces the previous
                // fallback notification instead of stacking.
                nId = 0;
            }


            // Only the text is passed as an argument; the title comes from the nName field.
            sendNotification(nMessage, nId);

        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            // A notification payload is only logged here; no notification is built from it in this
            // method.
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }



    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);

        sendRegistrationToServer(token);
    }

    private void sendRegistrationToServer(String token) {
    }

    /**
     * Handle time allotted to BroadcastReceivers.
     */
    private void handleNow() {
        Log.d(TAG, "Short lived task is done.");
    }

    /**
     * Builds and posts one notification: the content text is messageBody, the title and expanded
     * text come from the nName and nMessage fields, and notificationId is used both for
     * PointsActions and as the system notification id.
     */
    private void sendNotification(String messageBody, Integer notificationId) {
        PointsActions.saveNotificationGetAction(notificationId);
        Intent intent = new Intent(this, MyFirebaseMessagingService.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                0);




        // The stored sound number, read with 10 passed as the default, becomes part of the channel
        // id.
        Integer notificationSoundId = new PointsActions().readIntPreferencesByDefault("notificationSoundId", MyFirebaseMessagingService.this, 10);
        // One channel id per sound number, for example app name + "_1.6.0_" + 3 for sound 3,
        // because on Android O+ an existing channel keeps its original sound; changing the choice
        // therefore means creating a new channel.
        String channelId = getString(R.string.app_name) + "_1.6.0_" + notificationSoundId;
        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // setAutoCancel is called twice, and the later false value is what gets built. The
        // vibration pattern alternates off and on times in milliseconds: wait 1000, vibrate 1000,
        // pause 1000, vibrate 1000, pause 1000.
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setAutoCancel(true)
                        .setSmallIcon(R.mipmap.k13_logo)
                        .setContentTitle(nName)
                        .setContentText(messageBody)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setAutoCancel(false)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(nMessage))
                        .setSound(getNotificationSound())
                        .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                        .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                        .setContentIntent(pendingIntent);


        Intent loginIntent = new Intent(this, LoginActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        // Adds LoginActivity together with the parent activities declared for it, so Back from the
        // opened screen follows that stack.
        stackBuilder.addNextIntentWithParentStack(loginIntent);
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(
                0,
                PendingIntent.FLAG_UPDATE_CURRENT
        );
        // Replaces the content intent set on the builder above, so a tap launches the
        // LoginActivity stack; FLAG_UPDATE_CURRENT refreshes an existing PendingIntent with
        // request code 0.
        notificationBuilder.setContentIntent(resultPendingIntent);


        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O on; on older versions the sound,
        // vibration and priority on the builder take effect instead.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            int importance = NotificationManager.IMPORTANCE_HIGH;

            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            channel.setShowBadge(true);
            channel.setDescription("Wypożyczalnia Kiszewy");
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();
            channel.enableLights(true);
            channel.enableVibration(true);
            // On O+ the channel sound decides what plays, so it is set from the same source as the
            // builder's sound.
            channel.setSound(getNotificationSound(), audioAttributes);

            // Creating a channel whose id already exists does not replace its sound, which is why
            // the id includes the sound number.
            notificationManager.createNotificationChannel(channel);
        }

        // Posting with an id that is already shown updates that notification instead of adding a
        // second one.
        notificationManager.notify(notificationId /* ID of notification */, notificationBuilder.build());
    }



    private Uri getNotificationSound() {
        Uri systemSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Uri customSoundUri1 = Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + R.raw.sound1);
        Uri customSoundUri2 = Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + R.raw.sound2);
        Uri customSoundUri3 = Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + R.raw.sound3);
        Uri customSoundUri4 = Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + R.raw.sound4);
        Uri customSoundUri5 = Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + R.raw.sound5);
        Uri customSoundUri6 = Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + R.raw.sound6);
        Uri customSoundUri7 = Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + R.raw.sound7);
        Uri customSoundUri8 = Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + R.raw.sound8);
        Uri customSoundUri9 = Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + R.raw.sound9);
        Uri customSoundUri10 = Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + R.raw.sound10);
        Uri customSoundUri11 = Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + R.raw.sound11);
        Uri customSoundUri12 = Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + R.raw.sound12);
        Uri customSoundUri13 = Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + R.raw.sound13);
        Uri customSoundUri14 = Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + R.raw.sound14);

        Uri personalSoundUri = systemSoundUri;
        Integer notificationSoundId = new PointsActions().readIntPreferencesByDefault("notificationSoundId", MyFirebaseMessagingService.this, 10);
        // For example, a stored 7 selects customSoundUri7, and a stored 15 or -1 reaches the final
        // else and uses the system sound.
        if(notificationSoundId == 0) {personalSoundUri = systemSoundUri;} else if
        (notificationSoundId == 1) {personalSoundUri = customSoundUri1;} else if
        (notificationSoundId == 2) {personalSoundUri = customSoundUri2;} else if
        (notificationSoundId == 3) {personalSoundUri = customSoundUri3;} else if
        (notificationSoundId == 4) {personalSoundUri = customSoundUri4;} else if
        (notificationSoundId == 5) {personalSoundUri = customSoundUri5;} else if
        (notificationSoundId == 6) {personalSoundUri = customSoundUri6;} else if
        (notificationSoundId == 7) {personalSoundUri = customSoundUri7;} else if
        (notificationSoundId == 8) {personalSoundUri = customSoundUri8;} else if
        (notificationSoundId == 9) {personalSoundUri = customSoundUri9;} else if
        (notificationSoundId == 10) {personalSoundUri = customSoundUri10;} else if
        (notificationSoundId == 11) {personalSoundUri = customSoundUri11;} else  if
        (notificationSoundId == 12) {personalSoundUri = customSoundUri12;} else if
        (notificationSoundId == 13) {personalSoundUri = customSoundUri13;} else if
        (notificationSoundId == 14) {personalSoundUri = customSoundUri14;} else {
            personalSoundUri = systemSoundUri;
        }

        return personalSoundUri;
    }
}
