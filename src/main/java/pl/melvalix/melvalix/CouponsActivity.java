/*
 * Shows one list that is either the active adverts or the coupon catalogue followed by the user's
 * bought coupons, chosen once in onCreate from the Mode extra. loadPage shows the progress dialog
 * and starts a WebServiceCouponsHandler. In coupons mode that handler's reply starts a second
 * handler for getCouponsMy. Each reply is checked by checkInLogout and stored in couponsAllArray
 * or couponsMyArray, and then generateCouponsPage rebuilds coupons_all and sets a fresh
 * CouponsAllAdapter. The row clicks open detail, redeem or advert viewer screens for a result, and
 * onActivityResult reloads the list when one of them reports a change.
 */
package pl.melvalix.melvalix;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.squareup.picasso.Picasso;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Main screen after login. Mode "Advert" lists the active adverts (rental), any other mode lists
 * the coupon catalogue followed by the user's bought coupons. It also keeps the login when asked
 * and starts PointsService.
 */
public class CouponsActivity extends AppCompatActivity {

    private String apiURL = PointsActions.apiURL;
    private String AccessToken;
    private String Mode;
    /**
     * Assigned only in onCreate and read by loadPage, generateCouponsPage, the adapter and the
     * menu index, so switching between adverts and coupons always starts a new CouponsActivity
     * with a different Mode.
     */
    private Boolean advertMode = false;
    private ProgressDialog refreshDialog;
    /**
     * Holds the catalogue or the adverts from the last reply, while couponsMyArray holds the
     * bought coupons; couponsMyArray is reset to null whenever a new catalogue arrives, so an
     * earlier bought list is never appended to it.
     */
    JSONArray couponsAllArray;
    JSONArray couponsMyArray;
    /**
     * Rebuilt by generateCouponsPage with catalogue or advert entries first and bought coupons
     * after them; the adapter, the click handlers and openAdvertPicture all index it by list
     * position.
     */
    CouponsAll coupons_all[];

    /**
     * Every branch passes the same AccessToken, and the coupons tab also passes Mode. Only the
     * advert branch forwards saveLogin, read back from the stored options, so that the new
     * CouponsActivity writes the login again in its onCreate.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener = new BottomNavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.navigation_home: {
                    // The superclass back handling closes this screen without leaving the app
                    // (the override below does that), then the chosen screen starts.
                    CouponsActivity.super.onBackPressed();
                    Intent intent = new Intent(CouponsActivity.this, HomeActivity.class);
                    intent.putExtra("AccessToken", AccessToken);
                    startActivity(intent);
                    return true;
                }
                case R.id.navigation_coupons: {
                    CouponsActivity.super.onBackPressed();
                    Intent intent = new Intent(CouponsActivity.this, CouponsActivity.class);
                    intent.putExtra("AccessToken", AccessToken);
                    // Any Mode other than "Advert" gives the coupons list, so this value only has
                    // to differ from "Advert".
                    intent.putExtra("Mode", "Coupons");
                    startActivity(intent);
                    return true;
                }
                case R.id.navigation_advert: {
                    CouponsActivity.super.onBackPressed();
                    Intent intent = new Intent(CouponsActivity.this, CouponsActivity.class);
                    intent.putExtra("AccessToken", AccessToken);
                    intent.putExtra("Mode", "Advert");
                    SharedPreferences settings = getSharedPreferences("Options", MODE_PRIVATE);
                    // The flag is passed only when it is true.
                    if (settings.getBoolean("saveLogin", false))
                        intent.putExtra("saveLogin", true);
                    startActivity(intent);
                    return true;
                }
                case R.id.navigation_options: {
                    CouponsActivity.super.onBackPressed();
                    Intent intent = new Intent(CouponsActivity.this, OptionsActivity.class);
                    intent.putExtra("AccessToken", AccessToken);
                    startActivity(intent);
                    return true;
                }
            }
            // Returning false for an id not handled above leaves the selection unchanged.
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent i = getIntent();
        Mode = i.getStringExtra("Mode");
        // Only "Advert" selects the adverts; a missing mode (AdvertActivity's coupons tab) shows
        // the coupons.
        advertMode = "Advert".equals(Mode);

        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(advertMode ? "Wynajem" : "Kupony");
        setContentView(R.layout.activity_coupons);

        AccessToken = i.getStringExtra("AccessToken");

        // Keeps the login for the next start (LoginActivity), PointsService and the badge
        // notification. Logout and checkInLogout remove both keys.
        if (i.getBooleanExtra("saveLogin", false)) {
            SharedPreferences.Editor editor = getSharedPreferences("Options", MODE_PRIVATE).edit();
            editor.putString("AccessToken", AccessToken);
            editor.putBoolean("saveLogin", true);
            editor.commit();
        }

        // A failure to start PointsService is only logged, so the list still loads.
        try {
            startService(new Intent(this, PointsService.class));
        } catch (Exception e) {
            Log.d(CouponsActivity.class.getSimpleName(), e.toString());
        }

        // One dialog serves the whole request chain: loadPage shows it, and hideRefreshDialog
        // closes it after the last reply of the chain.
        refreshDialog = new ProgressDialog(this);
        refreshDialog.setMessage("Odświeżanie...");

        BottomNavigationView navigation = (BottomNavigationView) findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
        BottomNavigationViewHelper.disableShiftMode(navigation);
        // The checked index must match the index passed to setNavigationMenu.
        int tab = advertMode ? 0 : 2;
        navigation.getMenu().getItem(tab).setChecked(true);
        PointsActions.setNavigationMenu(navigation, tab, AccessToken);

        // This runs last because loadPage shows refreshDialog at once and the replies need the
        // list view from the layout.
        loadPage();
    }

    /**
     * Adverts: getActiveAdvert. Coupons: getActiveCouponsAll, then (after its reply)
     * getCouponsMy.
     */
    public void loadPage() {
        // An exception from showing the dialog is ignored so that the request is still started.
        try {
            refreshDialog.show();
        } catch (Exception e) {}
        if (advertMode)
            new WebServiceCouponsHandler("getActiveAdvert").execute(apiURL);
        else
            new WebServiceCouponsHandler("getActiveCouponsAll").execute(apiURL);
    }

    /**
     * Called when the chain ends, either after getCouponsMy or after the first reply when next
     * stays false, for example on a failed parse or a false status.
     */
    public void hideRefreshDialog() {
        try {
            refreshDialog.dismiss();
        } catch (Exception e) {}
    }

    /**
     * Back leaves the app (every tab screen closes itself when another one opens).
     */
    @Override
    public void onBackPressed() {
        finishAffinity();
    }

    /**
     * The details, redeem, complaint and advert screens return RESULT_OK with these results
     * when something changed; the list is then loaded again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // requestCode is not checked, because every screen started for a result here uses code 1.
        if (resultCode == RESULT_OK && data != null) {
            String result = data.getStringExtra("result");
            if ("allCouponsReturn".equals(result) || "myCouponsReturn".equals(result) || "advertCouponsReturn".equals(result)) {
                // The advert tab is asked for again: the viewer may have paid the last points.
                PointsActions.setNavigationMenu((BottomNavigationView) findViewById(R.id.navigation), advertMode ? 0 : 2, AccessToken);
                loadPage();
            }
        }
    }

    //Generuj listę: katalog (typ 0) i kupione kupony (typ -1), albo reklamy (typ 2)
    public void generateCouponsPage() {
        // A null array counts as empty, so the list is rebuilt even when a reply carried no data.
        int allCount = (couponsAllArray != null) ? couponsAllArray.length() : 0;
        // Example: with 3 catalogue entries and 2 bought coupons the array gets 5 slots, and
        // indices 3 and 4 hold the bought ones as type -1. In advert mode any leftover
        // couponsMyArray is ignored.
        int myCount = (!advertMode && couponsMyArray != null) ? couponsMyArray.length() : 0;
        coupons_all = new CouponsAll[allCount + myCount];
        try {
            for (int idx = 0; idx < allCount; idx++) {
                // Catalogue entries get type 0 and adverts get type 2. The adapter fills the info
                // line only for types 0 and -1, and it uses advertMode rather than the type to
                // choose the advert layout.
                coupons_all[idx] = PointsActions.JsonToCouponsAll(couponsAllArray.getJSONObject(idx), advertMode ? 2 : 0, this, false);
            }
            for (int idx = 0; idx < myCount; idx++) {
                coupons_all[allCount + idx] = PointsActions.JsonToCouponsAll(couponsMyArray.getJSONObject(idx), -1, this, false);
            }
        } catch (Exception e) {
            Log.d(CouponsActivity.class.getSimpleName(), e.toString());
        }

        // A new adapter is set on every call, so in coupons mode the list is drawn twice: first
        // with the catalogue alone, then with both parts.
        ListView list = (ListView) findViewById(R.id.couponsListView);
        list.setAdapter(new CouponsAllAdapter());

        if (advertMode) {
            // The adverts have been seen: the badge (or its notification) goes away.
            PointsActions.setBadges(this, 0);
        }
    }

    /**
     * Used for catalogue rows and bought-coupon rows alike; type -1 is what marks a bought coupon.
     */
    public void openAllCouponsDetails(CouponsAll c) {
        Intent intent = new Intent(CouponsActivity.this, CouponsAllDetailsActivity.class);
        intent.putExtra("AccessToken", AccessToken);
        intent.putExtra("Name", c.name);
        intent.putExtra("Id", c.id);
        if (c.type == -1) {
            intent.putExtra("UserBuyCoupons", true);
            // ActiveStatus is true only when activeStatus is 0 (still valid).
            intent.putExtra("ActiveStatus", c.activeStatus == 0);
        } else {
            intent.putExtra("UserBuyCoupons", false);
        }
        startActivityForResult(intent, 1);
    }

    /**
     * Opened by the activate button, which the adapter shows only for bought coupons with
     * activeStatus 0. The expiry text is built here in the same form as the list row.
     */
    public void openMyCouponsDetails(CouponsAll c) {
        Intent intent = new Intent(CouponsActivity.this, CouponsMyDetailsActivity.class);
        intent.putExtra("AccessToken", AccessToken);
        intent.putExtra("Id", c.id);
        intent.putExtra("Name", c.name);
        intent.putExtra("Available", "Kupon ważny do: " + PointsActions.reverseDate(c.availableDate));
        startActivityForResult(intent, 1);
    }

    /**
     * Opens the advert viewer over all listed adverts, starting at position. The lists are
     * ';'-joined and index-aligned; ';' inside a name would shift them, so it becomes a space.
     */
    public void openAdvertPicture(int position) {
        // Only reached in advert mode, where coupons_all holds adverts only. Each entry adds
        // exactly one field to every list, which keeps position valid for them all. Example: two
        // adverts with ids 7 and 9, named "A;B" and with an empty name, give idList "7;9" and
        // headerList "A B; ".
        String wwwAll = "";
        String sha1All = "";
        String idAll = "";
        String headerAll = "";
        for (int idx = 0; idx < coupons_all.length; idx++) {
            if (idx > 0) {
                wwwAll = wwwAll + ";";
                sha1All = sha1All + ";";
                idAll = idAll + ";";
                headerAll = headerAll + ";";
            }
            wwwAll = wwwAll + coupons_all[idx].imageUrl;
            sha1All = sha1All + coupons_all[idx].imageSha1;
            idAll = idAll + coupons_all[idx].id;
            String header = (coupons_all[idx].name != null) ? coupons_all[idx].name.replace(";", " ") : "";
            // An empty entry at the end would be dropped by split(";"), so it is at least a space.
            headerAll = headerAll + (header.length() > 0 ? header : " ");
        }
        Intent intent = new Intent(CouponsActivity.this, ImageViewActivity.class);
        intent.putExtra("AccessToken", AccessToken);
        intent.putExtra("uri", coupons_all[position].imageUrl);
        intent.putExtra("sha1", coupons_all[position].imageSha1);
        intent.putExtra("type", "advert");
        intent.putExtra("positions", position);
        intent.putExtra("wwwList", wwwAll);
        intent.putExtra("sha1List", sha1All);
        intent.putExtra("idList", idAll);
        intent.putExtra("headerList", headerAll);
        startActivityForResult(intent, 1);
    }

    //usuwanie tokena i ekran logowania
    public void checkInLogout(Boolean status, String info, final String url) {
        if (!status) {
            SharedPreferences.Editor editor = getSharedPreferences("Options", MODE_PRIVATE).edit();
            editor.remove("AccessToken");
            editor.remove("saveLogin");
            editor.commit();

            AlertDialog.Builder dialog = new AlertDialog.Builder(CouponsActivity.this);
            dialog.setTitle("");
            dialog.setMessage(info);
            dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    // This calls the override, so OK leaves the app through finishAffinity instead
                    // of returning to another tab.
                    onBackPressed();
                }
            });
            // The "Pobierz" button is offered only for a url longer than 5 characters.
            if (url.length() > 5) {
                dialog.setNegativeButton("Pobierz", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(browserIntent);
                    }
                });
            }
            dialog.create().show();
        }
    }

    //Adapter kuponów
    class CouponsAllAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // generateCouponsPage assigns coupons_all before it creates this adapter, so the count
            // is read from a built array.
            return coupons_all.length;
        }

        @Override
        public Object getItem(int position) {
            // Rows are never looked up through getItem: getView reads coupons_all directly and
            // wires the clicks to the captured entry.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated for every call and convertView is not reused. Each row
            // therefore starts with the layout's default visibility and enabled state before the
            // code below hides or disables parts of it.
            View view = getLayoutInflater().inflate(R.layout.coupons_all, null);

            TextView coupons_all_name = (TextView) view.findViewById(R.id.coupons_all_name);
            TextView coupons_all_descriptions = (TextView) view.findViewById(R.id.coupons_all_descriptions);
            TextView coupons_all_points = (TextView) view.findViewById(R.id.coupons_all_points);
            ImageView coupons_all_image = (ImageView) view.findViewById(R.id.coupons_all_image);
            TextView coupons_all_availableInfo = (TextView) view.findViewById(R.id.coupons_all_availableInfo);
            Button coupons_all_details = (Button) view.findViewById(R.id.coupons_all_details);
            ImageButton coupons_all_contactPhoneButton = (ImageButton) view.findViewById(R.id.coupons_all_contactPhoneButton);
            ImageButton coupons_all_emailButton = (ImageButton) view.findViewById(R.id.coupons_all_emailButton);
            ImageButton coupons_all_wwwButton = (ImageButton) view.findViewById(R.id.coupons_all_wwwButton);
            ImageButton coupons_all_buyButton = (ImageButton) view.findViewById(R.id.coupons_all_buyButton);
            Button coupons_all_activate = (Button) view.findViewById(R.id.coupons_all_activate);

            // Final so that the click listeners below keep this row's entry.
            final CouponsAll coupon = coupons_all[position];

            coupons_all_name.setText(coupon.name);
            coupons_all_descriptions.setText(coupon.description);
            coupons_all_points.setText(PointsActions.getPointFormat(coupon.points) + " pkt");
            // The buy button is hidden and never shown in this adapter; the activate button is
            // shown again only for a valid bought coupon.
            coupons_all_activate.setVisibility(View.GONE);
            coupons_all_buyButton.setVisibility(View.GONE);

            // An exception here, for example from a null available, leaves the info text as the
            // layout has it, and the rest of the row is still set up.
            try {
                // Example: available "5" and validityDays 30 give "Pozostało: 5 szt, ważne 30 dni
                // po wykupieniu".
                if (coupon.type == 0) {
                    // An empty "available" drops the remaining-count part.
                    if (coupon.available.length() > 0)
                        coupons_all_availableInfo.setText("Pozostało: " + coupon.available + " szt, ważne " + coupon.validityDays + " dni po wykupieniu");
                    else
                        coupons_all_availableInfo.setText("Ważne " + coupon.validityDays + " dni po wykupieniu");
                }

                // Bought coupons hide the points and use a smaller text; a used coupon (any
                // activeStatus other than 0) shows its realization date instead.
                if (coupon.type == -1) {
                    coupons_all_availableInfo.setTextSize(14);
                    coupons_all_points.setVisibility(View.GONE);
                    // activeStatus 0 is a valid coupon: expiry date and the activate button.
                    if (coupon.activeStatus == 0) {
                        coupons_all_availableInfo.setText("Kupon ważny do: " + PointsActions.reverseDate(coupon.availableDate));
                        coupons_all_activate.setVisibility(View.VISIBLE);
                    } else {
                        coupons_all_availableInfo.setText("Kupon wykorzystano: " + PointsActions.reverseDate(coupon.realizationDate));
                    }
                }
            } catch (Exception e) {}

            if (advertMode) {
                // Adverts show name, description and picture; the whole row opens the viewer.
                coupons_all_availableInfo.setVisibility(View.GONE);
                coupons_all_points.setVisibility(View.GONE);
                coupons_all_details.setVisibility(View.GONE);
                coupons_all_contactPhoneButton.setVisibility(View.GONE);
                coupons_all_emailButton.setVisibility(View.GONE);
                coupons_all_wwwButton.setVisibility(View.GONE);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Exceptions from opening the viewer are ignored, so a tap that fails
                            // does nothing.
                            openAdvertPicture(position);
                        } catch (Exception e) {}
                    }
                });
            } else {
                View.OnClickListener detailsClick = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            openAllCouponsDetails(coupon);
                        } catch (Exception e) {}
                    }
                };
                //Przycisk Szczegóły i kliknięcie wiersza: szczegóły kuponu
                coupons_all_details.setOnClickListener(detailsClick);
                view.setOnClickListener(detailsClick);

                //Przycisk aktywacji kupionego kuponu
                coupons_all_activate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            openMyCouponsDetails(coupon);
                        } catch (Exception e) {}
                    }
                });

                //Przycisk Telefon
                if (coupon.contactPhone == null || coupon.contactPhone.length() < 6)
                    coupons_all_contactPhoneButton.setEnabled(false);
                // The listener is set even when the button is disabled, but a disabled button
                // delivers no clicks; a 5-character number such as "12345" never reaches the
                // dialer.
                coupons_all_contactPhoneButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent dial = new Intent(Intent.ACTION_DIAL);
                        dial.setData(Uri.parse("tel:" + coupon.contactPhone));
                        startActivity(dial);
                    }
                });

                //Przycisk Mailowanie
                if (coupon.contactEmail == null || coupon.contactEmail.length() < 6)
                    coupons_all_emailButton.setEnabled(false);
                // EXTRA_EMAIL takes an array of recipients. The subject is fixed, and the same
                // 6-character minimum as for the phone applies.
                coupons_all_emailButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent emailIntent = new Intent(Intent.ACTION_SEND);
                        emailIntent.setType("text/plain");
                        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{coupon.contactEmail});
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Zapytanie");
                        startActivity(emailIntent);
                    }
                });

                //Przycisk www
                if (coupon.www == null || coupon.www.length() < 6)
                    coupons_all_wwwButton.setEnabled(false);
                // Same 6-character minimum as for phone and email; the address is passed to the
                // viewer as given.
                coupons_all_wwwButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(coupon.www));
                        startActivity(intent);
                    }
                });
            }

            // The picture comes from the local cache (read by JsonToCouponsAll) or from the
            // network through Picasso.
            try {
                if (coupon.picture != null) {
                    coupons_all_image.setImageBitmap(coupon.picture);
                } else {
                    Picasso.get().load(Uri.parse(coupon.imageUrl))
                            .placeholder(R.drawable.load_coupon)
                            .into(coupons_all_image);
                }
            } catch (Exception e) {}

            //Kolorowanie
            try {
                // A colour needs more than 6 characters, such as "#AABBCC" with 7. Shorter values,
                // unparsable values and a null colour, which throws, all fall back to #2B70CB.
                if (coupon.color.length() > 6)
                    view.setBackgroundColor(Color.parseColor(coupon.color));
                else
                    view.setBackgroundColor(Color.parseColor("#2B70CB"));
            } catch (Exception e) {
                view.setBackgroundColor(Color.parseColor("#2B70CB"));
            }

            return view;
        }
    }

    /**
     * One request of the list: getActiveAdvert (type 2), getActiveCouponsAll (type 0) or
     * getCouponsMy (type -1). All answer with status, info, url, userPoints and couponsAll.
     */
    private class WebServiceCouponsHandler extends AsyncTask<String, Void, String> {

        /**
         * options is both the request name sent to the server and the key that onPostExecute uses
         * to decide where the reply is stored.
         */
        private String options;

        WebServiceCouponsHandler(String options) {
            this.options = options;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // params[0] is apiURL, the only argument every execute call passes.
                URL url = new URL(params[0]);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                // A read over 10 s or a connect over 15 s throws into the catch below like any
                // other failure.
                connection.setReadTimeout(10000);
                connection.setConnectTimeout(15000);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestMethod("POST");

                // Every request carries the same four fields; only options differs between the
                // three requests.
                JSONObject jsonParam = new JSONObject();
                jsonParam.put("options", options);
                jsonParam.put("accessToken", AccessToken);
                jsonParam.put("appVersion", "1.6.0");
                jsonParam.put("pointDivider", true);

                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream(), "UTF-8"));
                writer.write(jsonParam.toString());
                // Closing the writer flushes the body before the response code is read.
                writer.close();

                // Any status other than 200 is treated like a network error.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    return JSONAction.streamToString(new BufferedInputStream(connection.getInputStream()));
                } else throw new Exception("Bad Request");
            } catch (Exception error) {
                // A failure is reported through noServerConnect and null is returned to
                // onPostExecute.
                PointsActions.noServerConnect(CouponsActivity.this);
                Log.d(CouponsActivity.class.getSimpleName(), error.toString());
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // next decides whether the chain continues with getCouponsMy or ends by hiding the
            // dialog.
            boolean next = false;
            try {
                // A null result from a failed request throws here, so the catch logs it, next
                // stays false and the dialog is hidden.
                JSONObject jsonObject = new JSONObject(result);
                String url = jsonObject.optString("url");
                boolean status = jsonObject.optBoolean("status", false);

                //sprawdzenie czy jest zalogowany
                checkInLogout(status, jsonObject.optString("info"), url);

                // A missing couponsAll becomes an empty array, so every parsed reply gives
                // generateCouponsPage an array to read.
                JSONArray array = jsonObject.optJSONArray("couponsAll");
                if (array == null)
                    array = new JSONArray();

                // getActiveAdvert falls into the last branch and replaces couponsAllArray with the
                // adverts.
                if (options.equals("getActiveCouponsAll")) {
                    couponsAllArray = array;
                    couponsMyArray = null;
                    // The bought coupons are asked for only while the session is valid.
                    next = status;
                } else if (options.equals("getCouponsMy")) {
                    couponsMyArray = array;
                } else {
                    couponsAllArray = array;
                }
                generateCouponsPage();
            } catch (Exception error) {
                Log.d(CouponsActivity.class.getSimpleName(), error.toString());
            }

            // With status true the second request starts and the dialog stays up until its reply;
            // otherwise the chain ends here.
            if (next)
                new WebServiceCouponsHandler("getCouponsMy").execute(apiURL);
            else
                hideRefreshDialog();
        }
    }
}
