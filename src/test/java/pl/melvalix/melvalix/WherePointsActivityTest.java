/*
 * Robolectric tests of the where-to-get-points list. The first opens it from the home screen with
 * an issued token and waits for two rows. It then checks each row's name, the hidden points view,
 * the details dialog text, and the contact buttons: the bakery's phone and e-mail are gone and its
 * www link opens a browser intent, while the station's www button is disabled. The second serves a
 * reply with a null entry and expects the no-connection dialog and no adapter.
 */
package pl.melvalix.melvalix;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WherePointsActivityTest extends HostedCase {

    @Test
    public void wherePointsListsPlacesWithDetailsAndContactButtons() throws Exception {
        HomeActivity home = start(HomeActivity.class, new Intent().putExtra("AccessToken", api.tokenFor("500100200")));
        click(home, R.id.wherePoints_button);
        WherePointsActivity where = follow(WherePointsActivity.class);
        final ListView list = where.findViewById(R.id.wherePoitnsListView);
        // Waits for laid-out child views, not only the adapter's count: getChildAt returns only
        // rows the ListView has laid out, so reading them earlier could give null.
        until(() -> list.getAdapter() != null && list.getChildCount() == 2);

        // Rows are taken by position: the bakery must come first and the station second.
        View bakery = list.getChildAt(0), station = list.getChildAt(1);
        assertEquals("Piekarnia Pod Lipą", ((TextView) bakery.findViewById(R.id.coupons_all_name)).getText().toString());
        assertEquals("Stacja paliw Na Rogatce", ((TextView) station.findViewById(R.id.coupons_all_name)).getText().toString());
        assertEquals(View.GONE, bakery.findViewById(R.id.coupons_all_points).getVisibility());

        bakery.findViewById(R.id.coupons_all_details).performClick();
        assertTrue(dialogText().contains("1 punkt za każde wydane 10 zł."));

        // For the bakery, the phone and e-mail buttons are expected gone while www works. For the
        // station, the www button is expected present but disabled rather than gone.
        assertEquals(View.GONE, bakery.findViewById(R.id.coupons_all_contactPhoneButton).getVisibility());
        assertEquals(View.GONE, bakery.findViewById(R.id.coupons_all_emailButton).getVisibility());
        bakery.findViewById(R.id.coupons_all_wwwButton).performClick();
        Intent www = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, www.getAction());
        assertEquals("https://example.com/piekarnia", www.getDataString());
        assertFalse(station.findViewById(R.id.coupons_all_wwwButton).isEnabled());
    }

    @Test
    public void aListWithAnEntryThatIsNoCouponShowsNoRowsAndSaysSo() throws Exception {
        // Apart from the JSON null entry, the reply has the same keys as a normal list reply, so
        // that null entry is the only thing wrong with it.
        serveOnly(new JSONObject().put("status", true).put("DemoSearchAndOptionsClickText", "")
                .put("couponsAll", new JSONArray().put(PointsActionsTest.coupon(31)).put(JSONObject.NULL)).toString());
        WherePointsActivity where = start(WherePointsActivity.class, new Intent().putExtra("AccessToken", "token"));
        dialogWith(where.getString(R.string.noServerConnectionText));
        // No adapter at all means the one valid coupon in the reply is not shown either.
        assertNull(((ListView) where.findViewById(R.id.wherePoitnsListView)).getAdapter());
    }
}
