/*
 * Tests the background poll in PointsService that looks for new adverts. The service is obtained
 * from the intent CouponsActivity starts in advert mode. Each timer tick is run directly by
 * reading the private TimerTask through reflection and running it on a separate thread. Tests
 * count checkNotifications requests at the test server and look for a notification on the badge
 * channel. They cover the token and time-of-day gates, the limit on repeat checks, where the
 * notice leads, and the timer ending with the service.
 */
package pl.melvalix.melvalix;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PointsServiceTest extends HostedCase {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    /** The service as CouponsActivity starts it, after a login with "stay logged in". */
    private ServiceController<PointsService> startedByTheAdverts(String token) throws Exception {
        // Waits until the screen has requested active adverts before reading the service intent it
        // started.
        start(CouponsActivity.class, new Intent().putExtra("AccessToken", token)
                .putExtra("Mode", "Advert").putExtra("saveLogin", true));
        until(new Callable<Boolean>() {
            public Boolean call() {
                return !api.recorded("getActiveAdvert").isEmpty();
            }
        });
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PointsService.class.getName(), started.getComponent().getClassName());
        // The service is built from the exact intent the screen started, then created and given
        // one start command with flags 0 and start id 1.
        return Robolectric.buildService(PointsService.class, started).create().startCommand(0, 1);
    }

    /** One tick of the service's java.util.Timer, on a thread of its own as the Timer runs it (the first comes after 60 s). */
    private static void tick(PointsService service) throws Exception {
        // timerTask is private, so reflection reads it. Running it on its own thread and joining
        // gives one tick without waiting for the Timer's delay.
        Field task = PointsService.class.getDeclaredField("timerTask");
        task.setAccessible(true);
        Thread timer = new Thread((TimerTask) task.get(service));
        timer.start();
        timer.join();
    }

    /** The number of checkNotifications requests, once a request of the last tick would have arrived. */
    private int checks() throws Exception {
        // Requests go out asynchronously, so the count is read after a fixed half-second pause.
        Thread.sleep(500);
        return api.recorded("checkNotifications").size();
    }

    private Notification advertNotice() {
        for (Notification n : notifications.getAllNotifications()) {
            // The advert notice is recognised by its badge channel id. The first such notification
            // is returned, or null when none is shown.
            if (PointsActions.CHANNEL_ID_BADGES.equals(n.getChannelId())) return n;
        }
        return null;
    }

    @Test
    public void newAdvertShowsTheNotificationThatOpensTheAdverts() throws Exception {
        String token = api.tokenFor("500100200");
        ServiceController<PointsService> service = startedByTheAdverts(token);
        api.addAdvert("Pokój dla studenta, Ochota", "15 m², 1 300 zł miesięcznie.", 5);

        tick(service.get());
        until(new Callable<Boolean>() {
            public Boolean call() {
                return advertNotice() != null;
            }
        });
        // The check carries the token the service was started with.
        assertEquals(token, api.recorded("checkNotifications").get(0).getString("accessToken"));
        Notification shown = advertNotice();
        assertEquals("Powiadomienia o nowych ogłoszeniach, za które można zdobyć punkty",
                shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Nowe ogłoszenia", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Tapping the notice opens CouponsActivity in Advert mode with the same token.
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(CouponsActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("Advert", opens.getStringExtra("Mode"));
        assertEquals(token, opens.getStringExtra("AccessToken"));

        // The next minute's tick does not ask again within the hour.
        tick(service.get());
        assertEquals(1, checks());

        // The service's own notification opens the app; its timer ends with the service.
        Notification running = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(LoginActivity.class.getName(), shadowOf(running.contentIntent).getSavedIntent().getComponent().getClassName());
        service.destroy();
        assertTrue(timerEnded(service.get()));
    }

    /**
     * Scheduling on a cancelled java.util.Timer throws IllegalStateException, which here means the
     * timer ended. A live timer instead accepts a no-op task a minute out, and false is returned.
     */
    private static boolean timerEnded(PointsService service) throws Exception {
        Field timer = PointsService.class.getDeclaredField("timer");
        timer.setAccessible(true);
        try {
            ((Timer) timer.get(service)).schedule(new TimerTask() {
                public void run() {
                }
            }, 60000);
            return false;
        } catch (IllegalStateException cancelled) {
            return true;
        }
    }

    @Test
    public void asksOnlyWithARealTokenAndFrom9To19() throws Exception {
        // With the DEMO token a tick sends no check.
        ServiceController<PointsService> service = startedByTheAdverts("DEMO");
        tick(service.get());
        assertEquals(0, checks());

        // A real token goes into the Options preferences, and the later ticks send a check only
        // when the hour allows.
        app.getSharedPreferences("Options", 0).edit().putString("AccessToken", api.tokenFor("500200300")).commit();
        TimeZone noon = TimeZone.getDefault();
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // Chooses a GMT offset that makes local time 20:xx, kept within -9..+14. At 03 UTC,
        // 20-3=17 is over 14 and becomes -7, and 03-7 wraps to 20:xx the previous day. At 10 UTC
        // the offset is simply +10.
        int offset = 20 - utcHour > 14 ? 20 - utcHour - 24 : 20 - utcHour;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.ROOT, "GMT%+03d:00", offset)));   // 20:xx local time
        tick(service.get());
        assertEquals(0, checks());

        // Restoring the original default zone makes the check go out. The test therefore relies on
        // the host's local time falling within the hours when checks are allowed.
        TimeZone.setDefault(noon);
        tick(service.get());
        until(new Callable<Boolean>() {
            public Boolean call() {
                return api.recorded("checkNotifications").size() == 1;
            }
        });
        // Nothing new since the adverts were listed: no notification.
        Thread.sleep(300);
        // The pause and a main-looper idle let any notification from that check be posted before
        // asserting there is none.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(advertNotice());
        service.destroy();
    }
}
