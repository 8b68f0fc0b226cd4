/*
 * Each test starts one screen directly from an intent, after first asserting that the manifest
 * registers it, then checks what the screen shows and what it starts next. The advert screen must
 * start the right screen from every bottom tab, always passing the token on. The regulations
 * screen takes its title and page URL from extras. The how-it-works list loads two entries with
 * the caller's token, and a row's image opens the details screen for a result. A reply holding a
 * null entry must leave that list with no adapter and show the no-connection dialog.
 */
package pl.melvalix.melvalix;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Screens no code of the app opens: registered in the manifest, started from an intent. */
public class UnopenedScreensTest extends HostedCase {

    /**
     * Used both for package-manager lookups and, through its shadow, for reading the intents the
     * screens start.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * resolveActivity gives null when no manifest entry matches the explicit component, so a
     * missing registration fails here with the class name, before the screen is started.
     */
    private <T extends Activity> T startRegistered(Class<T> screen, Intent intent) {
        assertNotNull(screen.getSimpleName() + " in the manifest",
                app.getPackageManager().resolveActivity(new Intent(app, screen), 0));
        return start(screen, intent);
    }

    @Test
    public void advertScreenNavigatesWithTheToken() {
        AdvertActivity advert = startRegistered(AdvertActivity.class, new Intent().putExtra("AccessToken", "t-123"));
        assertEquals("Wynajem", advert.getSupportActionBar().getTitle().toString());
        BottomNavigationView navigation = advert.findViewById(R.id.navigation);
        assertTrue(navigation.getMenu().getItem(0).isChecked());

        // The three arrays are parallel by index. Tab i must open opens[i] with Mode modes[i]: the
        // coupons and advert tabs both open CouponsActivity and differ only by Mode ("Advert"
        // against none). A null entry means the extra must be absent, since getStringExtra returns
        // null for a missing key.
        int[] tabs = {R.id.navigation_home, R.id.navigation_coupons, R.id.navigation_advert, R.id.navigation_options};
        Class<?>[] opens = {HomeActivity.class, CouponsActivity.class, CouponsActivity.class, OptionsActivity.class};
        String[] modes = {null, null, "Advert", null};
        // All clicks go to the same screen. Each started intent is read right after its click, so
        // every intent is matched to the tab that started it.
        for (int i = 0; i < tabs.length; i++) {
            click(advert, tabs[i]);
            Intent next = shadowOf(app).getNextStartedActivity();
            assertEquals(opens[i].getName(), next.getComponent().getClassName());
            assertEquals("t-123", next.getStringExtra("AccessToken"));
            assertEquals(modes[i], next.getStringExtra("Mode"));
        }
        // Checked once, after all four clicks: the advert screen ends up finishing.
        assertTrue(advert.isFinishing());
    }

    @Test
    public void regulationsScreenShowsThePageUnderItsName() {
        RegulationsActivity page = startRegistered(RegulationsActivity.class, new Intent()
                .putExtra("name", "Regulamin").putExtra("https", "https://app.example/regulamin.html"));
        assertEquals("Regulamin", page.getSupportActionBar().getTitle().toString());
        WebView web = page.findViewById(R.id.webViewer);
        assertEquals("https://app.example/regulamin.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void howWorkListsEntriesAndARowOpensItsDetails() throws Exception {
        // A token issued for a known login lets the list request pass the session check. The same
        // string is later compared with what the request carried.
        String token = api.tokenFor("500100200");
        final HowWorkActivity how = startRegistered(HowWorkActivity.class, new Intent().putExtra("AccessToken", token));
        final ListView list = how.findViewById(R.id.howWorkListView);
        // The list is filled only after the server's reply, so the test waits for an adapter
        // holding exactly two rows before reading any.
        until(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() == 2;
            }
        });
        assertEquals("Jak to działa?", how.getSupportActionBar().getTitle().toString());
        // get(0) is the first recorded getActiveHowWork request, which must carry the token the
        // screen was started with.
        assertEquals(token, api.recorded("getActiveHowWork").get(0).getString("accessToken"));
        ListAdapter rows = list.getAdapter();
        // A null convertView makes the adapter build a fresh row view, independent of any layout
        // of the list.
        View first = rows.getView(0, null, list);
        assertTrue(texts(first).contains("Jak zbierać punkty\nPokaż kod QR"));
        assertTrue(texts(rows.getView(1, null, list)).contains("Jak wymienić punkty na kupon"));

        first.findViewById(R.id.coupons_all_image).performClick();
        // A started-for-result intent is expected with request code 1. Id is sent as the string
        // "41", not an int. getBooleanExtra defaults to false, so a missing hide flag fails its
        // assertion.
        ShadowActivity.IntentForResult opened = shadowOf(how).getNextStartedActivityForResult();
        assertEquals(1, opened.requestCode);
        assertEquals(CouponsAllDetailsActivity.class.getName(), opened.intent.getComponent().getClassName());
        assertEquals("41", opened.intent.getStringExtra("Id"));
        assertEquals(token, opened.intent.getStringExtra("AccessToken"));
        assertTrue(opened.intent.getBooleanExtra("HiddenBuyOptions", false));
        assertTrue(opened.intent.getBooleanExtra("HiddenContactOptions", false));
    }

    @Test
    public void howWorkWithAnEntryThatIsNoCouponShowsNoRowsAndSaysSo() throws Exception {
        // The reply is a success whose second entry is JSON null. The expected outcome is no
        // adapter at all rather than a one-row list: one bad entry must discard the whole reply.
        serveOnly(new JSONObject().put("status", true)
                .put("couponsAll", new JSONArray().put(PointsActionsTest.coupon(41)).put(JSONObject.NULL)).toString());
        HowWorkActivity how = startRegistered(HowWorkActivity.class, new Intent().putExtra("AccessToken", "token"));
        dialogWith(how.getString(R.string.noServerConnectionText));
        assertNull(((ListView) how.findViewById(R.id.howWorkListView)).getAdapter());
    }
}
