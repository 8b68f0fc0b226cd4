/*
 * Robolectric tests of two login-time failures: a stored token the server no longer accepts, and a
 * server that cannot be reached. The first seeds a saved token, starts the login screen and takes
 * the CouponsActivity it goes on to. It then checks that the session-expired dialog appears, that
 * both saved-login preferences are gone, and that the dialog's two buttons open the configured URL
 * and finish that screen. The second stops the server before a login attempt and checks that only
 * the no-connection dialog follows.
 */
package pl.melvalix.melvalix;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SessionTest extends HostedCase {

    @Test
    public void expiredStoredSessionIsForgottenWithTheServersText() throws Exception {
        // The URL set here is the one the negative button must open below, so the two strings must
        // stay equal.
        api.setting("sessionUrl", "https://example.com/aplikacja");
        // commit() writes synchronously, so the token and flag are stored before the login screen
        // starts and reads them; no click follows, so these saved values alone carry the screen on
        // to the coupons list.
        LoginActivityTest.prefs().edit().putString("AccessToken", "wygasly-token-123").putBoolean("saveLogin", true).commit();
        start(LoginActivity.class, new Intent(Intent.ACTION_MAIN));
        CouponsActivity adverts = follow(CouponsActivity.class);

        AlertDialog expired = (AlertDialog) dialogWith("Sesja wygasła. Zaloguj się ponownie.");
        assertFalse(LoginActivityTest.prefs().contains("AccessToken"));
        assertFalse(LoginActivityTest.prefs().contains("saveLogin"));
        // idle() drains the main looper so that whatever the click posts has run before the
        // started intent is read.
        expired.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("https://example.com/aplikacja", download.getDataString());

        expired.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The finishing check is on the coupons screen the dialog belongs to, not on the login
        // screen.
        assertTrue(adverts.isFinishing());
    }

    @Test
    public void unreachableServerShowsTheNoConnectionDialog() throws Exception {
        LoginActivity login = start(LoginActivity.class, new Intent(Intent.ACTION_MAIN));
        click(login, R.id.loginButtonStart);
        // The server is stopped after the screen is up but before the credentials are sent, so
        // only the login request meets no server.
        api.stop();
        LoginActivityTest.logIn(login, "500100200", "haslo123");
        dialogWith(login.getString(R.string.noServerConnectionText));
        // null means no screen was started, so a failed connection must not move past the login.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
