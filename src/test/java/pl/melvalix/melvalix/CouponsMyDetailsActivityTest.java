/*
 * Redeems a bought, still-valid coupon. The path goes hub, then details screen, then the redeem
 * screen, each opened for a result. After the confirm dialog, the test checks the success dialog's
 * background colour, the sound played, and the account change in api. The results are then
 * delivered back up the chain, so the hub reloads and shows both bought coupons as used.
 */
package pl.melvalix.melvalix;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.util.TypedValue;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import java.util.EnumSet;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class CouponsMyDetailsActivityTest extends CouponsCase {

    @Test
    public void boughtCouponIsShownAndRedeemedAfterConfirming() throws Exception {
        final CouponsActivity hub = coupons("Coupons", USER);
        final ListView list = hub.findViewById(R.id.couponsListView);
        // The "Kupon ważny do: " prefix marks a bought coupon that is still valid.
        row(list, "Kupon ważny do: ").performClick();
        CouponsAllDetailsActivity d = details(hub);
        Intent detailsIntent = opened;
        // For a valid bought coupon the third tab is Zrealizuj kupon.
        assertEquals("Opis|Kontakt|Zrealizuj kupon", tabs(d));
        String validUntil = text(d, R.id.all_availableInfo_details);
        // The expiry is shown as two-digit day and month, a four-digit year, and a time with
        // seconds.
        assertTrue(validUntil, validUntil.matches("Kupon ważny do: \\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d:\\d\\d"));

        tab(d, 2);
        assertEquals("Pokaż kupon", text(d, R.id.button_coupons_details_get));
        click(d, R.id.button_coupons_details_get);
        final CouponsMyDetailsActivity my = open(d, CouponsMyDetailsActivity.class);
        Intent myIntent = opened;
        assertEquals("Kawa gratis", my.getSupportActionBar().getTitle());
        // The redeem screen repeats the expiry text shown on the details screen.
        assertEquals(validUntil, text(my, R.id.p_my_availableInfo));

        final ShadowMediaPlayer[] sound = new ShadowMediaPlayer[1];
        // The listener records the shadow of every MediaPlayer created after this line, so it must
        // be set before the redeem click. The one-element array lets the anonymous class store it.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                sound[0] = shadow;
            }
        });
        click(my, R.id.delete_coupons_image);
        press(dialogWith("Czy jesteś pewien, że chcesz zrealizować ten kupon?"), OK);
        Dialog done = dialogWith("Kupon został zrealizowany.");
        TypedValue background = new TypedValue();
        // Resolves the dialog theme's window background in order to compare its colour.
        done.getContext().getTheme().resolveAttribute(android.R.attr.windowBackground, background, true);
        assertEquals("DeleteCouponOkDialog", my.getColor(R.color.couponOkBackground), background.data);
        assertEquals(DataSource.toDataSource("android.resource://" + my.getPackageName() + "/" + R.raw.dzwiek), sound[0].getDataSource());
        // Accepting either STARTED or END tolerates playback having already finished.
        assertTrue("sound played", EnumSet.of(State.STARTED, State.END).contains(sound[0].getState()));
        // Entry 1 of the account's bought array is coupon 1002, and its activeStatus is 1 after
        // redeeming.
        JSONObject used = api.account(USER).getJSONArray("bought").getJSONObject(1);
        assertEquals(1002, used.getInt("id"));
        assertEquals(1, used.getInt("activeStatus"));

        press(done, OK);
        // Results travel back one level at a time: from the redeem screen to details, then from
        // details to the hub.
        deliver(my, d, myIntent);
        deliver(d, hub, detailsIntent);
        until(new Callable<Boolean>() {
            public Boolean call() {
                return api.recorded("getCouponsMy").size() == 2 && !showing();
            }
        });
        // Three pieces from split mean two occurrences of the used prefix.
        assertEquals("both bought coupons used", 3, listed(list).split("Kupon wykorzystano: ").length);
    }
}
