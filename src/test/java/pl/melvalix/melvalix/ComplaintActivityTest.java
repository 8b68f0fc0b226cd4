/*
 * Follows one complaint about a used coupon from the coupon hub to the details screen, then into
 * the complaint form. The form is checked at two gates: an empty text and an unticked regulations
 * box. The regulations link is also tested. The send then passes a confirm dialog and an accept
 * dialog. Afterwards the request recorded by api and the result the form hands back are checked.
 */
package pl.melvalix.melvalix;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ComplaintActivityTest extends CouponsCase {

    @Test
    public void complaintOnAUsedCouponIsSentAndAnswered() throws Exception {
        CouponsActivity hub = coupons("Coupons", USER);
        // The "Kupon wykorzystano: " prefix marks a used bought coupon, and clicking the row
        // starts the details screen for a result.
        row(hub.<ListView>findViewById(R.id.couponsListView), "Kupon wykorzystano: ").performClick();
        CouponsAllDetailsActivity d = details(hub);
        // For a used coupon the third tab is Reklamacje rather than a buy or redeem tab.
        assertEquals("Opis|Kontakt|Reklamacje", tabs(d));
        assertTrue(text(d, R.id.all_availableInfo_details).startsWith("Kupon wykorzystano: "));

        // Tab positions are zero-based, so 2 selects Reklamacje, and its button then reads Napisz.
        tab(d, 2);
        assertEquals("Napisz", text(d, R.id.button_coupons_details_get));
        click(d, R.id.button_coupons_details_get);
        ComplaintActivity c = open(d, ComplaintActivity.class);
        assertEquals("Reklamacja kuponu", c.getSupportActionBar().getTitle());
        assertEquals(USER, text(c, R.id.complaint_user_login));

        click(c, R.id.complaintSendButton);
        // An empty text is refused with a toast, before any dialog appears.
        assertEquals("Treść reklamacji musi zawierać co najmniej 1 znak", ShadowToast.getTextOfLatestToast());
        ((EditText) c.findViewById(R.id.complaint_text)).setText("Pizzeria nie przyjęła kuponu.");
        click(c, R.id.complaintSendButton);
        // With text present but the regulations box unticked, a dialog refuses the send and no
        // sendComplaint request is made.
        press(dialogWith("Aby wysłać reklamację należy zaznaczyć"), OK);
        assertTrue(api.recorded("sendComplaint").isEmpty());

        // the regulations words of the box's label open the regulations
        Spanned label = (Spanned) ((TextView) c.findViewById(R.id.contact_acceptReg)).getText();
        // Characters 183 to 193 lie inside the clickable regulations words, and getSpans returns
        // spans overlapping that range. The first span is clicked with a null view.
        label.getSpans(183, 193, ClickableSpan.class)[0].onClick(null);
        Intent regulations = shadowOf(c).getNextStartedActivity();
        // The PDF is opened by URL with its MIME type set.
        assertEquals(PointsActions.homeURL + "/Regulamin_programu_punkty_rabatowe.pdf", regulations.getDataString());
        assertEquals("application/pdf", regulations.getType());

        // Clicking the label's view ticks the box.
        click(c, R.id.contact_acceptReg);
        click(c, R.id.complaintSendButton);
        press(dialogWith("Czy potwierdzasz chęć wysłania reklamacji?"), OK);
        press(dialogWith("Reklamacja została przyjęta."), OK);
        List<JSONObject> sent = api.recorded("sendComplaint");
        assertEquals(1, sent.size());
        // couponsId is sent as the string "1001", and complaintPhone carries the login.
        assertEquals("1001", sent.get(0).getString("couponsId"));
        assertEquals("Pizzeria nie przyjęła kuponu.", sent.get(0).getString("complaintText"));
        assertEquals(USER, sent.get(0).getString("complaintPhone"));
        assertTrue(sent.get(0).getBoolean("acceptReg"));
        assertTrue(c.isFinishing());
        // The form finishes and hands back result myCouponsReturn to the details screen that
        // opened it.
        assertEquals("myCouponsReturn", shadowOf(c).getResultIntent().getStringExtra("result"));
    }
}
