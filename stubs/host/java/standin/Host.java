/*
 * Host part: what Android itself does for the app and Robolectric, the app's host here, does not.
 * Used by the start command (StartApp) and by the tests' shared setup.
 */
package standin;

import android.app.Application;
import android.content.ContentProviderClient;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import pl.melvalix.melvalix.PointsActions;
import pl.melvalix.melvalix.R;

public class Host {

    /** Starts the API stand-in and points the app's server addresses at it, then does Android's part of the start. */
    public static ApiStandIn prepare() throws Exception {
        ApiStandIn api = ApiStandIn.start();
        String base = api.baseUrl();
        PointsActions.homeURL = base;
        PointsActions.apiURL = base + "/DiscountsApi.php";
        PointsActions.couponsImageURL = base + "/ShowCouponsImage.php";
        PointsActions.couponsBuyImageURL = base + "/ShowBuyCouponsImage.php";
        PointsActions.couponsFileImageURL = base + "/ShowCouponsDetailsImage.php";
        PointsActions.couponsBuyFileImageURL = base + "/ShowBuyCouponsDetailsImage.php";

        Application app = RuntimeEnvironment.getApplication();
        // Android creates content providers at process start (Picasso's gives it its context).
        ContentProviderClient picasso = app.getContentResolver().acquireContentProviderClient(app.getPackageName() + ".com.squareup.picasso");
        if (picasso != null) {
            picasso.close();
        }
        // Android decodes the app's sounds; Robolectric plays them once it knows their length.
        for (Field sound : R.raw.class.getFields()) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + sound.getInt(null)),
                    new ShadowMediaPlayer.MediaInfo(100, 0));
        }
        return api;
    }

    /** Runs the main thread's work while background requests finish, until done answers true or timeoutMillis passes. */
    public static boolean settle(Callable<Boolean> done, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(250, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (done.call()) {
                return true;
            }
            Thread.sleep(25);
        }
        ShadowLooper.idleMainLooper();
        return done.call();
    }
}
