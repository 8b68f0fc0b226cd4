/*
 * Shows a list of coupons fetched from the server. onCreate takes the access token from the
 * launching intent and starts WebServiceWherePointsHandler, which POSTs a JSON request in the
 * background and returns the raw response text. onPostExecute parses that text on the UI thread:
 * it runs checkInLogout on the status flag, stores couponsAllArray and then calls
 * generateWherePointsPage. That method turns each JSON entry into a CouponsAll in coupons_all
 * before attaching CouponsAllAdapter, which reads that array by position. The array fields must be
 * filled in this order before the list is drawn.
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
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class WherePointsActivity extends AppCompatActivity {

    private String apiURL;
    private String AccessToken;
    private String DemoSearchAndOptionsClickText;
    private Integer Points;
    JSONArray couponsAllArray;
    CouponsAll coupons_all[];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The endpoint is read from the static field in PointsActions before the request starts,
        // so it must already be set there.
        apiURL = PointsActions.apiURL;

        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle("Gdzie i za co punkty?");
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_where_points);

        AccessToken = getIntent().getStringExtra("AccessToken");

        // The request runs off the UI thread, and its result arrives in onPostExecute on the UI
        // thread.
        new WebServiceWherePointsHandler().execute(apiURL);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow in the action bar behaves like the back key, and every item is still passed
        // on to the superclass.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    //Generuj Gdzie punkty
    public void generateWherePointsPage(int type){

        try {

            JSONObject object;

            // If couponsAllArray is null, the loop header below still calls length() on it and
            // throws, so that case also ends in the catch.
            if(couponsAllArray!=null)
                coupons_all = new CouponsAll[couponsAllArray.length()];
            else
                coupons_all = new CouponsAll[0];

            for(int i=0;i<couponsAllArray.length();i++){

                object = couponsAllArray.getJSONObject(i);

                // The value 2 passed in as type is forwarded unchanged to JsonToCouponsAll.
                coupons_all[i] = PointsActions.JsonToCouponsAll(object,type, getBaseContext(),false);
            }

            // The adapter is set once every coupon is converted, so it never shows a missing row.
            final ListView list = (ListView) findViewById(R.id.wherePoitnsListView);
            // The adapter is attached only after every entry has been converted, so getView never
            // meets an unfilled slot.
            list.setAdapter(new CouponsAllAdapter ());

        }catch (Exception err){
            // Any failure here, including a malformed JSON entry, skips setAdapter, so the list
            // stays empty and a no-connection notice is shown.
            PointsActions.noServerConnect(this);
        }

    }

    //Formatowanie punktów
    public String getPointFormat(String pkt){

        // Groups characters in threes from the right, separated by spaces. Tracing "1234567": it
        // reads 7, 6, 5 to get "567", adds a space once three characters are placed, then builds
        // "234 567" and finally "1 234 567". An empty string returns "", and "-123" becomes "-
        // 123".
        int strLength = pkt.length();
        String strLinia = "";
        char[] strChar = pkt.toCharArray();
        int trz =0;

        for(int i=strLength;i>0;i--){
            if((trz>0)&&(trz%3==0))
                strLinia = " "+strLinia;

            strLinia = strChar[i-1]+strLinia;

            trz++;
        }

        return strLinia;
    }

    //usuwanie tokena i ekran logowania
    public void checkInLogout(Boolean status, String info, final String url){

        // Nothing happens when status is true. Only a false status logs the user out.
        if (status==false){

            // Removes the saved token and the saveLogin flag from the "Options" preferences, and
            // commit writes them synchronously before the dialog appears.
            SharedPreferences.Editor editor = getSharedPreferences("Options", MODE_PRIVATE).edit();
            editor.remove("AccessToken");
            editor.remove("saveLogin");
            editor.commit();

            AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);
            dlgAlert.setTitle("");
            dlgAlert.setMessage(info);
            dlgAlert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // Pressing OK leaves this screen.
                    onBackPressed();

                }
            });

            // The "Pobierz" button is added only for a url longer than five characters, so the
            // empty string from optString never produces it.
            if(url.length()>5){
            dlgAlert.setNegativeButton("Pobierz", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    //Otwórz stronę z adresem
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                }
            });
            }

            dlgAlert.create().show();

        }


    }

    //Metoda konwertuje Strign na Bitmap
    public Bitmap StringBlobToBitmap(String blob){
        // Decodes the Base64 text with default flags, then builds a bitmap from the bytes.
        // BitmapFactory returns null when the bytes are not an image.
        byte[] imageAsBytes = Base64.decode(blob.getBytes(), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(imageAsBytes, 0,  imageAsBytes.length);
    }

    //Adapter kuponów
    class CouponsAllAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // The count comes from coupons_all, which generateWherePointsPage assigns before
            // attaching this adapter.
            return coupons_all.length;
        }

        @Override
        public Object getItem(int position) {
            // getView reads coupons_all by position directly, so this return value and the item id
            // are not used by this class.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // A new row is inflated on every call and convertView is ignored, so rows are never
            // recycled.
            View view = getLayoutInflater().inflate(R.layout.coupons_all, null);

            //Add variable for building ListView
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

            coupons_all_name.setText(coupons_all[position].name);
            coupons_all_descriptions.setText(coupons_all[position].description);
            // Digits are grouped by getPointFormat and then the fixed suffix is appended.
            coupons_all_points.setText(getPointFormat(coupons_all[position].points)+""+" pkt13");

            if(coupons_all[position].type==0){

                // For a type 0 coupon, available "5" and validityDays 30 produce "Pozostało: 5
                // szt, ważne 30 dni po wykupieniu". An empty available value drops the stock part.
                if(coupons_all[position].available.length()>0)
                    coupons_all_availableInfo.setText("Pozostało: "+coupons_all[position].available+" szt, ważne "+coupons_all[position].validityDays+" dni po wykupieniu");
                else
                    coupons_all_availableInfo.setText("Ważne "+coupons_all[position].validityDays+" dni po wykupieniu");

            }

            if(coupons_all[position].type==-1){
                coupons_all_availableInfo.setTextSize(14);
                // An activeStatus of 0 shows the expiry date and reveals the activate button. Any
                // other value shows the redemption date.
                if(coupons_all[position].activeStatus==0){
                    coupons_all_availableInfo.setText("Kupon ważny do: "+coupons_all[position].availableDate);
                    coupons_all_activate.setVisibility(View.VISIBLE);
                }
                else{
                    coupons_all_availableInfo.setText("Kupon wykorzystano: "+coupons_all[position].realizationDate);
                }
            }

            // These hides run after the type branches, so the availability text and points are
            // never shown. The activate button made visible above stays visible.
            coupons_all_availableInfo.setVisibility(View.GONE);
            coupons_all_points.setVisibility(View.GONE);

            coupons_all_buyButton.setVisibility(View.GONE);
            coupons_all_contactPhoneButton.setVisibility(View.GONE);
            coupons_all_emailButton.setVisibility(View.GONE);

            //Przycsik Szczegóły: Okno dialogowe ze szczegółowym opisem
            coupons_all_details.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(WherePointsActivity.this);
                    dlgAlert.setTitle("Info");
                    dlgAlert.setMessage(coupons_all [position].description);
                    dlgAlert.setPositiveButton("OK", null);
                    dlgAlert.create().show();
                }
            });

            //Przycisk Telefon
            if(coupons_all[position].contactPhone.length()<6)
                coupons_all_contactPhoneButton.setEnabled(false);

            coupons_all_contactPhoneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent dial = new Intent(Intent.ACTION_DIAL);
                    // ACTION_DIAL opens the dialer with the number filled in. It does not place
                    // the call.
                    dial.setData(Uri.parse("tel:"+ coupons_all[position].contactPhone));
                    startActivity(dial);
                }
            });

            //Przycik Mailowanie
            if(coupons_all[position].contactEmail.length()<6)
                coupons_all_emailButton.setEnabled(false);

            coupons_all_emailButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                    emailIntent.setType("text/plain");
                    // EXTRA_EMAIL expects a String array of recipients, so the single address is
                    // wrapped in one.
                    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { coupons_all[position].contactEmail});
                    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Zapytanie");
                    startActivity(emailIntent);
                }
            });

            //Przyiczk www
            if(coupons_all[position].www.length()<6)
                coupons_all_wwwButton.setEnabled(false);

            coupons_all_wwwButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //Otwórz stronę z adresem
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(coupons_all[position].www));
                    startActivity(intent);
                }
            });

            try {
                // Any exception from setting the picture is swallowed, and the row keeps the
                // layout's default image.
                coupons_all_image.setImageBitmap(coupons_all[position].picture);
            }catch (Exception e){}

            //Kolorowanie
            if(coupons_all[position].color.length()>6)
                view.setBackgroundColor(Color.parseColor(coupons_all[position].color));
            else
                view.setBackgroundColor(Color.parseColor("#2B70CB"));

            return view;
        }
    }

    private class WebServiceWherePointsHandler extends AsyncTask<String,Void,String> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {

            try {
                // params[0] is the apiURL passed to execute in onCreate.
                URL url=new URL(params[0]);
                HttpURLConnection connection=(HttpURLConnection)url.openConnection();
                connection.setReadTimeout(10000);
                connection.setConnectTimeout(15000);
                // Output must be enabled before getOutputStream so that the JSON body can be sent
                // with the POST.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestMethod("POST");

                JSONObject jsonParam = new JSONObject();
                jsonParam.put("options", "getActiveWherePoints");
                jsonParam.put("accessToken", AccessToken);
                jsonParam.put("appVersion", "1.6.0" );

                // The body is written as UTF-8, and closing the writer flushes it before the
                // response code is requested.
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream(), "UTF-8"));
                writer.write(jsonParam.toString());
                writer.close();

                // Only HTTP 200 returns the body. Any other code is turned into an exception and
                // handled like a network failure.
                if(connection.getResponseCode()==HttpURLConnection.HTTP_OK){
                    return JSONAction.streamToString(new BufferedInputStream(connection.getInputStream()));
                }
                else throw new Exception("Bad Request");
            } catch (Exception error) {
                PointsActions.noServerConnect(WherePointsActivity.this);
                Log.d(LoginActivity.class.getSimpleName(), error.toString());
            }

            // Every failure path ends here with null. Parsing a null result in onPostExecute
            // fails, so the catch there only logs it.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                JSONObject jsonObject= new JSONObject(result);

                String url = "";

                try {
                    // optString returns "" when "url" is absent, so no download button appears.
                    url = jsonObject.optString("url");
                }catch (Exception e){}

                //sprawdzenie czy jest zalogowany
                checkInLogout(jsonObject.optBoolean("status",false), jsonObject.optString("info"), url );

                Points = jsonObject.optInt("userPoints", 0);
                couponsAllArray= jsonObject.getJSONArray("couponsAll");
                // getString throws when this key is missing, which skips generateWherePointsPage
                // and leaves the list empty.
                DemoSearchAndOptionsClickText = jsonObject.getString("DemoSearchAndOptionsClickText");

                // Only this call builds the list, and it runs only after couponsAllArray has been
                // assigned.
                generateWherePointsPage(2);

            } catch (Exception error) {
                Log.d(LoginActivity.class.getSimpleName(), error.toString());
            }
        }
    }
}
