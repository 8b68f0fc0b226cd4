/*
 * Drives the options screen end to end against the test server held in api. It covers the contact
 * form, the zip and marketing-consent edits, order-call, the licence and document links,
 * notification sounds, logout, demo mode and click reporting. Each test starts a screen with an
 * AccessToken extra and then clicks views and menu items. It then checks the next started intent,
 * the dialog shown, or what the server recorded or stored for the account. Steps that wait on
 * server replies poll with until before asserting.
 */
package pl.melvalix.melvalix;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OptionsActivityTest extends HostedCase {

    /**
     * Pops the next activity intent the application started, or null when none is pending. Each
     * call consumes one intent, so calls must follow the clicks that started them, in order.
     */
    static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void contactFormUserZipAndMarketingConsentReachTheServer() throws Exception {
        String token = api.tokenFor("500100200");
        OptionsActivity options = start(OptionsActivity.class, new Intent().putExtra("AccessToken", token));

        // Opening the contact form from options passes coupon id "0", and the form sends the same
        // value as couponsId in the sendComplaint request.
        click(options, R.id.contactButton);
        ComplaintActivity contact = follow(ComplaintActivity.class);
        assertEquals("0", contact.getIntent().getStringExtra("CouponsId"));
        ((EditText) contact.findViewById(R.id.complaint_text)).setText("Proszę o kontakt.");
        click(contact, R.id.contact_acceptReg);
        click(contact, R.id.complaintSendButton);
        // After send, the latest dialog is confirmed with its positive button before the sent
        // message is expected.
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        dialogWith("Wiadomość została wysłana");
        JSONObject sent = api.recorded("sendComplaint").get(0);
        assertEquals("0", sent.getString("couponsId"));
        assertEquals("Proszę o kontakt.", sent.getString("complaintText"));

        click(options, R.id.usersDetailsButton);
        final UsersDetailsActivity details = follow(UsersDetailsActivity.class);
        // Waits for the account's stored zip to appear, so the edit starts from loaded data rather
        // than an empty view.
        until(() -> text(details, R.id.user_details_zip).equals("00-950"));
        click(details, R.id.changeUserZIPButton);
        EditText zip = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class);
        // The zip field inserts a dash after two digits, so "31" reads "31-". Deleting the range
        // 2..3 removes only the dash, and appending "-123" then gives "31-123" without a doubled
        // dash.
        zip.setText("31");
        assertEquals("31-", zip.getText().toString());
        zip.getText().delete(2, 3);   // backspace over the dash
        assertEquals("31", zip.getText().toString());
        zip.append("-123");
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        dialogWith("Zmiany zostały zapisane.");
        // The saved message is dismissed before the details screen is expected to be finishing.
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("31-123", api.account("500100200").getString("zip"));
        assertTrue(details.isFinishing());

        click(options, R.id.usersMarketingButton);
        final UsersDetailsActivity consent = follow(UsersDetailsActivity.class);
        final CheckBox box = consent.findViewById(R.id.userOptions_acceptMarketing);
        // The box starts ticked from the account, so one click unticks it and saving stores
        // acceptMarketing false. The zip check afterwards shows this save leaves the earlier zip
        // change in place.
        until(box::isChecked);
        click(consent, R.id.userOptions_acceptMarketing);
        click(consent, R.id.saveUserOptionsButton);
        dialogWith("Zmiany zostały zapisane.");
        assertFalse(api.account("500100200").getBoolean("acceptMarketing"));
        assertEquals("31-123", api.account("500100200").getString("zip"));
    }

    @Test
    public void orderCallLicencesDocumentsSoundsAndLogout() throws Exception {
        String token = api.tokenFor("500100200");
        // The token and saveLogin are stored first, so the logout at the end has values to clear.
        RuntimeEnvironment.getApplication().getSharedPreferences("Options", 0).edit()
                .putString("AccessToken", token).putBoolean("saveLogin", true).commit();
        final HomeActivity home = start(HomeActivity.class, new Intent().putExtra("AccessToken", token));
        // Waits until home reports the order-call option as visible before moving on to options.
        until(() -> PointsActions.getOrderCallVisibility(home));
        click(home, R.id.navigation_options);
        OptionsActivity options = follow(OptionsActivity.class);

        click(options, R.id.orderCallButton);
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        dialogWith("Zadzwonimy na numer 500100200");
        // The confirmation names the account's phone number, and the orderCall request carries the
        // same token.
        assertEquals(token, api.recorded("orderCall").get(0).getString("accessToken"));

        click(options, R.id.optionsLicenseButton);
        // The licence button and the licence menu item both open LicensesActivity. Each next()
        // consumes one started intent.
        assertEquals(LicensesActivity.class.getName(), next().getComponent().getClassName());
        menu(options, R.id.item_license);
        assertEquals(LicensesActivity.class.getName(), next().getComponent().getClassName());
        menu(options, R.id.item_regulations);
        // The document items open PDFs through ACTION_VIEW with type application/pdf, at paths
        // under the server base URL.
        Intent pdf = next();
        assertEquals(Intent.ACTION_VIEW, pdf.getAction());
        assertEquals("application/pdf", pdf.getType());
        assertEquals(api.baseUrl() + "/Regulamin_programu_punkty_rabatowe.pdf", pdf.getDataString());
        menu(options, R.id.item_privacy);
        pdf = next();
        assertEquals("application/pdf", pdf.getType());
        assertEquals(api.baseUrl() + "/Polityka_prywatnosci_programu_punkty_rabatowe.pdf", pdf.getDataString());
        menu(options, R.id.item_notification);
        assertEquals(NotificationSoundsActivity.class.getName(), next().getComponent().getClassName());

        // Logout removes the stored token and the saveLogin flag, and finishes the screen.
        menu(options, R.id.item_logout);
        SharedPreferences prefs = options.getSharedPreferences("Options", 0);
        assertNull(prefs.getString("AccessToken", null));
        assertFalse(prefs.contains("saveLogin"));
        assertTrue(options.isFinishing());
    }

    @Test
    public void demoOffersAnAccountInsteadOfTheForms() throws Exception {
        OptionsActivity options = start(OptionsActivity.class, new Intent().putExtra("AccessToken", "DEMO"));
        click(options, R.id.usersDetailsButton);
        // In demo mode the details button shows a dialog and starts nothing, which next()
        // returning null confirms.
        dialogWith("Ta funkcja działa po założeniu konta.");
        assertNull(next());

        click(options, R.id.createAccountFromDemo);
        assertEquals(RegisterActivity.class.getName(), next().getComponent().getClassName());
        assertTrue(options.isFinishing());
    }

    @Test
    public void tabAndMenuClicksAreReported() throws Exception {
        String token = api.tokenFor("500100200");
        OptionsActivity options = start(OptionsActivity.class, new Intent().putExtra("AccessToken", token));
        click(options, R.id.usersMarketingButton);
        menu(options, R.id.item_sizeTemp);
        menu(options, R.id.item_deleteTemp);
        // One tab button and two menu items are clicked, yet two tab reports are expected. The
        // wait lets both lists fill from asynchronous requests before they are read.
        until(() -> api.recorded("saveUsersHistoryTabsClick").size() == 2 && api.recorded("saveUsersHistoryOptionsMenuClick").size() == 2);

        List<JSONObject> tabs = api.recorded("saveUsersHistoryTabsClick"), menu = api.recorded("saveUsersHistoryOptionsMenuClick");
        // Reports keep their order: tab ids "5" then "9", and menu click ids "1" then "2" for the
        // two items in the order they were pressed.
        assertEquals("5", tabs.get(0).getString("tabsId"));
        assertEquals("9", tabs.get(1).getString("tabsId"));
        assertEquals(token, tabs.get(1).getString("accessToken"));
        assertEquals("1", menu.get(0).getString("clickId"));
        assertEquals("2", menu.get(1).getString("clickId"));
        assertEquals(token, menu.get(1).getString("accessToken"));
    }

    /**
     * Depth-first, pre-order search of a view tree for the first view of the given type, the root
     * included. It returns null when nothing matches. Here it finds the zip EditText inside the
     * dialog's decor view.
     */
    static <T> T find(android.view.View view, Class<T> kind) {
        if (kind.isInstance(view)) return kind.cast(view);
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                T found = find(((android.view.ViewGroup) view).getChildAt(i), kind);
                if (found != null) return found;
            }
        }
        return null;
    }
}
