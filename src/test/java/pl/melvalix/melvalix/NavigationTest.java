/*
 * Checks the bottom navigation. Each tab tap finishes the current screen and starts the chosen one
 * with the same access token, going round Advert, Home, Coupons, Options and back to Advert. For
 * USER's adverts, the Advert tab's title "Wynajem" is expected in red with the menu_advert_3 icon.
 */
package pl.melvalix.melvalix;

import android.app.Activity;
import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import org.junit.Test;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NavigationTest extends CouponsCase {

    /** A tap on the bottom navigation's tab; the screen closes and the chosen one opens with the token. */
    private <T extends Activity> T tap(Activity screen, int tab, Class<T> next, String token) {
        // The tab is found as a view inside the navigation bar and clicked like a finger tap.
        screen.findViewById(R.id.navigation).findViewById(tab).performClick();
        assertTrue(screen.isFinishing());
        T opened = follow(next);
        assertEquals(token, opened.getIntent().getStringExtra("AccessToken"));
        return opened;
    }

    @Test
    public void tabsOpenTheirScreensAndTheAdvertTabTurnsRedWhileAnAdvertPays() throws Exception {
        final CouponsActivity adverts = coupons("Advert", USER);
        String token = adverts.getIntent().getStringExtra("AccessToken");
        until(new Callable<Boolean>() {
            public Boolean call() {
                // The title becomes a Spanned only once it is styled, so this waits for that
                // before reading colours.
                return advertTab(adverts).getTitle() instanceof Spanned;
            }
        });
        Spanned title = (Spanned) advertTab(adverts).getTitle();
        assertEquals("Wynajem", title.toString());
        // The span starts at 0 and covers the seven characters of "Wynajem".
        assertEquals(Color.RED, title.getSpans(0, 7, ForegroundColorSpan.class)[0].getForegroundColor());
        assertEquals(R.drawable.menu_advert_3, shadowOf(advertTab(adverts).getIcon()).getCreatedFromResId());

        HomeActivity home = tap(adverts, R.id.navigation_home, HomeActivity.class, token);
        CouponsActivity coupons = tap(home, R.id.navigation_coupons, CouponsActivity.class, token);
        assertEquals("Coupons", coupons.getIntent().getStringExtra("Mode"));
        assertEquals("Kupony", coupons.getSupportActionBar().getTitle());
        OptionsActivity options = tap(coupons, R.id.navigation_options, OptionsActivity.class, token);
        // From Options the Advert tab reopens the adverts, titled "Wynajem" again rather than
        // "Kupony".
        CouponsActivity back = tap(options, R.id.navigation_advert, CouponsActivity.class, token);
        assertEquals("Wynajem", back.getSupportActionBar().getTitle());
    }
}
