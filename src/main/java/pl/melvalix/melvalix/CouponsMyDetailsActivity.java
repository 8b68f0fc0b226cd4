/*
 * Shows one of the user's coupons and lets the user redeem it, talking to the JSON API at
 * PointsActions.apiURL through three AsyncTask subclasses. onCreate reads the token, name, id and
 * availability text from the launching Intent, then starts a load task that posts the coupon id
 * and shows the coupon picture from the reply's cached bitmap, a local file cache, or a Picasso
 * download that also starts a blob request whose result is stored through updateImage. Tapping the
 * delete image opens a confirmation dialog whose OK starts the redeem task, and its reply drives
 * showCouponsRealizeInfo, whose OK returns RESULT_OK to the caller and finishes. Each parsed
 * server reply first passes through checkInLogout, which clears the stored login when the reply's
 * status is false. The tasks read the activity's AccessToken, Id and apiURL fields, so onCreate
 * must fill them before any task starts.
 */
package pl.melvalix.melvalix;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.squareup.picasso.Picasso;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class CouponsMyDetailsActivity extends AppCompatActivity {

    /**
     * Copied from PointsActions.apiURL when the activity is constructed, so a later change to that
     * static value does not reach this instance.
     */
    private String apiURL = PointsActions.apiURL;
    private String AccessToken;
    /**
     * Id is sent both by the load task as couponId and by the redeem task, and Name is shown in
     * the title and in the confirmation message.
     */
    private String Name,Id;
    /**
     * Kept as a field because the load task's onPostExecute fills it after the network call.
     */
    private ImageView coupons_image;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupons_my_details);
        Intent intent = getIntent();
        // All four extras come from the launching Intent, and a missing extra leaves the field
        // null.
        AccessToken = intent.getStringExtra("AccessToken");
        Name = intent.getStringExtra("Name");
        Id = intent.getStringExtra("Id");
        String Available = intent.getStringExtra("Available");

        getSupportActionBar().setTitle(Name);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        TextView p_my_availableInfo = findViewById(R.id.p_my_availableInfo);
        coupons_image = findViewById(R.id.p_my_image);
        ImageView delete_coupon = findViewById(R.id.delete_coupons_image);
        p_my_availableInfo.setText(Available);

        // The load request starts on every onCreate, so a recreated activity fetches the coupon
        // again.
        new WebServiceCouponsMyByIdHandler().execute(apiURL);

        delete_coupon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteCouponButtonClick();
            }
        });

    }

    /**
     * Redeeming needs an explicit confirmation, and cancelling uses a null listener, so the dialog
     * just closes without a request.
     */
    private void deleteCouponButtonClick() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Usuwanie kuponu");
        builder.setMessage("Czy jesteś pewien, że chcesz zrealizować ten kupon?\n\n"+Name);
        builder.setNeutralButton("ANULUJ",null);
        builder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                realizeCoupons(Id);
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.show();
        // The dialog is shown before its buttons are fetched because AlertDialog creates its
        // buttons only once it has been shown, and getButton would return null before that.
        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        Button neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        positiveButton.setTextColor(getResources().getColor(R.color.colorPrimary));
        neutralButton.setTextColor(getResources().getColor(R.color.colorAccent));
        positiveButton.setTextSize(90);
        neutralButton.setTextSize(10);
    }

    private void realizeCoupons(String Id) {
        // Packs the URL and the coupon id into one string as "url;Id", which the redeem task
        // splits on ';' and reads as parts 0 and 1.
        new WebServiceRealizeCouponsHandler().execute(apiURL + ";" + Id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The home arrow acts like the back key, and the call still falls through to the
        // superclass.
        if(item.getItemId() == android.R.id.home)
            onBackPressed();
        return super.onOptionsItemSelected(item);
    }


    /**
     * status is the reply's realizeStatus, which defaults to false when missing, and info is shown
     * either way. Only the OK button sets the result and finishes, so the caller learns of the
     * redemption only after the user has seen the message.
     */
    public void showCouponsRealizeInfo(Boolean status, String info) {

        AlertDialog.Builder builderDelete;

        if (status) {
            builderDelete = new AlertDialog.Builder(this,R.style.DeleteCouponOkDialog);
            // On success a sound plays, and the completion listener releases the player so it is
            // freed once playback ends without being tracked in a field.
            final MediaPlayer mp = MediaPlayer.create(this, R.raw.dzwiek);
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    player.release();
                }
            });
            mp.start();
            builderDelete.setTitle("");
        } else {
            builderDelete = new AlertDialog.Builder(this);
            builderDelete.setTitle("");
        }

        builderDelete.setMessage(info);
        builderDelete.setPositiveButton("OK",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The caller receives RESULT_OK with result set to myCouponsReturn whether
                // redemption succeeded or not.
                Intent resultIntent = new Intent();
                resultIntent.putExtra("result","myCouponsReturn");
                setResult(RESULT_OK, resultIntent);
                finish();
            }
        });

        final AlertDialog dialog = builderDelete.create();
        // The window's current attributes are copied before the dialog is shown and applied after,
        // so the dialog is stretched to fill the screen in both directions.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.show();
        window.setAttributes(lp);
        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setTextSize(70);

    }

    /**
     * Does nothing when status is true. When it is false the stored AccessToken and saveLogin
     * entries are removed, then a dialog shows info and its OK goes back.
     */
    public void checkInLogout(Boolean status,String info,final String url) {

        if (!status)
        {
            SharedPreferences.Editor ed = getSharedPreferences("Options",MODE_PRIVATE).edit();
            ed.remove("AccessToken");
            ed.remove("saveLogin");
            // commit writes the preferences synchronously, so the login data is gone before the
            // dialog appears.
            ed.commit();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("");
            builder.setMessage(info);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onBackPressed();
                }
            });
            // Callers pass an optString value or an empty string, so url is never null here, and a
            // value of five characters or fewer adds no download button.
            if (url.length()>5)
            {
                builder.setNegativeButton("Pobierz", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Opens the server-supplied URL in whatever app handles ACTION_VIEW for
                        // it.
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        startActivity(i);
                    }
                });
            }
            builder.create().show();
        }
    }


    /**
     * Loads the coupon's details. The progress dialog is created with the task on the UI thread,
     * shown before the request and dismissed when the reply arrives.
     */
    private class WebServiceCouponsMyByIdHandler extends AsyncTask<String, Void, String> {

        private ProgressDialog progressDialog = new ProgressDialog(CouponsMyDetailsActivity.this);

        @Override
        protected void onPreExecute()
        {
            progressDialog.setMessage("Odśwież" + "anie");
            progressDialog.show();
        }
        @Override
        protected String doInBackground(String... params) {

            String data = "";
            HttpURLConnection urlConnection = null;
            try {

                // params[0] is the plain API URL. The body is one JSON object naming the
                // operation, the token, the coupon id and the app version.
                URL url = new URL(params[0]);
                urlConnection = (HttpURLConnection) url
                        .openConnection();
                urlConnection.setReadTimeout(20000);
                urlConnection.setConnectTimeout(30000);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type","application/json");
                urlConnection.setRequestMethod("POST");
                JSONObject postDataParams = new JSONObject();
                postDataParams.put("options","getActiveCouponsMyById");
                postDataParams.put("accessToken",AccessToken);
                postDataParams.put("couponId",Id);
                postDataParams.put("appVersion","1.6.0");
                BufferedWriter w = new BufferedWriter(new OutputStreamWriter(urlConnection.getOutputStream(),"UTF-8"));
                w.write(postDataParams.toString());
                w.close();
                int responseCode = urlConnection.getResponseCode();
                // Any status other than 200 is turned into an exception, so every failure takes
                // the same catch path.
                if (responseCode != HttpURLConnection.HTTP_OK)
                    throw new Exception("Bad Request");

                InputStream in = new BufferedInputStream(
                        urlConnection.getInputStream());

                data = JSONAction.streamToString(in);


            } catch (Exception e)
            {
                // On any failure the task returns null, and onPostExecute then fails to parse it,
                // ends in its catch and only logs the error.
                PointsActions.noServerConnect(CouponsMyDetailsActivity.this);
                Log.d(LoginActivity.class.getSimpleName(),e.toString());
                return null;
            }
            return data;
        }

        @Override
        protected void onPostExecute(String result) {
            progressDialog.dismiss();
            try {
                // The progress dialog is dismissed before parsing, so it closes even when the
                // result is null or not valid JSON.
                JSONObject resultObject = new JSONObject(result);

                String url = "";
                try
                {
                    // optString returns an empty string when url is absent, which keeps the
                    // download button off.
                    url = resultObject.optString("url");
                } catch (Exception e) {}

                // The logout check runs before the coupon is read, so its dialog appears even if
                // the coupon data later turns out to be missing.
                checkInLogout(resultObject.optBoolean("status",false),resultObject.optString("info"),url);


                // Only the first element of couponsAll is used, and a missing or empty array
                // throws into the catch, leaving the image view unset.
                CouponsAll coupon = PointsActions.JsonToCouponsAll(resultObject.getJSONArray("couponsAll").getJSONObject(0),
                        -1,getBaseContext(),false);

                // The picture is looked up in three steps: the bitmap already on the parsed
                // coupon, then a locally stored file keyed by imageSha1, then a Picasso download
                // from imageUrl.
                if (coupon.picture == null)
                {

                    coupon.picture = PointsActions.getFileBitmap(coupon.imageSha1, getBaseContext());
                    if (coupon.picture == null) {
                        Picasso.get().load(Uri.parse(coupon.imageUrl)).placeholder(R.drawable.load_coupon).into(coupons_image);
                        // tryGet keeps the blob request from being sent again for the same coupon
                        // object. The fetched blob is only stored by updateImage, so what is shown
                        // now comes from Picasso.
                        if (!coupon.tryGet)
                        {
                            coupon.tryGet = true;
                            // Four parts ("url;imageSha1;image;0") make the blob task ask for
                            // getCouponsBlobBySha1. The second part is sent as couponSha1 and used
                            // as the cache key.
                            new WebServiceGetCouponsBlob().execute(apiURL+";"+coupon.imageSha1+";image;"+0);
                        }
                    } else
                        coupons_image.setImageBitmap(coupon.picture);

                }else {
                    coupons_image.setImageBitmap(coupon.picture);
                }

            } catch (Exception e)
            {
                progressDialog.dismiss();
                Log.d(LoginActivity.class.getSimpleName(),e.toString());
            }

        }

    }

    /**
     * Only the image type is stored, keyed by its sha1, and any other type is ignored.
     */
    public void updateImage(String type, String sha1, String imageBlob) {

        switch(type) {
            case "image":
                PointsActions.saveFilesToBase(sha1,imageBlob,getBaseContext());
        }
    }

    /**
     * Fetches an image blob by its sha1. type and sha1 are set in doInBackground and read in
     * onPostExecute, which AsyncTask runs after doInBackground has returned.
     */
    private class WebServiceGetCouponsBlob extends AsyncTask<String, Void, String> {

        public String type = "";
        public String sha1 = "";

        @Override
        protected void onPreExecute()
        {
        }
        @Override
        protected String doInBackground(String... params) {

            String data = "";
            HttpURLConnection urlConnection = null;
            try {
                // params[0] is "url;sha1;type[;flag]"
                String[] paramsSplits = params[0].split(";");
                URL url = new URL(paramsSplits[0]);
                urlConnection = (HttpURLConnection) url
                        .openConnection();
                urlConnection.setReadTimeout(20000);
                urlConnection.setConnectTimeout(30000);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type","application/json");
                urlConnection.setRequestMethod("POST");
                JSONObject postDataParams = new JSONObject();
                // The part count picks the operation: four parts request getCouponsBlobBySha1, and
                // any other count requests getMyCouponsBlobBySha1.
                if (paramsSplits.length==4)
                    postDataParams.put("options","getCouponsBlobBySha1");
                else
                    postDataParams.put("options","getMyCouponsBlobBySha1");

                postDataParams.put("accessToken",AccessToken);
                postDataParams.put("couponSha1",paramsSplits[1]);
                postDataParams.put("appVersion","1.6.0");
                // Parts 1 and 2 must be present, and fewer parts throw, which takes the failure
                // path and returns null.
                type = paramsSplits[2];
                sha1 = paramsSplits[1];
                BufferedWriter w = new BufferedWriter(new OutputStreamWriter(urlConnection.getOutputStream(),"UTF-8"));
                w.write(postDataParams.toString());
                w.close();
                int responseCode=urlConnection.getResponseCode();
                responseCode = urlConnection.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK)
                    throw new Exception("Bad Request");

                InputStream in = new BufferedInputStream(
                        urlConnection.getInputStream());
                data = JSONAction.streamToString(in);


            } catch (Exception e)
            {
                PointsActions.noServerConnect(CouponsMyDetailsActivity.this);
                Log.d(LoginActivity.class.getSimpleName(),e.toString());
                return null;
            }
            return data;
        }

        @Override
        protected void onPostExecute(String result) {
            try {

                // A null result fails to parse here and only gets logged, so nothing is stored.
                JSONObject resultObject = new JSONObject(result);

                try
                {
                    String imageBlob = resultObject.optString("imageBlob");
                    // Errors while storing are swallowed, so the logout check below still runs.
                    updateImage(type, sha1, imageBlob);
                } catch (Exception e) {}

                // An empty URL is passed, so a logout dialog from this reply never offers the
                // download button.
                checkInLogout(resultObject.optBoolean("status",false),resultObject.optString("info"),"");

            } catch (Exception e)
            {
                Log.d(LoginActivity.class.getSimpleName(),e.toString());
            }


        }

    }

    /**
     * Redeems the coupon whose id is part 1 of its argument, with the same request, timeouts and
     * failure path as the other tasks.
     */
    private class WebServiceRealizeCouponsHandler extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute()
        {
        }
        @Override
        protected String doInBackground(String... params) {

            String data = "";
            HttpURLConnection urlConnection = null;
            try {
                // params[0] is "url;couponId"
                String[] paramsSplits = params[0].split(";");

                URL url = new URL(paramsSplits[0]);
                urlConnection = (HttpURLConnection) url
                        .openConnection();
                urlConnection.setReadTimeout(20000);
                urlConnection.setConnectTimeout(30000);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type","application/json");
                urlConnection.setRequestMethod("POST");
                JSONObject postDataParams = new JSONObject();
                postDataParams.put("options","realizeCoupons");
                postDataParams.put("accessToken",AccessToken);
                // The id is taken from the split string, not from the Id field, so it is whatever
                // realizeCoupons was given.
                postDataParams.put("couponsId",paramsSplits[1]);
                postDataParams.put("appVersion","1.6.0");
                BufferedWriter w = new BufferedWriter(new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8"));
                w.write(postDataParams.toString());
                w.close();
                int responseCode = urlConnection.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK)
                    throw new Exception("Bad Request");

                InputStream in = new BufferedInputStream(
                        urlConnection.getInputStream());

                data = JSONAction.streamToString(in);


            } catch (Exception e)
            {
                PointsActions.noServerConnect(CouponsMyDetailsActivity.this);
                Log.d(LoginActivity.class.getSimpleName(),e.toString());
                return null;
            }
            return data;
        }

        @Override
        protected void onPostExecute(String result) {

            try {
                JSONObject resultObject = new JSONObject(result);

                String url = "";
                try
                {
                    url = resultObject.optString("url");
                } catch (Exception e) {}

                // Both dialogs are requested from one reply, so a reply whose status is false
                // shows the logout dialog together with the redemption message built from the same
                // info text.
                checkInLogout(resultObject.optBoolean("status",false),resultObject.optString("info"),url);
                showCouponsRealizeInfo(resultObject.optBoolean("realizeStatus",false),resultObject.optString("info"));

            } catch (Exception e)
            {
                Log.d(LoginActivity.class.getSimpleName(),e.toString());
            }
        }

    }


}
