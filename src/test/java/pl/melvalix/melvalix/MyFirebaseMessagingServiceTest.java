/*
 * Delivers push messages to MyFirebaseMessagingService as Android would and checks the
 * notification it posts and the report it sends to the API. The channel id ends with the sound
 * number stored under notificationSoundId, 10 when none is stored, and that channel plays the
 * matching raw sound. A notification_id that is not a number falls back to 0 for both the
 * notification and the report, and a missing notification_name gives the default title. A message
 * without a data payload posts nothing.
 */
package pl.melvalix.melvalix;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class MyFirebaseMessagingServiceTest extends HostedCase {

    private final Context app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    /** Android delivers a push message to the app's service as a MESSAGING_EVENT intent. */
    private void deliver(Intent message) {
        // Flags 0 and start id 1. startCommand passes the message to the service's onStartCommand
        // after create.
        Robolectric.buildService(MyFirebaseMessagingService.class, message).create().startCommand(0, 1);
    }

    private Intent message() {
        return new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", "server");
    }

    /**
     * The report goes out asynchronously, so this waits for exactly count saveNotificationGet
     * requests.
     */
    private void untilSaved(final int count) throws Exception {
        until(new Callable<Boolean>() {
            public Boolean call() {
                return api.recorded("saveNotificationGet").size() == count;
            }
        });
    }

    @Test
    public void pushShowsNotificationOnChosenSoundsChannelAndTellsServer() throws Exception {
        // The sound chosen in NotificationSoundsActivity (sound 3).
        app.getSharedPreferences(PointsActions.SharedPreferencesName, 0).edit().putInt("notificationSoundId", 3).commit();

        deliver(message().putExtra("message", "Nowe mieszkanie na Woli").putExtra("notification_name", "Wynajem")
                .putExtra("notification_id", "7"));

        // The notification is posted with a null tag under the id from notification_id.
        Notification shown = notifications.getNotification(null, 7);
        // Built from the app name, its version "1.6.0" and the stored sound 3.
        assertEquals("Punkty rabatowe_1.6.0_3", shown.getChannelId());
        assertEquals("Wynajem", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Nowe mieszkanie na Woli", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        NotificationChannel channel = app.getSystemService(NotificationManager.class).getNotificationChannel("Punkty rabatowe_1.6.0_3");
        assertEquals("android.resource://pl.melvalix.melvalix/" + R.raw.sound3, channel.getSound().toString());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntents()[0].getComponent().getClassName());

        untilSaved(1);
        JSONObject saved = api.recorded("saveNotificationGet").get(0);
        assertEquals(7, saved.getInt("notificationId"));
        assertEquals("1.6.0", saved.getString("appVersion"));
    }

    @Test
    public void badPayloadFallsBackToDefaultTextsUnderIdZero() throws Exception {
        // No stored choice: sound 10, the same default NotificationSoundsActivity shows. The message's own text stays.
        deliver(message().putExtra("message", "Tekst").putExtra("notification_id", "siedem"));

        // "siedem" does not parse as a number, so the notification goes out under id 0.
        Notification shown = notifications.getNotification(null, 0);
        assertEquals("Punkty rabatowe_1.6.0_10", shown.getChannelId());
        assertEquals("Sołectwo", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Tekst", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        untilSaved(1);
        assertEquals(0, api.recorded("saveNotificationGet").get(0).getInt("notificationId"));

        // A message without data shows nothing.
        deliver(message().putExtra("gcm.notification.body", "Tylko powiadomienie"));
        // Still only the first notification: the message without data added none.
        assertEquals(1, notifications.getAllNotifications().size());
    }
}
