package pl.melvalix.melvalix;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** A reply with status false logs the user out: HomeActivity wipes the "Options" preferences, other screens only the login. */
public class CheckInLogoutTest extends HostedCase {

    private SharedPreferences storedLogin() {
        SharedPreferences options = RuntimeEnvironment.getApplication().getSharedPreferences("Options", Context.MODE_PRIVATE);
        options.edit().putString("AccessToken", "wygasly-token-123").putBoolean("saveLogin", true)
                .putString("Login", "500100200").commit();
        return options;
    }

    @Test
    public void homeClearsAllOptions() throws Exception {
        SharedPreferences options = storedLogin();
        start(HomeActivity.class, new Intent().putExtra("AccessToken", "wygasly-token-123"));
        dialogWith("Sesja wygasła. Zaloguj się ponownie.");
        assertEquals(0, options.getAll().size());
    }

    @Test
    public void otherScreensRemoveOnlyTheLogin() throws Exception {
        SharedPreferences options = storedLogin();
        start(HowWorkActivity.class, new Intent().putExtra("AccessToken", "wygasly-token-123"));
        dialogWith("Sesja wygasła. Zaloguj się ponownie.");
        assertFalse(options.contains("AccessToken"));
        assertFalse(options.contains("saveLogin"));
        assertEquals("500100200", options.getString("Login", ""));
    }
}
