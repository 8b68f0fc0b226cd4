/*
 * Shows the rental screen with a bottom navigation bar and turns each tap on the bar into a switch
 * to another screen. onCreate reads the AccessToken extra into a field and wires the selection
 * listener. It then turns off label shifting through BottomNavigationViewHelper, asks
 * PointsActions for option visibility and marks the first item checked. The listener passes the
 * stored token on to whichever activity it starts, so the field is set before any tap can happen.
 */
package pl.melvalix.melvalix;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;

public class AdvertActivity extends AppCompatActivity {

    /**
     * Token taken from the starting Intent; it is null if the extra is absent, and it is passed on
     * unchanged to every screen the bar opens.
     */
    private String AccessToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle("Wynajem");

        setContentView(R.layout.activity_advert);

        /* pobranie przekazywanych parametrów*/
        Intent intentThis = getIntent();
        AccessToken = intentThis.getStringExtra("AccessToken");

        BottomNavigationView navigation = (BottomNavigationView) findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
        BottomNavigationViewHelper.disableShiftMode(navigation);

         /* ------ Pobranie ustawienia widoczności opcji speniających dodatkowe warunki --------*/
        PointsActions.getVisibleOptionsFromServer(this);

        // Marks the first menu item as selected once setup is done; setting the checked state on a
        // menu item does not go through the selection listener, so no navigation starts here.
        navigation.getMenu().getItem(0).setChecked(true);

    }

    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(MenuItem item) {

            switch (item.getItemId()) {

                case R.id.navigation_home:
                    // Each branch first runs the base back action, which leaves this screen, and
                    // then starts its target with the stored token; returning true lets the bar
                    // show the tapped item as selected.
                    AdvertActivity.super.onBackPressed();
                    /* przekazanie parametrów do dziennika */
                    Intent intentHome = new Intent(AdvertActivity.this, HomeActivity.class);
                    intentHome.putExtra("AccessToken", AccessToken);
                    // The saveLogin flag is copied into the Intent only when it is stored as true,
                    // so HomeActivity gets no such extra when the flag is false or missing.
                    SharedPreferences sharedPreferencesTmp = getSharedPreferences("Options", MODE_PRIVATE);
                    if (sharedPreferencesTmp.getBoolean("saveLogin",false))
                        intentHome.putExtra("saveLogin", sharedPreferencesTmp.getBoolean("saveLogin",false));
                    startActivity(intentHome);
                    return true;

                case R.id.navigation_coupons:
                    AdvertActivity.super.onBackPressed();
                    /* przekazanie parametrów do kuponów */
                    Intent intentCoupons = new Intent(AdvertActivity.this, CouponsActivity.class);
                    intentCoupons.putExtra("AccessToken", AccessToken);
                    startActivity(intentCoupons);
                    return true;

                case R.id.navigation_advert:
                    AdvertActivity.super.onBackPressed();
                    /* przekazanie parametrów do ogłoszeń */
                    Intent intentAdvert = new Intent(AdvertActivity.this, CouponsActivity.class);
                    intentAdvert.putExtra("AccessToken", AccessToken);
                    intentAdvert.putExtra("Mode", "Advert");
                    startActivity(intentAdvert);
                    return true;

                case R.id.navigation_options:
                    AdvertActivity.super.onBackPressed();
                    // przekazanie parametrów do opcji
                    Intent intentOptions = new Intent(AdvertActivity.this, OptionsActivity.class);
                    intentOptions.putExtra("AccessToken", AccessToken);
                    startActivity(intentOptions);
                    return true;
            }
            // Ids not handled above return false, so the bar does not mark them selected.
            return false;

        }

    };

}
