/*
 * Starts a screen with an expired access token and checks what the server's logout reply leaves
 * behind. Each test first seeds the "Options" preferences, then starts a screen with the same
 * token and waits for the session-expired dialog. Only after that dialog appears does it inspect
 * the remaining keys, so the clearing must already be done by the time the dialog shows.
 */
package pl.melvalix.melvalix;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A reply with status false logs the user out: HomeActivity wipes the "Options" preferences, other screens only the login. */
public class CheckInLogoutTest extends HostedCase {

    private SharedPreferences storedLogin() {
        SharedPreferences options = RuntimeEnvironment.getApplication().getSharedPreferences("Options", Context.MODE_PRIVATE);
        // commit is synchronous, so the values are stored before the activity starts and reads
        // them.
        options.edit().putString("AccessToken", "wygasly-token-123").putBoolean("saveLogin", true)
                .putString("Login", "500100200").commit();
        return options;
    }

    @Test
    public void homeClearsAllOptionsAndOffersNoDownloadWithoutUrl() throws Exception {
        SharedPreferences options = storedLogin();
        HomeActivity home = start(HomeActivity.class, new Intent().putExtra("AccessToken", "wygasly-token-123"));
        AlertDialog expired = (AlertDialog) dialogWith("Sesja wygasła. Zaloguj się ponownie.");
        // On the home screen every key is removed, including Login, so the map is empty.
        assertEquals(0, options.getAll().size());
        // The negative button is hidden, so the dialog offers only the positive choice.
        assertEquals(View.GONE, expired.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        press(expired, DialogInterface.BUTTON_POSITIVE);
        assertTrue(home.isFinishing());
    }

    @Test
    public void otherScreensRemoveOnlyTheLogin() throws Exception {
        SharedPreferences options = storedLogin();
        start(HowWorkActivity.class, new Intent().putExtra("AccessToken", "wygasly-token-123"));
        dialogWith("Sesja wygasła. Zaloguj się ponownie.");
        assertFalse(options.contains("AccessToken"));
        assertFalse(options.contains("saveLogin"));
        // Unlike on the home screen, Login keeps its value.
        assertEquals("500100200", options.getString("Login", ""));
    }
}
