/*
 * Shows a read-only list of coupon-style entries fetched from the server for a help screen.
 * onCreate reads the access token from the launching intent and starts WebServiceHowWorkHandler,
 * which POSTs a JSON request off the main thread. Its onPostExecute checks the session through
 * checkInLogout, stores the couponsAll array and calls generateHowWorkPage, which turns each
 * record into a CouponsAll and attaches CouponsAllAdapter. The adapter reads coupons_all by
 * position, so that array has to be filled before the list is bound. Tapping an entry's picture
 * opens CouponsAllDetailsActivity.
 */
package pl.melvalix.melvalix;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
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

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class HowWorkActivity extends AppCompatActivity {

    /**
     * Session token taken from the launching intent; it is sent in the request body and passed on
     * to the details screen.
     */
    private String AccessToken;
    /**
     * Set from userPoints in the response, 0 when that key is absent.
     */
    private Integer Points;
    /**
     * Filled by generateHowWorkPage; CouponsAllAdapter reads rows from it by position.
     */
    CouponsAll coupons_all[];
    /**
     * The couponsAll array from the last parsed response; null until onPostExecute sets it.
     */
    JSONArray couponsAllArray;
    /**
     * Endpoint copied from PointsActions when the activity is created.
     */
    private String apiURL = PointsActions.apiURL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle("Jak to działa?");
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_how_work);

        Intent i = getIntent();
        AccessToken = i.getStringExtra("AccessToken");
        // The request runs on a background thread and the list is built later in onPostExecute, so
        // the screen stays empty until the server answers.
        new WebServiceHowWorkHandler().execute(apiURL);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow in the action bar behaves like the back button.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    public void generateHowWorkPage(int type)
    {
        // coupons_all is never left null here, so getCount can always read its length. Any failing
        // record ends the loop before the adapter is set, and the user is told.
        try {
            if(couponsAllArray!=null)
                coupons_all = new CouponsAll[couponsAllArray.length()];
            else
                coupons_all = new CouponsAll[0];

            // If couponsAllArray is null, calling length() here throws and the catch shows the
            // no-connection message, with coupons_all left as an empty array.
            for (int idx = 0; idx < couponsAllArray.length(); idx++) {
                JSONObject record = couponsAllArray.getJSONObject(idx);
                // The type argument is passed through unchanged. This screen always uses 5.
                coupons_all[idx] = PointsActions.JsonToCouponsAll(record, type, getBaseContext(),false);
            }

            // A new adapter is created on each call and replaces any earlier one on the list.
            ListView list = (ListView) findViewById(R.id.howWorkListView);
            CouponsAllAdapter adapter = new CouponsAllAdapter();
            list.setAdapter(adapter);
        } catch (Exception e) {
            PointsActions.noServerConnect(this);
        }
    }

    public void openAllCouponsDetails(CouponsAll c)
    {
        // Request code 1 is used, and both Hidden flags are sent as true together with the token,
        // name and id of the chosen entry.
        Intent i = new Intent(HowWorkActivity.this, CouponsAllDetailsActivity.class);
        i.putExtra("AccessToken", AccessToken);
        i.putExtra("Name", c.name);
        i.putExtra("Id", c.id);
        i.putExtra("HiddenBuyOptions", true);
        i.putExtra("HiddenContactOptions", true);
        startActivityForResult(i, 1);
    }

    /**
     * getItem and getItemId return placeholders, so rows and click handlers read coupons_all
     * directly by position.
     */
    class CouponsAllAdapter extends BaseAdapter
    {

        @Override
        public int getCount() {
            return coupons_all.length;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Each call inflates a new row; convertView is not used.
            View myView = getLayoutInflater().inflate(R.layout.coupons_all,null);

            TextView couponName = myView.findViewById(R.id.coupons_all_name);
            TextView couponDescription = myView.findViewById(R.id.coupons_all_descriptions);
            TextView couponPoints = myView.findViewById(R.id.coupons_all_points);
            ImageView couponPicture = myView.findViewById(R.id.coupons_all_image);
            TextView couponAvailableInfo = myView.findViewById(R.id.coupons_all_availableInfo);
            Button couponDetails = myView.findViewById(R.id.coupons_all_details);
            ImageButton couponPhone = myView.findViewById(R.id.coupons_all_contactPhoneButton);
            ImageButton couponEmail = myView.findViewById(R.id.coupons_all_emailButton);
            ImageButton couponWWW = myView.findViewById(R.id.coupons_all_wwwButton);
            ImageButton couponBuy = myView.findViewById(R.id.coupons_all_buyButton);
            Button couponActivate = myView.findViewById(R.id.coupons_all_activate);

            couponName.setText(coupons_all[position].name);
            couponDescription.setText(coupons_all[position].description);
            // Points are shown with grouped digits, so "12345" becomes "12 345" before the suffix.
            couponPoints.setText(getPointFormat(coupons_all[position].points) + " pkt9");

            // Type 0 rows show remaining stock when available is non-empty, otherwise only the
            // validity period.
            if(coupons_all[position].type == 0) {
                if(coupons_all[position].available.length()>0)
                    couponAvailableInfo.setText("Pozostało: " + coupons_all[position].available + " szt, ważne " + coupons_all[position].validityDays + " dni po wykupieniu");
                else
                    couponAvailableInfo.setText("Ważne " + coupons_all[position].validityDays + " dni po wykupieniu");
            }

            // Type -1 rows show the expiry date and make the activate button visible when
            // activeStatus is 0, otherwise the redemption date.
            if(coupons_all[position].type == -1) {
                couponAvailableInfo.setTextSize(14);
                if(coupons_all[position].activeStatus==0) {
                    couponAvailableInfo.setText("Kupon ważny do: " + coupons_all[position].availableDate);
                    couponActivate.setVisibility(View.VISIBLE);
                } else {
                    couponAvailableInfo.setText("Kupon wykorzystano: " + coupons_all[position].realizationDate);
                }
            }

            // These views are hidden for every row whatever the type, so the texts set above are
            // not shown; the activate button stays visible for type -1 rows with activeStatus 0.
            couponAvailableInfo.setVisibility(View.GONE);
            couponBuy.setVisibility(View.GONE);
            couponPoints.setVisibility(View.GONE);
            couponPhone.setVisibility(View.GONE);
            couponEmail.setVisibility(View.GONE);
            couponWWW.setVisibility(View.GONE);
            couponDetails.setVisibility(View.GONE);

            // Values shorter than six characters disable the button, and a disabled button does
            // not deliver clicks to the listener set next.
            if(coupons_all[position].contactPhone.length()<6) {
                couponPhone.setEnabled(false);
            }
            couponPhone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ACTION_DIAL only fills in the dialer, so no call permission is needed.
                    Intent callIntent = new Intent(Intent.ACTION_DIAL);
                    callIntent.setData(Uri.parse("tel:" + coupons_all[position].contactPhone));
                    startActivity(callIntent);
                }
            });

            // Same six-character rule as for the phone number.
            if(coupons_all[position].contactEmail.length()<6) {
                couponEmail.setEnabled(false);
            }
            couponEmail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The address goes in as an array because EXTRA_EMAIL expects a String array.
                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    emailIntent.setType("text/plain");
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{coupons_all[position].contactEmail});
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Zapytanie");

                    startActivity(emailIntent);
                }
            });

            // Same six-character rule for the website; the address is passed to the browser intent
            // as given.
            if(coupons_all[position].www.length()<6) {
                couponWWW.setEnabled(false);
            }
            couponWWW.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(coupons_all[position].www));
                    startActivity(browserIntent);
                }
            });

            try
            {
                // A null picture leaves the image empty; tapping the picture opens the details
                // screen for this entry, and any exception there is swallowed.
                couponPicture.setImageBitmap(coupons_all[position].picture);
                couponPicture.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            openAllCouponsDetails(coupons_all[position]);
                        } catch(Exception e){}
                    }
                });
            } catch(Exception e)
            {

            }

            // Colors longer than six characters, such as "#FF8800", are parsed as given; shorter
            // values fall back to the fixed default color.
            if (coupons_all[position].color.length() > 6) {
                myView.setBackgroundColor(Color.parseColor(coupons_all[position].color));
            } else {
                myView.setBackgroundColor(Color.parseColor("#2B70CB"));
            }

            return myView;
        }
    }

    // Groups the digits in threes, separated by spaces
    public String getPointFormat(String Points)
    {
        // The result is built right to left, one character at a time.
        String PointsFormat = "";

        int PointsFormat_count=0;
        int Points_length = Points.length();
        while(Points_length>0)
        {
            // A space is prepended before every third character from the right: "1234567" gives "1
            // 234 567"; an empty string returns "" and a null argument throws.
            if(PointsFormat_count>0 && PointsFormat_count%3==0)
                PointsFormat = " " + PointsFormat;

            PointsFormat = Points.toCharArray()[Points_length-1] + PointsFormat;
            PointsFormat_count++;
            Points_length--;
        }

        return PointsFormat;
    }

    /**
     * Posts the how-work request and hands the raw response text to the main thread; null stands
     * for a failed request.
     */
    private class WebServiceHowWorkHandler extends AsyncTask<String,Void,String> {
        protected void onPreExecute(){
        }

        protected String doInBackground(String... urls) {
            try {
                HttpURLConnection urlConnection = (HttpURLConnection) new URL(urls[0]).openConnection();
                // The read timeout is 10 seconds and the connect timeout 15 seconds.
                urlConnection.setReadTimeout(10000 /* milliseconds */ );
                urlConnection.setConnectTimeout(15000 /* milliseconds */ );
                // setDoOutput together with POST lets the JSON body be written before the response
                // code is read.
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type","application/json");
                urlConnection.setRequestMethod("POST");

                JSONObject jsonParam = new JSONObject();
                jsonParam.put("options", "getActiveHowWork");
                jsonParam.put("accessToken", AccessToken);
                jsonParam.put("appVersion", "1.6.0");

                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(jsonParam.toString());
                // Closing the writer flushes the body; getResponseCode then completes the request
                // and waits for the answer.
                writer.close();

                int HttpResult = urlConnection.getResponseCode();
                // Any status other than 200 is turned into an exception, so it takes the same path
                // as a network failure.
                if(HttpResult == HttpURLConnection.HTTP_OK) {
                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());

                    return JSONAction.streamToString(in);
                } else {
                    throw new Exception("Bad Request");
                }
            } catch(Exception e) {
                // On any failure the user is notified and null is returned to onPostExecute.
                PointsActions.noServerConnect(HowWorkActivity.this);
                Log.d(LoginActivity.class.getSimpleName(), e.toString());
                return null;
            }
        }

        protected void onPostExecute(String response) {
            try {
                // Any parse problem, including a null response, is only logged and leaves the list
                // unset.
                JSONObject jsonObject = new JSONObject(response);
                String url = "";
                try {
                    url = jsonObject.optString("url");
                } catch(Exception e){}
                // status defaults to false, so a response without it is handled as a logout;
                // parsing still continues afterwards, and a missing couponsAll then only gets
                // logged.
                checkInLogout(jsonObject.optBoolean("status",false), jsonObject.optString("info"), url);

                Points = jsonObject.optInt("userPoints",0);
                couponsAllArray = jsonObject.getJSONArray("couponsAll");

                generateHowWorkPage(5);
            } catch(Exception e) {
                Log.d(LoginActivity.class.getSimpleName(), e.toString());
            }
        }
    }

    public void checkInLogout(Boolean status, String info, final String url)
    {
        // Only a false status acts: the stored token and saveLogin flag are removed with commit,
        // which writes synchronously before the dialog opens.
        if(!status) {
            SharedPreferences settings = getSharedPreferences("Options", MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.remove("AccessToken");
            editor.remove("saveLogin");
            editor.commit();

            AlertDialog.Builder dialog = new AlertDialog.Builder(HowWorkActivity.this);
            dialog.setTitle("");
            dialog.setMessage(info);

            dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    // Calling super.onBackPressed from the dialog closes this screen.
                    HowWorkActivity.super.onBackPressed();
                }
            });

            // A url longer than five characters adds a Pobierz button that opens it in a browser;
            // optString gives an empty string when the key is absent, so no button is added then.
            if(url.length()>5) {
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

    public Bitmap StringBlobToBitmap(String blob)
    {
        // Decodes base64 text into bytes and then into a bitmap; BitmapFactory returns null when
        // the bytes are not a recognizable image, and a null blob throws.
        byte[] decodedString = Base64.decode(blob.getBytes(), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
    }
}
