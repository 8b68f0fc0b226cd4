/*
 * Options screen of the app: it offers account, contact, license and document actions, logs taps
 * through PointsActions, and opens other screens, passing the access token to most of them. The
 * token arrives as the "AccessToken" extra in onCreate and steers the branches; the value "DEMO"
 * swaps account actions for an info dialog and reveals a create-account link. Leaving by back or
 * by the bottom bar finishes this activity through the superclass back handling and then starts
 * the chosen screen. The order-call request runs on WebServiceOrderCallHandler, which posts JSON
 * to the API and shows the server's info text in a dialog.
 */
package pl.melvalix.melvalix;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class OptionsActivity extends AppCompatActivity {

    /**
     * Shared by the license, notification and bottom-bar handlers; each overwrites it before
     * starting an activity, so it holds only the last intent built.
     */
    Intent intent;

    /**
     * Copied from PointsActions when the activity is constructed; the order-call task posts to
     * this address.
     */
    private String apiURL = PointsActions.apiURL;
    /**
     * Set once in onCreate from the launching intent, then forwarded to most screens opened from
     * here and to the server calls.
     */
    private String AccessToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle("Opcje");
        setContentView(R.layout.activity_options);
        // Compared with "DEMO" below and in the tap handlers, so the launching intent has to
        // supply it.
        AccessToken = getIntent().getStringExtra("AccessToken");

        PointsActions.getVisibleOptionsFromServer(this);
        Button orderCallButton = (Button)findViewById(R.id.orderCallButton);
        // GONE, unlike INVISIBLE, also removes the button from the layout so it takes no space.
        if(PointsActions.getOrderCallVisibility(this)) {
            orderCallButton.setVisibility(View.VISIBLE);
        } else {
            orderCallButton.setVisibility(View.GONE);
        }
        // Demo sessions get the link that logs out and opens registration (createAccountFromDemo).
        if(AccessToken.equals("DEMO"))
        {
            TextView createAccountFromDemo = (TextView)findViewById(R.id.createAccountFromDemo);
            createAccountFromDemo.setVisibility(View.VISIBLE);
        }

        PointsActions.saveUsersHistoryTabsClick(AccessToken, 5);
        BottomNavigationView navigation = (BottomNavigationView) findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
        BottomNavigationViewHelper.disableShiftMode(navigation);
        Menu m = navigation.getMenu();
        // Index 3, the fourth item, is the one checked below and the index passed to
        // setNavigationMenu.
        MenuItem i=m.getItem(3);
        PointsActions.setNavigationMenu(navigation, 3, AccessToken);
        i.setChecked(true);

        // The span runs from character 35 to the end of the text; for a 50-character text,
        // characters 35 to 49 become the link. If the text is shorter than 35 characters setSpan
        // throws, the empty catch swallows it, and the view keeps its plain text and its layout
        // visibility.
        try{
            TextView headquarters =(TextView)findViewById(R.id.textView31);
            SpannableString ss = new SpannableString(headquarters.getText());
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View textView) {
                    // Hands the maps address to whatever app handles ACTION_VIEW for it.
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse("https://maps.google.com/maps?f=q&geocode=&q=0.0000000,0.0000000"));
                    startActivity(i);
                }
                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    // Forces the underline so the linked part reads as a link.
                    ds.setUnderlineText(true);
                }
            };
            ss.setSpan(clickableSpan, 35, headquarters.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            headquarters.setText(ss);
            // Without LinkMovementMethod the ClickableSpan would not receive taps.
            headquarters.setMovementMethod(LinkMovementMethod.getInstance());
            headquarters.setVisibility(View.VISIBLE);
        } catch (Exception e) {}
    }

    /**
     * Removes the stored token and the saveLogin flag from "Options", so PointsService reads "" on
     * its next tick and stops sending requests. commit writes synchronously before the screen
     * closes. Calling super.onBackPressed skips this class's override, so the activity just
     * finishes without opening CouponsActivity.
     */
    public void logout() {
        SharedPreferences options = getSharedPreferences("Options", MODE_PRIVATE);
        SharedPreferences.Editor editor = options.edit();
        editor.remove("AccessToken");
        editor.remove("saveLogin");
        editor.commit();
        super.onBackPressed();
    }

    /**
     * View-taking variant for a click handler; licenseFromMenu does the same from the overflow
     * menu.
     */
    public void license(View view)
    {
        this.intent = new Intent(this, LicensesActivity.class);
        this.intent.putExtra("AccessToken", AccessToken);
        startActivity(this.intent);
    }
    public void licenseFromMenu()
    {
        this.intent = new Intent(this, LicensesActivity.class);
        this.intent.putExtra("AccessToken", AccessToken);
        startActivity(this.intent);
    }

    public void notificationFromMenu()
    {
        this.intent = new Intent(this, NotificationSoundsActivity.class);
        this.intent.putExtra("AccessToken", AccessToken);
        startActivity(this.intent);

    }

    // menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Each listener returns false, so the menu's default item handling still runs after it.
        getMenuInflater().inflate(R.menu.logout, menu);
        menu.findItem(R.id.item_logout).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The number sent records which menu entry was tapped in the usage history;
                // regulations and privacy both send 4, and the notification entry sends none.
                PointsActions.saveUsersHistoryOptionsMenuClick(AccessToken, 5);
                logout();
                return false;
            }
        });

        menu.findItem(R.id.item_deleteTemp).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                PointsActions.saveUsersHistoryOptionsMenuClick(AccessToken, 2);
                PointsActions.deleteFilesFromBase(getBaseContext());
                PointsActions.deleteFilesDetailsFromBase(getBaseContext());
                return false;
            }
        });

        menu.findItem(R.id.item_sizeTemp).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                PointsActions.saveUsersHistoryOptionsMenuClick(AccessToken, 1);
                Float fileSize = PointsActions.getFilesSize(getBaseContext());
                // Two decimals, e.g. 3.14159 becomes "3.14 MB"; the decimal separator follows the
                // default locale.
                Toast.makeText(getBaseContext(),String.format("%.02f MB", fileSize), Toast.LENGTH_SHORT).show();
                return false;
            }
        });

        menu.findItem(R.id.item_license).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                PointsActions.saveUsersHistoryOptionsMenuClick(AccessToken, 3);
                licenseFromMenu();
                return false;
            }
        });

        menu.findItem(R.id.item_regulations).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                PointsActions.saveUsersHistoryOptionsMenuClick(AccessToken, 4);
                // Builds the document address from PointsActions.homeURL and hands it to any app
                // that views PDFs.
                Uri myUri = Uri.parse(PointsActions.homeURL+"/Regulamin_programu_punkty_rabatowe.pdf");
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(myUri, "application/pdf");
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No app on the device opens PDF documents.
                }
                return false;
            }
        });

        menu.findItem(R.id.item_privacy).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                PointsActions.saveUsersHistoryOptionsMenuClick(AccessToken, 4);
                // Same flow as the regulations entry, for the privacy policy PDF.
                Uri myUri = Uri.parse(PointsActions.homeURL+"/Polityka_prywatnosci_programu_punkty_rabatowe.pdf");
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(myUri, "application/pdf");
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                return false;
            }
        });

        menu.findItem(R.id.item_notification).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                notificationFromMenu();
                return false;
            }
        });



            return super.onCreateOptionsMenu(menu);
    }

    /**
     * Demo sessions get the PointsActions info dialog instead of the complaint form; otherwise the
     * form opens with an empty login and coupon id "0".
     */
    public void contact_button_click(View v)
    {
        PointsActions.saveUsersHistoryTabsClick(AccessToken, 10);
        if (AccessToken.equals("DEMO"))
        {
            PointsActions.getAndShowDemoOptionsClickInfo(this);
        } else {
            Intent intent = new Intent(OptionsActivity.this, ComplaintActivity.class);
            intent.putExtra("AccessToken", AccessToken);
            intent.putExtra("UserLogin", "");
            intent.putExtra("CouponsId", "0");
            startActivityForResult(intent, 1);
        }
    }

    public void users_details_click(View v)
    {
        // Opens the same UsersDetailsActivity as users_marketing_click, differing only in the
        // "Type" extra ("options" here, "marketing" there).
        PointsActions.saveUsersHistoryTabsClick(AccessToken, 8);
        if (AccessToken.equals("DEMO"))
        {
            PointsActions.getAndShowDemoOptionsClickInfo(this);
        } else {
            Intent intent = new Intent(OptionsActivity.this, UsersDetailsActivity.class);
            intent.putExtra("AccessToken", AccessToken);
            intent.putExtra("Type", "options");
            startActivity(intent);
        }
    }

    public void createAccountFromDemo(View v)
    {
        // logout finishes this activity, but finishing completes only after this handler returns,
        // so the registration screen still starts; it receives no token.
        this.logout();
        Intent intent = new Intent(OptionsActivity.this, RegisterActivity.class);
        startActivity(intent);
    }

    public void orderCall(View v)
    {
        // Asks for one-time consent first; "Nie" has no listener and only dismisses, "Tak" starts
        // the background request.
        AlertDialog.Builder a_builder = new AlertDialog.Builder(OptionsActivity.this);
        a_builder.setTitle("Pytanie");
        a_builder.setMessage("Czy wyrażasz jednorazową zgodę na kontakt wypożyczalni na Twój numer telefonu?");
        a_builder.setNeutralButton("Nie", null);
        a_builder.setPositiveButton("Tak", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new WebServiceOrderCallHandler().execute(apiURL);
            }
        });
        AlertDialog alert = a_builder.create();
        alert.show();
    }

    public void users_marketing_click(View v)
    {
        PointsActions.saveUsersHistoryTabsClick(AccessToken, 9);
        if (AccessToken.equals("DEMO"))
        {
            PointsActions.getAndShowDemoOptionsClickInfo(this);
        } else {
            Intent intent = new Intent(OptionsActivity.this, UsersDetailsActivity.class);
            intent.putExtra("AccessToken", AccessToken);
            intent.putExtra("Type", "marketing");
            startActivity(intent);
        }
    }

    @Override
    public void onBackPressed() {
        // super finishes this activity, then CouponsActivity opens in Advert mode as the back
        // target. saveLogin is added only when stored as true, so the receiver sees the extra
        // absent otherwise.
        super.onBackPressed(); // once before
        Intent intent = new Intent(OptionsActivity.this, CouponsActivity.class);
        intent.putExtra("AccessToken", AccessToken);
        intent.putExtra("Mode", "Advert");
        SharedPreferences options = getSharedPreferences("Options", MODE_PRIVATE);
        if(options.getBoolean("saveLogin", false))
        {
            intent.putExtra("saveLogin", options.getBoolean("saveLogin", false));
        }
        startActivity(intent);
    }

    // nawigator
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener  = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            // Each case finishes this activity through the superclass, skipping the override's
            // redirect, and starts the target; choosing the options tab starts a fresh copy of
            // this screen. Unknown ids return false, leaving the item unselected.
            switch (item.getItemId()) {
                case R.id.navigation_home:
                    OptionsActivity.super.onBackPressed();
                    intent = new Intent(OptionsActivity.this, HomeActivity.class);
                    intent.putExtra("AccessToken", AccessToken);
                    startActivity(intent);
                    return true;
                case R.id.navigation_coupons:
                    OptionsActivity.super.onBackPressed();
                    intent = new Intent(OptionsActivity.this, CouponsActivity.class);
                    intent.putExtra("AccessToken", AccessToken);
                    intent.putExtra("Mode", "Coupons");
                    startActivity(intent);
                    return true;
                case R.id.navigation_advert:
                    OptionsActivity.super.onBackPressed();
                    intent = new Intent(OptionsActivity.this, CouponsActivity.class);
                    intent.putExtra("AccessToken", AccessToken);
                    intent.putExtra("Mode", "Advert");
                    SharedPreferences options = getSharedPreferences("Options", MODE_PRIVATE);
                    if(options.getBoolean("saveLogin", false))
                    {
                        intent.putExtra("saveLogin", options.getBoolean("saveLogin", false));
                    }
                    startActivity(intent);
                    return true;
                case R.id.navigation_options:
                    OptionsActivity.super.onBackPressed();
                    intent = new Intent(OptionsActivity.this, OptionsActivity.class);
                    intent.putExtra("AccessToken", AccessToken);
                    startActivity(intent);
                    return true;
            }
            return false;
        }
    };

    /**
     * Sends the order-call request off the main thread and reports the server's answer back on it.
     */
    private class WebServiceOrderCallHandler extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... urls) {
            String result = null;

            try {
                URL url = new URL(urls[0]);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                // Waits up to 30 s to connect and 20 s for each read.
                urlConnection.setReadTimeout(20000 /* milliseconds */);
                urlConnection.setConnectTimeout(30000 /* milliseconds */);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestMethod("POST");

                // Body:
                // {"options":"orderCall","accessToken":token,"appVersion":"1.6.0","devicesId":device
                // id}.
                JSONObject jsonParam = new JSONObject();
                jsonParam.put("options", "orderCall");
                jsonParam.put("accessToken", AccessToken);
                jsonParam.put("appVersion", "1.6.0");
                jsonParam.put("devicesId", PointsActions.getDeviceId(OptionsActivity.this));

                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8"));
                writer.write(jsonParam.toString());
                // Closing the writer flushes the body before getResponseCode sends the request and
                // reads the status.
                writer.close();

                int responseCode = urlConnection.getResponseCode();
                // Any status but 200 is thrown so it takes the same path as a network failure: the
                // PointsActions no-connection call, a log line and a null result.
                if (responseCode == HttpURLConnection.HTTP_OK) {

                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                    result = JSONAction.streamToString(in);
                } else {
                    throw new Exception("Bad Request");
                }
            } catch (Exception e) {
                PointsActions.noServerConnect(OptionsActivity.this);
                Log.d(LoginActivity.class.getSimpleName(), e.toString());
                return null;
            }

            return result;
        }
        @Override
        protected void onPostExecute(String jsonString) {

            try {
                // A null result from a failed request makes this parse throw, so only the log line
                // runs. Otherwise the server's "info" text, empty if absent, is shown in a dialog
                // whatever "status" holds.
                JSONObject jsonResponse = new JSONObject(jsonString);
                boolean status = jsonResponse.optBoolean("status");

                if (status == true) {
                    String information = jsonResponse.optString("info", "");
                    PointsActions.showDialogErrorInfo(information, OptionsActivity.this);
                } else {
                    String information = jsonResponse.optString("info", "");
                    PointsActions.showDialogErrorInfo(information, OptionsActivity.this);
                }

            } catch (Exception e) {
                Log.d(OptionsActivity.class.getSimpleName(), e.toString());
            }
        }

    }

    /**
     * Empty, so the result of the complaint screen started with request code 1 is discarded.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    }
}
