package pl.melvalix.melvalix;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import standin.ApiStandIn;
import standin.Host;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared setup of the tests: the app in its host against a fresh API stand-in, and small steps a user takes. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostedCase {

    protected ApiStandIn api;
    private HttpServer fixed;

    @Before
    public void startHost() throws Exception {
        // The app looks for new adverts from 9:00 to 19:59 local time: the tests run in a zone where it is about noon now.
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.ROOT, "GMT%+03d:00", 12 - utcHour)));
        api = Host.prepare();
    }

    @After
    public void stopHost() throws Exception {
        // The app's requests still under way end before the stand-in stops, as they would against a server that stays up:
        // the app queues them one after another on AsyncTask's serial executor, and a mark queued behind them runs last.
        for (int round = 0; round < 3; round++) {
            final CountDownLatch done = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
                public void run() {
                    done.countDown();
                }
            });
            Host.settle(new Callable<Boolean>() {
                public Boolean call() {
                    return done.getCount() == 0;
                }
            }, 30000);
        }
        api.stop();
        if (fixed != null) {
            fixed.stop(0);
        }
    }

    /** Points the screens started next at a server that answers every request with this reply, one the stand-in never gives. */
    protected void serveOnly(final String reply) throws Exception {
        fixed = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        fixed.createContext("/", ex -> {
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        fixed.start();
        PointsActions.apiURL = "http://127.0.0.1:" + fixed.getAddress().getPort() + "/DiscountsApi.php";
    }

    /** Runs the main thread while requests finish, until the condition holds; fails after 10 s. */
    protected void until(Callable<Boolean> condition) throws Exception {
        assertTrue("timed out", Host.settle(condition, 10000));
    }

    protected <T extends Activity> T start(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent.setClass(RuntimeEnvironment.getApplication(), screen)).setup().get();
    }

    /** The screen the app asked to start last, started as Android would. */
    protected <T extends Activity> T follow(Class<T> screen) {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue("no screen started", next != null && next.getComponent().getClassName().equals(screen.getName()));
        return start(screen, next);
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** Taps an item of the screen's options menu (the action bar's overflow). */
    protected void menu(Activity activity, final int id) throws Exception {
        final Toolbar bar = activity.findViewById(R.id.action_bar);
        until(() -> bar.getMenu().findItem(id) != null);
        bar.getMenu().performIdentifierAction(id, 0);
    }

    /** Waits for a dialog showing the text and returns it. */
    protected Dialog dialogWith(final String part) throws Exception {
        until(new Callable<Boolean>() {
            public Boolean call() {
                return dialogText().contains(part);
            }
        });
        return ShadowDialog.getLatestDialog();
    }

    /** Presses a button of the dialog, whichever AlertDialog class the screen uses. */
    protected static void press(Dialog dialog, int which) {
        View b = dialog instanceof androidx.appcompat.app.AlertDialog ? ((androidx.appcompat.app.AlertDialog) dialog).getButton(which)
                : ((android.app.AlertDialog) dialog).getButton(which);
        b.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? "" : texts(dialog.getWindow().getDecorView());
    }

    protected static String texts(View view) {
        StringBuilder all = new StringBuilder();
        if (view instanceof TextView) {
            all.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                all.append(texts(((android.view.ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }
}
