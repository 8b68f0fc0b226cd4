/*
 * Drives the login screen through each way in: the start screen and form, password accounts that
 * pass, fail or are blocked, an account that also needs a PIN, a saved login that skips the form
 * until Options logs out, the demo, and the new login mode a server setting turns on. Accounts
 * differ by phone number. Results are read from screen texts, dialogs, the next started intent,
 * the "Options" preferences and the requests api recorded. Every successful login ends in
 * followAdverts, which requires the adverts screen in "Advert" mode with three list entries.
 */
package pl.melvalix.melvalix;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginActivityTest extends HostedCase {

    @Test
    public void startScreenShowsButtonsAndOpensTheLoginForm() throws Exception {
        final LoginActivity login = start(LoginActivity.class, new Intent(Intent.ACTION_MAIN));
        until(new Callable<Boolean>() {
            public Boolean call() {
                // "ZALOGUJ SIĘ" is the button text without the new login mode. With
                // newLoginVisibility on it reads "URUCHOM" instead.
                return text(login, R.id.loginButtonStart).equals("ZALOGUJ SIĘ");
            }
        });
        assertEquals(View.VISIBLE, login.findViewById(R.id.demoButton).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.loginLinear1).getVisibility());

        click(login, R.id.loginButtonStart);
        assertEquals(View.VISIBLE, login.findViewById(R.id.loginLinear1).getVisibility());
        // Back folds the form away and brings back the start button; it does not leave the screen.
        login.onBackPressed();
        assertEquals(View.GONE, login.findViewById(R.id.loginLinear1).getVisibility());
        assertEquals(View.VISIBLE, ((Button) login.findViewById(R.id.loginButtonStart)).getVisibility());

        // With no app for PDF documents, the rules link opens nothing and the screen stays.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        TextView rules = login.findViewById(R.id.regulationsInfoText);
        ((Spanned) rules.getText()).getSpans(0, rules.length(), ClickableSpan.class)[0].onClick(rules);
        assertFalse(login.isFinishing());
    }

    @Test
    public void goodCredentialsOpenTheAdvertsWrongOnesAndBlockedAreRefused() throws Exception {
        LoginActivity login = loginForm();
        logIn(login, "500100200", "zle-haslo");
        waitText(login, R.id.loginInfoText, "Błędne dane logowania");
        // peek leaves the queue untouched; null means the wrong password started no screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

        logIn(login, "500400500", "haslo123");
        dialogWith("Konto zostało zablokowane");
        // The blocked account shows a dialog, and the info line still reads the refusal.
        assertEquals("Błędne dane logowania", text(login, R.id.loginInfoText));

        logIn(login, "500100200", "haslo123");
        final CouponsActivity adverts = followAdverts();
        assertEquals("500100200", adverts.getIntent().getStringExtra("Login"));
        // 1250 points reach the adverts screen as "1 250.00": a space between thousands and two
        // decimals.
        assertEquals("1 250.00", adverts.getIntent().getStringExtra("Points"));
        // The checkbox was left unchecked, so nothing is saved.
        assertFalse(prefs().getBoolean("saveLogin", false));
    }

    @Test
    public void pinAccountAsksForThePinAndLogsInOnlyWithTheRightOne() throws Exception {
        LoginActivity login = loginForm();
        logIn(login, "500300400", "tajne456");
        answerPin("12");
        Dialog notice = dialogWith("co najmniej 4 znaki");
        ((AlertDialog) notice).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        answerPin("9999");
        waitText(login, R.id.loginInfoText, "Błędne dane logowania");
        // Request 0 is the password step and request 1 carries the PIN typed in the second dialog.
        assertEquals("9999", api.recorded("login").get(1).getString("loginPIN"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

        logIn(login, "500300400", "tajne456");
        answerPin("4321");
        assertEquals("500300400", followAdverts().getIntent().getStringExtra("Login"));
    }

    @Test
    public void savedLoginSkipsTheLoginUntilOptionsLogsOut() throws Exception {
        LoginActivity login = loginForm();
        ((CheckBox) login.findViewById(R.id.saveLoginData)).setChecked(true);
        logIn(login, "500100200", "haslo123");
        String token = followAdverts().getIntent().getStringExtra("AccessToken");
        assertEquals(token, prefs().getString("AccessToken", null));
        assertTrue(prefs().getBoolean("saveLogin", false));

        // With the token saved, the start screen goes straight to the adverts.
        start(LoginActivity.class, new Intent(Intent.ACTION_MAIN));
        CouponsActivity adverts = followAdverts();
        assertEquals(token, adverts.getIntent().getStringExtra("AccessToken"));

        ((BottomNavigationView) adverts.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_options);
        OptionsActivity options = follow(OptionsActivity.class);
        menu(options, R.id.item_logout);
        // Logout removes both keys, not only the flag.
        assertFalse(prefs().contains("AccessToken"));
        assertFalse(prefs().contains("saveLogin"));
        start(LoginActivity.class, new Intent(Intent.ACTION_MAIN));
        // The earlier follow calls used up the queue, so null means this start opened nothing and
        // the form stays.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void demoRunsWithTheDemoToken() throws Exception {
        LoginActivity login = start(LoginActivity.class, new Intent(Intent.ACTION_MAIN));
        click(login, R.id.demoButton);
        CouponsActivity adverts = followAdverts();
        assertEquals("DEMO", adverts.getIntent().getStringExtra("AccessToken"));
        // The demo login sends exactly one demoLoginSendEmail request.
        assertEquals(1, api.recorded("demoLoginSendEmail").size());

        ((BottomNavigationView) adverts.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_home);
        final HomeActivity home = follow(HomeActivity.class);
        waitText(home, R.id.demoVersionInfo, "To jest wersja demonstracyjna");
        TextView name = (TextView) home.findViewById(R.id.loginView);
        assertEquals("DEMO", name.getText().toString());
        assertEquals(Color.RED, name.getCurrentTextColor());
        ImageView qr = (ImageView) home.findViewById(R.id.loginQRView);
        // The QR bitmap is drawn in red, matching the red name.
        assertEquals(Color.RED, ((BitmapDrawable) qr.getDrawable()).getBitmap().getPixel(300, 100));

        ((BottomNavigationView) home.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_options);
        OptionsActivity options = follow(OptionsActivity.class);
        assertEquals(View.VISIBLE, options.findViewById(R.id.createAccountFromDemo).getVisibility());
        click(options, R.id.contactButton);
        dialogWith("W wersji demo możesz tylko oglądać");
        // In the demo the contact button only explains the limit and sends no complaint.
        assertTrue(api.recorded("sendComplaint").isEmpty());
    }

    @Test
    public void newLoginModeFormSendsItsModeAndTheDevice() throws Exception {
        api.setting("newLoginVisibility", true);
        final LoginActivity login = start(LoginActivity.class, new Intent(Intent.ACTION_MAIN));
        waitText(login, R.id.loginButtonStart, "URUCHOM");
        // In the new mode the demo button is hidden and, once the form opens, the second field row
        // is too.
        assertEquals(View.GONE, login.findViewById(R.id.demoButton).getVisibility());
        click(login, R.id.loginButtonStart);
        assertEquals("Numer tel.", text(login, R.id.loginLabelViewText));
        assertEquals(View.VISIBLE, login.findViewById(R.id.regulationsInfoText).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.loginLinear2).getVisibility());

        logIn(login, "500200300", "haslo123");
        followAdverts();
        String device = RuntimeEnvironment.getApplication().getSharedPreferences("options_pr", 0).getString("DevicesId", "");
        assertTrue(device.length() > 0);
        assertTrue(api.recorded("login").get(0).getBoolean("newLoginMode"));
        // The device id is kept in "options_pr", sent with the login and stored on the account as
        // devicesId.
        assertEquals(device, api.account("500200300").getString("devicesId"));
    }

    // ---- steps ---------------------------------------------------------------------------

    static SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE.
        return RuntimeEnvironment.getApplication().getSharedPreferences("Options", 0);
    }

    /**
     * The form is hidden at first, so the start button must be clicked before fields can be
     * filled.
     */
    LoginActivity loginForm() {
        LoginActivity login = start(LoginActivity.class, new Intent(Intent.ACTION_MAIN));
        click(login, R.id.loginButtonStart);
        return login;
    }

    static void logIn(LoginActivity login, String phone, String password) {
        ((EditText) login.findViewById(R.id.loginText)).setText(phone);
        ((EditText) login.findViewById(R.id.passwordText)).setText(password);
        click(login, R.id.loginButton);
    }

    /** Waits for the adverts screen the app starts and for its list from the server. */
    CouponsActivity followAdverts() throws Exception {
        // The login answer arrives asynchronously, so this waits for any started screen before
        // follow checks which one it is.
        until(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
            }
        });
        final CouponsActivity adverts = follow(CouponsActivity.class);
        assertEquals("Advert", adverts.getIntent().getStringExtra("Mode"));
        until(new Callable<Boolean>() {
            public Boolean call() {
                ListView list = (ListView) adverts.findViewById(R.id.couponsListView);
                // The adapter is set only after the list arrives from the server, so it is checked
                // for null before counting.
                return list.getAdapter() != null && list.getAdapter().getCount() == 3;
            }
        });
        return adverts;
    }

    void waitText(final android.app.Activity activity, final int id, final String part) throws Exception {
        until(new Callable<Boolean>() {
            public Boolean call() {
                return text(activity, id).contains(part);
            }
        });
    }

    /** Types into the PIN dialog and confirms. */
    void answerPin(String pin) throws Exception {
        // The dialog text names account 500300400, so this step only fits that account.
        AlertDialog dialog = (AlertDialog) dialogWith("Podaj kod PIN do konta 500300400");
        editIn(dialog.getWindow().getDecorView()).setText(pin);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Searches depth-first and returns the first EditText found, or null if the tree has none. The
     * loop condition stops at once for a view that is not a ViewGroup.
     */
    static EditText editIn(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editIn(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
