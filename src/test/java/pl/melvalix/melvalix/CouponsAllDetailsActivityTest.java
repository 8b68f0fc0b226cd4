/*
 * Covers the shared coupon details screen in three situations. First it is opened as the
 * how-it-works page from home, where it is stripped down to one description tab and pictures. Next
 * it is opened with an id of 999, where selecting the third tab must still move the pager. Last it
 * is opened as a catalogue coupon that is bought. A purchase is refused when the balance is below
 * the price and allowed when the balance exactly equals it. catalogue starts the screen with the
 * extras the hub would pass and waits until a description shows.
 */
package pl.melvalix.melvalix;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class CouponsAllDetailsActivityTest extends CouponsCase {

    @Test
    public void howItWorksFromHomeShowsOnlyTheTextAndPictures() throws Exception {
        // The home screen loads asynchronously, so the test waits until the login is displayed
        // before pressing the how-it-works button.
        final HomeActivity home = start(HomeActivity.class, new Intent().putExtra("AccessToken", api.tokenFor(USER)));
        until(new Callable<Boolean>() {
            public Boolean call() {
                return text(home, R.id.loginView).equals(USER);
            }
        });
        click(home, R.id.howWork_button);
        CouponsAllDetailsActivity d = details(home);
        // The details screen fetches the how-it-works entry with couponId 41.
        assertEquals(41, api.recorded("getActiveHowWorkById").get(0).getInt("couponId"));
        assertEquals("Jak to działa?", d.getSupportActionBar().getTitle());
        // The tab strip, the image and the coupon info row are hidden, and only Opis exists.
        assertEquals(View.GONE, d.findViewById(R.id.tablayout_coupons_details).getVisibility());
        assertEquals("Opis", tabs(d));
        assertEquals(View.GONE, d.findViewById(R.id.coupons_all_details_image).getVisibility());
        assertEquals(View.GONE, d.findViewById(R.id.linear_details_coupon_l).getVisibility());
        // The description field is empty and the text sits in the end field, which is why loaded()
        // waits on the two fields' combined length.
        assertEquals("", text(d, R.id.coupons_details_descriptions));
        assertTrue(text(d, R.id.coupons_details_descriptions_end).startsWith("Pokaż kod QR z ekranu głównego"));
        // Both pictures of the entry are listed.
        assertEquals(2, ((ListView) d.findViewById(R.id.coupons_files_list)).getCount());
    }

    @Test
    public void tabsOfACouponThatDidNotComeBuildNoPage() throws Exception {
        final CouponsAllDetailsActivity d = start(CouponsAllDetailsActivity.class, new Intent().putExtra("AccessToken", api.tokenFor(USER))
                .putExtra("Name", "Kawa gratis").putExtra("Id", "999").putExtra("UserBuyCoupons", false));
        // The wait lasts until the coupon request is recorded and no dialog is left open.
        until(() -> !api.recorded("getActiveCouponsAllById").isEmpty() && !showing());
        tab(d, 2);
        // The pager still moves to position 2 when its tab is tapped.
        assertEquals(2, ((ViewPager) d.findViewById(R.id.viewPagerCouponsDetails)).getCurrentItem());
    }

    /** CouponsAllDetailsActivity as CouponsActivity opens a catalogue coupon. */
    private CouponsAllDetailsActivity catalogue(String login, String id, String name) throws Exception {
        // Uses the extras the hub passes for a catalogue coupon, with UserBuyCoupons false, and
        // returns once loaded() sees a description.
        return loaded(start(CouponsAllDetailsActivity.class, new Intent().putExtra("AccessToken", api.tokenFor(login))
                .putExtra("Name", name).putExtra("Id", id).putExtra("UserBuyCoupons", false)));
    }

    @Test
    public void buyingNeedsAtLeastTheCouponsPoints() throws Exception {
        CouponsAllDetailsActivity poor = catalogue("500200300", "1", "Kawa gratis");
        assertEquals("40.00", text(poor, R.id.points_couponsDetails));
        // A balance of 40.00 minus the price of 120.00 gives -80.00 after the purchase.
        assertEquals("-80.00", text(poor, R.id.points_couponsDetailsAfterBuy));
        tab(poor, 2);
        click(poor, R.id.button_coupons_details_get);
        Dialog refused = dialogWith("Nie masz wystarczającej ilości punktów");
        assertTrue(dialogText().contains("Brak punktów"));
        // The negative button dismisses the refusal, and no buyCoupons request is made.
        press(refused, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(api.recorded("buyCoupons").isEmpty());

        CouponsAllDetailsActivity exact = catalogue("500300400", "2", "Pizza -20%");
        // A balance of 300.00 against a price of 300.00 leaves 0.00, so buying with exactly enough
        // points is allowed.
        assertEquals("0.00", text(exact, R.id.points_couponsDetailsAfterBuy));
        tab(exact, 2);
        click(exact, R.id.button_coupons_details_get);
        press(dialogWith("wymienić 300.00 punktów na kupon?"), OK);
        press(dialogWith("jest Twój"), OK);
        assertEquals("0.00", api.points("500300400"));
    }
}
