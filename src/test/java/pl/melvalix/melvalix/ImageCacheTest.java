/*
 * Checks that the app keeps downloaded pictures in its SQLite base "Punkty" and reuses them
 * instead of asking the API again. The seven home file pictures land in FILES_DETAILS and a coupon
 * picture in FILES, counted through rows(), while the requests api recorded show that a second
 * visit fetches nothing. The Options menu item that clears the base makes the pictures come from
 * the API again. A lowered baseSizeLimit shows the oldest blobs across both tables giving way
 * first.
 */
package pl.melvalix.melvalix;

import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import standin.Host;

import static org.junit.Assert.assertEquals;

public class ImageCacheTest extends HostedCase {

    /** Rows of a table of the app's picture base "Punkty" (0 when it does not exist yet). */
    private static long rows(String table) {
        // openOrCreateDatabase makes an empty base if the app has not made one yet, and
        // queryNumEntries then throws on the missing table, which the catch turns into 0.
        SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("Punkty", Context.MODE_PRIVATE, null);
        try {
            return DatabaseUtils.queryNumEntries(db, table);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /**
     * Opens the home screen and waits for its seven file rows. Seven is the number of home files
     * the API serves, so later counts of blob requests are multiples of seven.
     */
    private HomeActivity home(String token) throws Exception {
        final HomeActivity home = start(HomeActivity.class, new Intent().putExtra("AccessToken", token));
        final ListView files = home.findViewById(R.id.home_more_file_list);
        until(() -> files.getChildCount() == 7);
        return home;
    }

    @Test
    public void homePicturesAreKeptAndShownFromTheBaseUntilOptionsClearsIt() throws Exception {
        String token = api.tokenFor("500100200");
        home(token);
        until(() -> rows("FILES_DETAILS") == 7);
        // Each of the seven files was fetched exactly once.
        assertEquals(7, api.recorded("getCouponsFilesBlobById").size());

        HomeActivity again = home(token);
        // The condition never holds, so this only runs the main thread and pending requests for
        // one second. Any request the second visit would make has time to be recorded before it is
        // counted.
        Host.settle(() -> false, 1000);
        assertEquals(7, api.recorded("getCouponsFilesBlobById").size());
        ListView files = again.findViewById(R.id.home_more_file_list);
        // the picture decoded from the base, not one Picasso brought
        assertEquals(BitmapDrawable.class, ((ImageView) files.getChildAt(0).findViewById(R.id.files_all_image)).getDrawable().getClass());

        OptionsActivity options = start(OptionsActivity.class, new Intent().putExtra("AccessToken", token));
        menu(options, R.id.item_deleteTemp);
        // Checked right after the tap with no wait, so the test expects clearing to finish within
        // the menu action.
        assertEquals(0, rows("FILES_DETAILS"));
        home(token);
        // 7 from the first visit plus 7 fetched again after clearing gives 14.
        until(() -> api.recorded("getCouponsFilesBlobById").size() == 14);
    }

    @Test
    public void couponPictureIsKeptUnderItsSha1AndShownFromTheBase() throws Exception {
        String token = api.tokenFor("500100200");
        Intent coupon = new Intent().putExtra("AccessToken", token).putExtra("Id", "1").putExtra("Name", "Kawa gratis");
        start(CouponsAllDetailsActivity.class, coupon);
        until(() -> rows("FILES") == 1);
        // The app asks for the picture by the coupon's imageSha1, the key it keeps it under.
        assertEquals(api.item(1).getString("imageSha1"), api.recorded("getCouponsBlobBySha1").get(0).getString("couponSha1"));

        CouponsAllDetailsActivity again = start(CouponsAllDetailsActivity.class, coupon);
        final ImageView picture = again.findViewById(R.id.coupons_all_details_image);
        until(() -> picture.getDrawable() instanceof BitmapDrawable);
        // Still one request after the second open: the picture came from FILES.
        assertEquals(1, api.recorded("getCouponsBlobBySha1").size());
    }

    @Test
    public void sizeIsShownInMegabytesAndTheOldestBlobsGiveWayAboveTheLimit() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // 256 * 1024 single-byte characters are 0.25 MB. "a" holds 0.25 and "d" holds 0.5, so the
        // toast shows 0.75 MB.
        char[] quarter = new char[256 * 1024];
        Arrays.fill(quarter, 'A');
        String blob = new String(quarter);
        PointsActions.saveFilesToBase("a", blob, context);
        PointsActions.saveFilesDetailsToBase("d", blob + blob, context);
        OptionsActivity options = start(OptionsActivity.class, new Intent().putExtra("AccessToken", api.tokenFor("500100200")));
        menu(options, R.id.item_sizeTemp);
        assertEquals(String.format("%.02f MB", 0.75f), ShadowToast.getTextOfLatestToast());

        // The limit is static and outlives the test, so it is restored in finally.
        Float limit = PointsActions.baseSizeLimit;
        try {
            PointsActions.baseSizeLimit = 1f;
            PointsActions.saveFilesToBase("b", blob + blob, context); // 0.75 MB held: all stay
            assertEquals(2, rows("FILES"));
            PointsActions.saveFilesToBase("c", blob, context);        // 1.25 MB held: the oldest go
            // A dropped id reads back as "". Both "a" in FILES and "d" in FILES_DETAILS go, so age
            // is judged across both tables.
            assertEquals("", PointsActions.getFileById("a", context));
            assertEquals("", PointsActions.getFileDetailsById("d", context));
            assertEquals(blob + blob, PointsActions.getFileById("b", context));
            assertEquals(blob, PointsActions.getFileById("c", context));
        } finally {
            PointsActions.baseSizeLimit = limit;
        }
    }
}
