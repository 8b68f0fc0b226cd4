/*
 * Checks the picture viewer opened from the home file list and from a coupon's contact tab. The
 * first test pages through the seven home files with the right and left arrows. It checks the
 * "n/7" counter, the header, whether the link button shows, and that an http link leaves the app
 * as an ACTION_VIEW intent. The second expects a contact file to hide the counter and to show its
 * text link in a dialog instead.
 */
package pl.melvalix.melvalix;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ImageViewActivityTest extends CouponsCase {

    @Test
    public void homeFilesPageWithHeadersAndOpenHttpLinks() throws Exception {
        HomeActivity home = start(HomeActivity.class, new Intent().putExtra("AccessToken", api.tokenFor(USER)));
        final ListView files = home.findViewById(R.id.home_more_file_list);
        // getCount counts the adapter's items, so all seven are loaded even if fewer rows fit on
        // screen.
        until(new Callable<Boolean>() {
            public Boolean call() {
                return files.getCount() == 7;
            }
        });
        tapRow(files, 0);
        ImageViewActivity viewer = open(home, ImageViewActivity.class);
        assertEquals("1/7", text(viewer, R.id.imageCenterText));
        assertEquals("Nowości w programie", text(viewer, R.id.imageHeaderText));
        assertEquals("Więcej", text(viewer, R.id.imageViewLinkButton));
        click(viewer, R.id.imageViewLinkButton);
        // The viewer's own shadow records the browser intent its link button started.
        Intent web = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://example.com/nowosci", web.getDataString());

        click(viewer, R.id.imageActionRight);
        assertEquals("2/7", text(viewer, R.id.imageCenterText));
        assertEquals("Kupon tygodnia", text(viewer, R.id.imageHeaderText));
        // The second file has no link, so its button is gone. Paging back to the first one shows
        // it again.
        assertEquals(View.GONE, viewer.findViewById(R.id.imageViewLinkButton).getVisibility());
        click(viewer, R.id.imageActionLeft);
        assertEquals("1/7", text(viewer, R.id.imageCenterText));
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.imageViewLinkButton).getVisibility());
    }

    @Test
    public void couponContactFileWithATextLinkShowsItInADialog() throws Exception {
        CouponsActivity hub = coupons("Coupons", USER);
        row(hub.<ListView>findViewById(R.id.couponsListView), "Druga kawa gratis").performClick();
        CouponsAllDetailsActivity d = details(hub);
        tab(d, 1);
        tapRow(d.<ListView>findViewById(R.id.coupons_files_contact_list), 0);
        ImageViewActivity viewer = open(d, ImageViewActivity.class);
        // The counter is hidden for this contact file.
        assertEquals(View.GONE, viewer.findViewById(R.id.imageCenterText).getVisibility());
        assertEquals("Jak do nas trafić", text(viewer, R.id.imageHeaderText));
        assertEquals("Dojazd", text(viewer, R.id.imageViewLinkButton));
        click(viewer, R.id.imageViewLinkButton);
        // The link holds plain text, not an address, so it opens a dialog and not a browser.
        dialogWith("Wejście od podwórza, pierwsze piętro.");
    }
}
