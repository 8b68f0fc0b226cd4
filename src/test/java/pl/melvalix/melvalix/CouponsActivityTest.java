/*
 * Drives the coupon hub in two modes. In advert mode the hub lists three adverts. Each advert
 * opens in the picture viewer, where paging left and right changes the reward shown on the points
 * button, and each advert can be paid only once. In coupon mode the hub lists catalogue coupons
 * and bought ones together; one catalogue coupon is bought with points, and the refreshed list is
 * checked after the details screen's result comes back. Because loading runs asynchronously, every
 * wait polls with until, and each child's result is handed back with deliver.
 */
package pl.melvalix.melvalix;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import org.junit.Test;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CouponsActivityTest extends CouponsCase {

    @Test
    public void advertsPageInTheViewerAndPayPointsOnce() throws Exception {
        // Advert mode loads the list through getActiveAdvert, and coupons() waits for that
        // request, the closed dialog and some rows.
        CouponsActivity hub = coupons("Advert", USER);
        assertEquals("Wynajem", hub.getSupportActionBar().getTitle());
        ListView list = hub.findViewById(R.id.couponsListView);
        assertEquals(3, list.getCount());
        // row throws when no row shows the text, so these two lines assert that both other adverts
        // are listed.
        row(list, "Kawalerka, Wola");
        row(list, "Dom z ogrodem, Piaseczno");

        row(list, "Mieszkanie 2 pokoje, Mokotów").performClick();
        // open checks that the hub started ImageViewActivity for a result and starts it from a
        // copy of that intent. The original intent is kept for deliver later.
        final ImageViewActivity viewer = open(hub, ImageViewActivity.class);
        Intent advertIntent = opened;
        final Button points = viewer.findViewById(R.id.pointsForOpenButton);
        // The points button fills in asynchronously, so the test polls until it shows the first
        // advert's 5.00 reward and is enabled.
        until(new Callable<Boolean>() {
            public Boolean call() {
                return points.getText().toString().equals("KLIKNIJ +5.00") && points.isEnabled();
            }
        });
        assertEquals("1/3", text(viewer, R.id.imageCenterText));
        assertEquals("Mieszkanie 2 pokoje, Mokotów", text(viewer, R.id.imageHeaderText));
        // On page 1 of 3 there is no previous page, so left is disabled.
        assertFalse(viewer.findViewById(R.id.imageActionLeft).isEnabled());

        // Paging right shows the second advert, which has its own reward of 10.00.
        click(viewer, R.id.imageActionRight);
        assertEquals("2/3", text(viewer, R.id.imageCenterText));
        assertEquals("Kawalerka, Wola", text(viewer, R.id.imageHeaderText));
        until(new Callable<Boolean>() {
            public Boolean call() {
                return points.getText().toString().equals("KLIKNIJ +10.00") && points.isEnabled();
            }
        });
        click(viewer, R.id.advertInfoButton);
        press(dialogWith("28 m², po remoncie"), OK);

        points.performClick();
        press(dialogWith("Dodano 10.00 pkt."), OK);
        // 1 250.00 before plus 10.00 gives 1 260.00, shown with a space as the thousands
        // separator.
        assertEquals("1 260.00", api.points(USER));
        until(new Callable<Boolean>() {
            public Boolean call() {
                // After the payment the viewer fetches the advert again, the third
                // getActiveAdvertById request, after the first and second pages.
                return api.recorded("getActiveAdvertById").size() == 3 && points.getText().length() > 0;
            }
        });
        assertFalse("paid once: the button is off", points.isEnabled());
        // Going back to the unpaid first advert makes its 5.00 reward available again.
        click(viewer, R.id.imageActionLeft);
        until(new Callable<Boolean>() {
            public Boolean call() {
                return points.getText().toString().equals("KLIKNIJ +5.00") && points.isEnabled();
            }
        });
        points.performClick();
        press(dialogWith("Dodano 5.00 pkt."), OK);

        viewer.onBackPressed();
        // deliver asserts the viewer is finishing, then passes its result code and intent to the
        // hub as the reply to advertIntent.
        deliver(viewer, hub, advertIntent);
        until(new Callable<Boolean>() {
            public Boolean call() {
                // The hub reloads: a second getActiveAdvert and a second getAdvertPointsForOpen
                // request, with no progress dialog left open.
                return api.recorded("getActiveAdvert").size() == 2 && api.recorded("getAdvertPointsForOpen").size() == 2 && !showing();
            }
        });
        assertEquals("every advert paid: the tab is plain again", R.drawable.menu_advert_2, shadowOf(advertTab(hub).getIcon()).getCreatedFromResId());
        // The tab title is a plain string, not styled text.
        assertFalse(advertTab(hub).getTitle() instanceof Spanned);
    }

    @Test
    public void catalogueDetailsAndBuyingWithPoints() throws Exception {
        final CouponsActivity hub = coupons("Coupons", USER);
        assertEquals("Kupony", hub.getSupportActionBar().getTitle());
        final ListView list = hub.findViewById(R.id.couponsListView);
        // In coupon mode, catalogue coupons and bought coupons share one list.
        assertEquals("4 in the catalogue, 2 bought", 6, list.getCount());
        assertTrue(texts(row(list, "Druga kawa gratis")).contains("120.00 pkt"));
        assertTrue(texts(row(list, "Druga kawa gratis")).contains("Pozostało: 25 szt"));
        row(list, "Kupon wykorzystano: ");

        // The click goes to the row's details view, not to the row itself.
        row(list, "Druga kawa gratis").findViewById(R.id.coupons_all_details).performClick();
        CouponsAllDetailsActivity d = details(hub);
        Intent detailsIntent = opened;
        assertEquals("Kawa gratis", d.getSupportActionBar().getTitle());
        // An unbought catalogue coupon gets Pobierz rabat as its third tab.
        assertEquals("Opis|Kontakt|Pobierz rabat", tabs(d));
        assertEquals(View.VISIBLE, d.findViewById(R.id.coupons_all_details_image).getVisibility());
        assertEquals("120.00", text(d, R.id.all_points_details));
        assertEquals("Pozostało: 25 szt\nważny 14 dni po pobraniu", text(d, R.id.all_availableInfo_details));
        assertEquals("Druga kawa gratis przy zakupie dowolnej kawy.", text(d, R.id.coupons_details_descriptions));
        assertEquals("Kawiarnia Pod Zegarem, ul. Długa 5, Warszawa", text(d, R.id.coupons_details_contact));
        assertEquals(1, ((ListView) d.findViewById(R.id.coupons_files_list)).getCount());
        assertEquals(1, ((ListView) d.findViewById(R.id.coupons_files_contact_list)).getCount());
        assertEquals("1 250.00", text(d, R.id.points_couponsDetails));
        // Balance 1 250.00 minus price 120.00 gives 1130.00, and this field has no thousands
        // space.
        assertEquals("1130.00", text(d, R.id.points_couponsDetailsAfterBuy));

        tab(d, 2);
        click(d, R.id.button_coupons_details_get);
        press(dialogWith("wymienić 120.00 punktów na kupon?"), OK);
        press(dialogWith("jest Twój"), OK);
        // The balance falls by 120 to 1 130.00, and item 1's stock falls from 25 to 24.
        assertEquals("1 130.00", api.points(USER));
        assertEquals(24, api.item(1).getInt("available"));

        deliver(d, hub, detailsIntent);
        until(new Callable<Boolean>() {
            public Boolean call() {
                // After the result is delivered the hub reloads, and the list grows from 6 to 7
                // rows as the new bought coupon joins.
                return list.getCount() == 7 && !showing();
            }
        });
        assertTrue(texts(row(list, "Pozostało: 24 szt")).contains("Kawa gratis"));
        // split yields one more piece than there are occurrences of the prefix, hence the minus 1.
        assertEquals("the new one and the seeded valid one", 2, listed(list).split("Kupon ważny do: ").length - 1);
    }
}
