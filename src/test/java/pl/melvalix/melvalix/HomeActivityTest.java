/*
 * Starts the home screen for a seeded user and checks its content: the login, the QR code decoded
 * back to the login, the formatted balance, labels taken from server settings, and the update
 * notice with its link. It then taps each of the seven rows in the file list. A plain file opens
 * the viewer, and an open URL goes to an outside app. The '#' rows open a linked coupon or advert,
 * while the '@' row opens a gallery. The last two intents are inspected for their Id and flag
 * extras.
 */
package pl.melvalix.melvalix;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeActivityTest extends HostedCase {

    @Test
    public void homeShowsLoginQrPointsLabelsNoticeAndOpensFiles() throws Exception {
        // The settings are set before start, so they are part of what the home screen loads.
        api.setting("newVersionAvailable", true);
        api.setting("HowWorksName", "Jak zbierać?");
        final HomeActivity home = start(HomeActivity.class, new Intent().putExtra("AccessToken", api.tokenFor("500100200")));
        final ListView files = home.findViewById(R.id.home_more_file_list);
        // The wait lasts until the adapter is set and all seven file rows exist.
        until(() -> files.getAdapter() != null && files.getChildCount() == 7);

        assertEquals("500100200", text(home, R.id.loginView));
        // qrText decodes the displayed bitmap, so this checks the encoded content, not just the
        // picture.
        assertEquals("500100200", qrText((ImageView) home.findViewById(R.id.loginQRView)));
        assertEquals("1 250.00", text(home, R.id.pointsView));
        assertEquals("Historia punktów", text(home, R.id.pointsHistoryHome_button));
        assertEquals("Jak zbierać?", text(home, R.id.howWork_button));
        assertEquals("Zbieraj punkty u partnerów i wymieniaj je na kupony rabatowe.", text(home, R.id.home_more_contact));

        TextView notice = home.findViewById(R.id.newVersionAvailableText);
        assertEquals(View.VISIBLE, notice.getVisibility());
        assertTrue(notice.getText().toString().startsWith("Dostępna jest nowsza wersja aplikacji."));
        ((Spanned) notice.getText()).getSpans(0, notice.length(), ClickableSpan.class)[0].onClick(notice);
        assertEquals("https://example.com/aplikacja/najnowsza", next().getDataString());

        // a plain file opens the viewer at its place, a long open url goes outside
        files.performItemClick(files.getChildAt(0), 0, 0);
        ImageViewActivity viewer = follow(ImageViewActivity.class);
        assertEquals("Nowości w programie", text(viewer, R.id.imageHeaderText));
        assertEquals("1/7", text(viewer, R.id.imageCenterText));
        // Row 6 carries an open URL and starts an outside intent instead of the viewer.
        files.performItemClick(files.getChildAt(6), 6, 0);
        assertEquals("https://example.com/promocje", next().getDataString());

        // '#' opens the linked coupon and the linked advert, '@' the linked gallery
        files.performItemClick(files.getChildAt(1), 1, 0);
        CouponsAllDetailsActivity coupon = follow(CouponsAllDetailsActivity.class);
        assertEquals("Kawa gratis", coupon.getSupportActionBar().getTitle().toString());
        until(() -> api.recorded("getActiveCouponsAllById").size() == 1);
        // Row 1 links coupon 1, which the details screen fetches with getActiveCouponsAllById.
        assertEquals(1, api.recorded("getActiveCouponsAllById").get(0).getInt("couponId"));

        files.performItemClick(files.getChildAt(2), 2, 0);
        final ImageViewActivity advert = follow(ImageViewActivity.class);
        until(() -> text(advert, R.id.pointsForOpenButton).equals("KLIKNIJ +5.00"));
        // The linked advert's id is sent as the string "21".
        assertEquals("21", api.recorded("getActiveAdvertById").get(0).getString("couponId"));
        assertEquals("Mieszkanie 2 pokoje, Mokotów", text(advert, R.id.imageHeaderText));

        files.performItemClick(files.getChildAt(3), 3, 0);
        Intent where = next();
        assertEquals("31", where.getStringExtra("Id"));
        // Row 3 opens entry 31 with the buy options hidden.
        assertTrue(where.getBooleanExtra("HiddenBuyOptions", false));
        files.performItemClick(files.getChildAt(4), 4, 0);
        Intent howItWorks = next();
        assertEquals("42", howItWorks.getStringExtra("Id"));
        // Row 4 opens entry 42 with the contact options hidden.
        assertTrue(howItWorks.getBooleanExtra("HiddenContactOptions", false));

        files.performItemClick(files.getChildAt(5), 5, 0);
        ImageViewActivity gallery = follow(ImageViewActivity.class);
        assertEquals("1. Pokaż kod QR przy kasie", text(gallery, R.id.imageHeaderText));
        // The gallery row opens the viewer on its two pictures.
        assertEquals("1/2", text(gallery, R.id.imageCenterText));
    }

    /**
     * Takes the next intent started anywhere in the application, whichever activity started it.
     */
    private static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Reads the QR code as a scanner at the till would: dark modules on a light ground. */
    static String qrText(ImageView view) throws Exception {
        // The cast assumes the QR view holds a BitmapDrawable.
        Bitmap qr = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int w = qr.getWidth(), h = qr.getHeight();
        int[] px = new int[w * h];
        qr.getPixels(px, 0, w, 0, 0, w, h);
        for (int i = 0; i < px.length; i++) {
            // Only pure black stays dark; every other pixel becomes white, so the reader sees a
            // strict two-tone image.
            px[i] = px[i] == Color.BLACK ? Color.BLACK : Color.WHITE;
        }
        // HybridBinarizer thresholds the luminance and QRCodeReader decodes it, throwing an
        // exception if no code is found.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, px)))).getText();
    }
}
