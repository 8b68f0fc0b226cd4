/*
 * Shows the licenses layout under a titled action bar whose up arrow goes back. The AccessToken
 * extra is kept from the Intent.
 */
package pl.melvalix.melvalix;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

public class LicensesActivity extends AppCompatActivity {
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_licenses);
        getSupportActionBar().setTitle("Licencje");
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        AccessToken = intent.getStringExtra("AccessToken");

    }

    private String apiURL=PointsActions.apiURL, AccessToken;
    private Integer Points;

    /**
     * The up arrow is handled as a back press; other items go to the superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
