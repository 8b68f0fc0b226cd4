package pl.melvalix.melvalix;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Steps of the coupon screens' tests: the hub as login opens it, list rows, screens opened for a result. */
abstract class CouponsCase extends HostedCase {

    static final String USER = "500100200";

    /** CouponsActivity with the extras LoginActivity.openDiscountsActivity puts, once its list has come. */
    CouponsActivity coupons(String mode, String login) throws Exception {
        Intent i = new Intent().putExtra("Mode", mode).putExtra("AccessToken", api.tokenFor(login))
                .putExtra("Login", login).putExtra("Points", api.points(login)).putExtra("saveLogin", false);
        final CouponsActivity hub = start(CouponsActivity.class, i);
        final String list = mode.equals("Advert") ? "getActiveAdvert" : "getCouponsMy";
        until(new Callable<Boolean>() {
            public Boolean call() {
                return api.recorded(list).size() > 0 && !showing() && ((ListView) hub.findViewById(R.id.couponsListView)).getCount() > 0;
            }
        });
        return hub;
    }

    /** Whether a dialog (e.g. "Odświeżanie...") is up. */
    static boolean showing() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                return true;
            }
        }
        return false;
    }

    /** The texts of all the list's rows (laid out as the user sees them). */
    static String listed(ListView list) {
        shadowOf(list).populateItems();
        return texts(list);
    }

    /** The list's row showing the text (laid out as the user sees it). */
    static View row(ListView list, String text) {
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row with " + text + " in " + texts(list));
    }

    /** A tap on a row of a list whose rows show only pictures. */
    static void tapRow(ListView list, int position) {
        shadowOf(list).populateItems();
        list.performItemClick(list.getChildAt(position), position, 0);
    }

    /** The screen the activity started for a result, started as Android would; its intent is kept in opened. */
    <T extends Activity> T open(Activity from, Class<T> screen) {
        ShadowActivity.IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
        assertNotNull("no screen started", next);
        assertEquals(screen.getName(), next.intent.getComponent().getClassName());
        opened = next.intent;
        return start(screen, new Intent(next.intent));
    }

    Intent opened;

    /** Hands the finished child's result back to the parent that opened it with intent. */
    static void deliver(Activity child, Activity parent, Intent intent) {
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    static final int OK = DialogInterface.BUTTON_POSITIVE;

    static MenuItem advertTab(Activity screen) {
        return ((BottomNavigationView) screen.findViewById(R.id.navigation)).getMenu().getItem(0);
    }

    static void tab(Activity details, int position) {
        ((TabLayout) details.findViewById(R.id.tablayout_coupons_details)).getTabAt(position).view.performClick();
    }

    static String tabs(Activity details) {
        TabLayout t = details.findViewById(R.id.tablayout_coupons_details);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < t.getTabCount(); i++) {
            s.append(i > 0 ? "|" : "").append(t.getTabAt(i).getText());
        }
        return s.toString();
    }

    /** CouponsAllDetailsActivity opened from the screen, once its coupon's description is shown. */
    CouponsAllDetailsActivity details(Activity from) throws Exception {
        return loaded(open(from, CouponsAllDetailsActivity.class));
    }

    CouponsAllDetailsActivity loaded(final CouponsAllDetailsActivity d) throws Exception {
        until(new Callable<Boolean>() {
            public Boolean call() {
                return !showing() && d.findViewById(R.id.coupons_details_descriptions) != null
                        && (text(d, R.id.coupons_details_descriptions) + text(d, R.id.coupons_details_descriptions_end)).length() > 0;
            }
        });
        return d;
    }
}
