/*
 * Walks through registration from the login screen: the form with its zip mask and regulations
 * box, the SMS code step, and the outcomes when the server refuses the number or the user leaves
 * while waiting for the code. Each test checks both the screen state and what the test server
 * recorded or stored. An empty request list shows that a step was blocked on the device.
 */
package pl.melvalix.melvalix;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RegisterActivityTest extends HostedCase {

    @Test
    public void newAccountIsConfirmedBySmsAndLogsIn() throws Exception {
        final RegisterActivity register = openRegister();
        fillForm(register, "500900900", "nowe1234");
        EditText zip = (EditText) register.findViewById(R.id.register_ZIP);
        // Typed digit by digit, the zip gets a dash after the second digit, so "12345" reads
        // "12-345". delete(2, 6) removes the dash with the three digits after it, leaving "12".
        for (char c : "12345".toCharArray()) {
            zip.append(String.valueOf(c));
        }
        assertEquals("12-345", zip.getText().toString());
        zip.getText().delete(2, 6);   // delete back over the dash
        assertEquals("12", zip.getText().toString());
        zip.append("-345");

        click(register, R.id.button);
        // Without the regulations box ticked, the form is rejected on the device and no
        // userRegister request is sent.
        dialogWith("należy zaznaczyć, że zapoznałem/am się z regulaminem");
        assertTrue(api.recorded("userRegister").isEmpty());

        ((CheckBox) register.findViewById(R.id.register_acceptReg)).setChecked(true);
        click(register, R.id.button);
        // Acceptance replaces the first form with the code form.
        waitCodeForm(register, R.id.registerForm2);
        assertEquals(View.GONE, register.findViewById(R.id.registerForm1).getVisibility());

        // A code under four characters is rejected before any request is made. A wrong code is
        // rejected by the server, and no account exists until the right code is sent.
        enterCode(register, "12");
        dialogWith("co najmniej 4 znaki");
        assertTrue(api.recorded("userRegisterCode").isEmpty());
        enterCode(register, "0000");
        dialogWith("Błędny kod aktywacyjny");
        assertEquals(null, api.account("500900900"));

        enterCode(register, api.smsCode("500900900"));
        // The reply arrives asynchronously, so the test waits for a started activity before
        // following it.
        until(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
            }
        });
        CouponsActivity adverts = follow(CouponsActivity.class);
        assertEquals("Advert", adverts.getIntent().getStringExtra("Mode"));
        // The token handed to the adverts screen is the same one saved in the preferences.
        assertEquals(adverts.getIntent().getStringExtra("AccessToken"), LoginActivityTest.prefs().getString("AccessToken", null));
        assertTrue(register.isFinishing());
        JSONObject account = api.account("500900900");
        assertEquals("nowe1234", account.getString("password"));
        assertEquals("12-345", account.getString("zip"));
    }

    @Test
    public void refusedFormStaysAndLeavingWhileWaitingNeedsTwoConfirmations() throws Exception {
        RegisterActivity register = openRegister();
        fillForm(register, "500100200", "nowe1234");
        ((EditText) register.findViewById(R.id.register_ZIP)).setText("00-950");
        ((CheckBox) register.findViewById(R.id.register_acceptReg)).setChecked(true);
        click(register, R.id.button);
        dialogWith("Konto o tym numerze telefonu już istnieje.");
        assertEquals(View.VISIBLE, register.findViewById(R.id.registerForm1).getVisibility());
        assertEquals(View.GONE, register.findViewById(R.id.registerForm2).getVisibility());

        fillForm(register, "500900901", "nowe1234");
        ((EditText) register.findViewById(R.id.register_refPhone)).setText("500100200");
        ((CheckBox) register.findViewById(R.id.register_acceptMarketing)).setChecked(true);
        click(register, R.id.button);
        waitCodeForm(register, R.id.registerForm2);
        // Index 1 is the second request, since the first was refused. It carries the referrer
        // phone and the marketing consent.
        JSONObject sent = api.recorded("userRegister").get(1);
        assertEquals("500100200", sent.getString("refPhone"));
        assertTrue(sent.getBoolean("acceptMarketing"));

        // Pressing back while waiting asks first whether to wait for the SMS, then whether to
        // really stop. Only the second neutral button, once the main looper has run, finishes the
        // screen.
        register.onBackPressed();
        ((AlertDialog) dialogWith("Czy chcesz zaczekać na sms?")).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AlertDialog sure = (AlertDialog) dialogWith("Czy na pewno chcesz przerwać");
        assertFalse(register.isFinishing());
        sure.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(register.isFinishing());
    }

    /**
     * Reaches the register screen through the login start button and then the register button.
     */
    RegisterActivity openRegister() {
        LoginActivity login = start(LoginActivity.class, new Intent(Intent.ACTION_MAIN));
        click(login, R.id.loginButtonStart);
        click(login, R.id.registerButton);
        return follow(RegisterActivity.class);
    }

    static void fillForm(RegisterActivity register, String phone, String password) {
        ((EditText) register.findViewById(R.id.register_login)).setText(phone);
        ((EditText) register.findViewById(R.id.register_password)).setText(password);
    }

    static void enterCode(RegisterActivity register, String code) {
        ((EditText) register.findViewById(R.id.register_activateCode)).setText(code);
        click(register, R.id.register_activateButton);
    }

    /**
     * Polls until the given form becomes visible, since it appears only after the server replies.
     */
    void waitCodeForm(final android.app.Activity screen, final int form) throws Exception {
        until(new Callable<Boolean>() {
            public Boolean call() {
                return screen.findViewById(form).getVisibility() == View.VISIBLE;
            }
        });
    }
}
