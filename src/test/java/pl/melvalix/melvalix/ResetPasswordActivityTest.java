/*
 * Runs the password reset from the login screen: the number and new password are sent first, then
 * the SMS code confirms the change. The tests cover an account that still has to accept the
 * regulations, an unknown number, a wrong code, and an account whose password changes without the
 * box. They check both the dialogs and the passwords the test server stores.
 */
package pl.melvalix.melvalix;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ResetPasswordActivityTest extends HostedCase {

    @Test
    public void newPasswordIsConfirmedBySmsAndOpensHome() throws Exception {
        ResetPasswordActivity reset = openReset();
        fillForm(reset, "500500600", "nowe5678");
        click(reset, R.id.rp_button);
        waitForm2(reset);
        assertEquals(View.GONE, reset.findViewById(R.id.rp_registerForm1).getVisibility());
        // For this account the regulations box is shown on the code form and must be ticked before
        // the code is accepted.
        CheckBox acceptReg = (CheckBox) reset.findViewById(R.id.register_acceptRegResetPassword);
        assertEquals(View.VISIBLE, acceptReg.getVisibility());

        enterCode(reset, api.smsCode("500500600"));
        dialogWith("Aby zrestartować hasło należy zaznaczyć");
        // The right code alone is not enough here: no userResetPasswordCode request goes out while
        // the box is unticked.
        assertTrue(api.recorded("userResetPasswordCode").isEmpty());

        acceptReg.setChecked(true);
        // The code entered above is still in the field, so sending again submits it with the box
        // ticked.
        click(reset, R.id.rp_button2);
        AlertDialog done = (AlertDialog) dialogWith("Hasło zostało zmienione");
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
            }
        });
        final HomeActivity home = follow(HomeActivity.class);
        // Home fills its views asynchronously, so the test waits for the phone number before
        // reading the points.
        until(new Callable<Boolean>() {
            public Boolean call() {
                return text(home, R.id.loginView).equals("500500600");
            }
        });
        assertEquals("75.00", text(home, R.id.pointsView));
        assertEquals("nowe5678", api.account("500500600").getString("password"));
        // Ticking the box during the reset is stored on the account.
        assertTrue(api.account("500500600").getBoolean("acceptReg"));
    }

    @Test
    public void unknownNumberWrongCodeAndAcceptedRegulations() throws Exception {
        final ResetPasswordActivity reset = openReset();
        fillForm(reset, "500999999", "nowe5678");
        click(reset, R.id.rp_button);
        dialogWith("Nie ma konta o tym numerze telefonu.");
        assertEquals(View.VISIBLE, reset.findViewById(R.id.rp_registerForm1).getVisibility());

        fillForm(reset, "500200300", "nowe5678");
        click(reset, R.id.rp_button);
        waitForm2(reset);
        // For this account the box stays hidden, and below the right code alone changes the
        // password.
        assertEquals(View.GONE, reset.findViewById(R.id.register_acceptRegResetPassword).getVisibility());
        enterCode(reset, "0000");
        dialogWith("Błędny kod. Sprawdź SMS");
        // A wrong code clears the field and leaves the old password unchanged.
        assertEquals("", text(reset, R.id.rp_register_activateCode));
        assertEquals("haslo123", api.account("500200300").getString("password"));

        enterCode(reset, api.smsCode("500200300"));
        dialogWith("Hasło zostało zmienione");
        assertEquals("nowe5678", api.account("500200300").getString("password"));
    }

    /**
     * Reaches the reset screen through the login start button and then the reset link.
     */
    ResetPasswordActivity openReset() {
        LoginActivity login = start(LoginActivity.class, new Intent(Intent.ACTION_MAIN));
        click(login, R.id.loginButtonStart);
        click(login, R.id.resetUserPassword);
        return follow(ResetPasswordActivity.class);
    }

    static void fillForm(ResetPasswordActivity reset, String phone, String password) {
        ((EditText) reset.findViewById(R.id.rp_register_login)).setText(phone);
        ((EditText) reset.findViewById(R.id.rp_register_password)).setText(password);
    }

    static void enterCode(ResetPasswordActivity reset, String code) {
        ((EditText) reset.findViewById(R.id.rp_register_activateCode)).setText(code);
        click(reset, R.id.rp_button2);
    }

    /**
     * Polls until the code form becomes visible, since it appears only after the server replies.
     */
    void waitForm2(final ResetPasswordActivity reset) throws Exception {
        until(new Callable<Boolean>() {
            public Boolean call() {
                return reset.findViewById(R.id.rp_registerForm2).getVisibility() == View.VISIBLE;
            }
        });
    }
}
