/*
 * Shows one image in a zoomable PhotoView and, for the "files" and "advert" types, lets the user
 * step through a list of images. The list's URLs, sha1 keys and per-item texts arrive as
 * semicolon-joined Intent extras. Each image is first looked up in local storage by sha1 through
 * PointsActions. If it is not there, Picasso loads the URL while WebServiceGetCouponsBlob fetches
 * the blob so that updateImage can store it. For adverts, advertChange shows the current image and
 * asks the server for that coupon's details, which fill the info text and the points button. Each
 * of the three AsyncTask classes posts JSON to apiURL and passes the reply to checkInLogout, which
 * clears the saved login when status is false.
 */
package pl.melvalix.melvalix;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.github.chrisbanes.photoview.OnScaleChangedListener;
import com.github.chrisbanes.photoview.PhotoView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.squareup.picasso.Picasso;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImageViewActivity extends AppCompatActivity {
    /**
     * type picks the mode ("files", "advert", "mycoupons" or anything else, with a missing extra
     * read as empty). The mode decides which extras are parsed, which local lookup is used and
     * which server option is sent. www and sha1 describe the image opened first.
     */
    private String apiURL=PointsActions.apiURL, AccessToken, www, sha1, imageViewHeaderText, imageViewName, imageViewUrl, descriptions, type;
    /**
     * Arrays split from the Intent extras on ';' and read at index positions, so entry i of each
     * list belongs to the i-th image.
     */
    private String[] wwwList,sha1List, idList, headerList, imageViewHeaderTextList, imageViewNameList, imageViewUrlList;
    /**
     * positions is the zero-based index of the shown image. addPointsForCouponsClick counts taps
     * on the points button so onBackPressed can tell the caller that points were requested.
     */
    private Integer positions, addPointsForCouponsClick;
    Button pointForOpenButton, advertInfoButton;
    FloatingActionButton leftB, rightB;
    private PhotoView photoView;
    private Button imageViewButton;
    TextView centerText;
    private TextView imageViewHeaderTextView;
    LinearLayout addContactButtons;
    /**
     * Filled by pageAllByIdCoupons from couponsAllByIdArray. Only coupons[0] is read, by
     * advertChangeGet and the add-points request.
     */
    CouponsAll[] coupons;
    JSONArray couponsAllByIdArray;
    private Boolean autoLoadImage;
    private Integer paddingArrow=0;

    /**
     * Reads the extras and wires the buttons, then shows the first image. The lists must be parsed
     * before advertChange and showHideArrow run, because both read positions and wwwList.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle("Podgląd zdjęcia");
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Starts at zero, so onBackPressed sets a result only after a tap on this screen.
        addPointsForCouponsClick =0;
        setContentView(R.layout.activity_image_view);
        Intent intent = getIntent();
        AccessToken = intent.getStringExtra("AccessToken");
        leftB=(FloatingActionButton)findViewById(R.id.imageActionLeft);
        rightB=(FloatingActionButton)findViewById(R.id.imageActionRight);
        centerText=(TextView)findViewById(R.id.imageCenterText);
        pointForOpenButton=(Button)findViewById(R.id.pointsForOpenButton);
        advertInfoButton=(Button)findViewById(R.id.advertInfoButton);
        addContactButtons=(LinearLayout)findViewById(R.id.imageViewButtons);
        imageViewHeaderTextView=(TextView)findViewById(R.id.imageHeaderText);
        // Stays empty until the advert details arrive, so an early tap on the info button shows an
        // empty message.
        descriptions ="";

        RelativeLayout leftArrowLayout=(RelativeLayout)findViewById(R.id.imageRelativeLayoutLeft);
        paddingArrow=leftArrowLayout.getPaddingBottom();

        advertInfoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SpannableString s = new SpannableString(descriptions);
                Linkify.addLinks(s, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS | Linkify.MAP_ADDRESSES);
                final AlertDialog.Builder alertDialog = new AlertDialog.Builder(ImageViewActivity.this);
                alertDialog.setTitle("Info");
                alertDialog.setMessage(s);
                alertDialog.setPositiveButton("OK", null);
                AlertDialog alert = alertDialog.create();
                // The message view is looked up only after show(), because the dialog creates it
                // at that point. Setting LinkMovementMethod on it is what makes the linkified
                // spans respond to taps.
                alert.show();
                ((TextView)alert.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
                ((TextView)alert.findViewById(android.R.id.message)).setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS | Linkify.MAP_ADDRESSES);
                ((TextView)alert.findViewById(android.R.id.message)).setLinksClickable(true);
            }
        });


        pointForOpenButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The count goes up on every tap, whatever the server answers.
                addPointsForCouponsClick++;
                new WebServiceAddPointsForOpenHandler().execute(apiURL);
            }
        });

        imageViewButton=findViewById(R.id.imageViewLinkButton);
        imageViewButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try{
                    // A value starting with "http" is opened with ACTION_VIEW; anything else, such
                    // as a phone number or e-mail, is shown linkified in a dialog. The button is
                    // visible only for values longer than five characters, so substring(0,4) has
                    // enough input.
                    if (imageViewUrl.substring(0,4).equals("http")){
                        Intent intent1 = new Intent(Intent.ACTION_VIEW,Uri.parse(imageViewUrl));
                        startActivity(intent1);
                    }else{
                        SpannableString s = new SpannableString(imageViewUrl);
                        Linkify.addLinks(s, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS | Linkify.MAP_ADDRESSES);
                        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(ImageViewActivity.this);
                        alertDialog.setTitle("Info");
                        alertDialog.setMessage(s);
                        alertDialog.setPositiveButton("OK", null);
                        AlertDialog alert = alertDialog.create();
                        alert.show();
                        ((TextView)alert.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
                    }
                }catch (Exception e){}
            }
        });

        autoLoadImage = intent.getBooleanExtra("autoLoadImage", false);
        www = intent.getStringExtra("uri");
        sha1 = intent.getStringExtra("sha1");
        // A missing "type" extra becomes "", so the equals checks below never see null.
        try{
            type = intent.getStringExtra("type");
            if(type==null){
                type="";
            }
        }catch (Exception e){
            type="";
        }
        // If any needed extra is missing, split on null throws, and the lists fall back to empty
        // with position 0. String.split drops trailing empty entries, so "a;b;" gives two items,
        // not three. headerList is read only for adverts.
        if(type.equals("files") || type.equals("advert")){
            try{
                wwwList = intent.getStringExtra("wwwList").split(";");
                if (type.equals("advert")) {
                    headerList = intent.getStringExtra("headerList").split(";");
                }
                positions = intent.getIntExtra("positions", 0);
                sha1List = intent.getStringExtra("sha1List").split(";");
            }catch (Exception e){
                wwwList = new String[0];
                sha1List = new String[0];
                positions = 0;
            }
        }
        // In "files" mode each image also carries a link, a link label and a header. The single
        // values describe the first image; the lists are used once the user moves.
        if(type.equals("files")){
            try {
                String imageViewUrlListJoined = intent.getStringExtra("imageViewUrlList");
                String imageViewNameListJoined = intent.getStringExtra("imageViewNameList");
                String imageViewHeaderTextListJoined = intent.getStringExtra("imageViewHeaderTextList");
                imageViewUrlList = imageViewUrlListJoined.split(";");
                imageViewNameList = imageViewNameListJoined.split(";");
                imageViewHeaderTextList = imageViewHeaderTextListJoined.split(";");
                imageViewUrl = intent.getStringExtra("imageViewUrl");
                imageViewName = intent.getStringExtra("imageViewName");
                imageViewHeaderText = intent.getStringExtra("imageViewHeaderText");
            }catch (Exception e){
                imageViewUrlList = new String[0];
                imageViewNameList = new String[0];
                imageViewHeaderTextList = new String[0];
                imageViewUrl = "";
                imageViewName = "";
                imageViewHeaderText = "";
            }
        }
        // idList is read without a fallback and is indexed by positions when the advert details
        // are requested.
        if(type.equals("advert")){
            addContactButtons.setVisibility(View.VISIBLE);
            idList=intent.getStringExtra("idList").split(";");
            advertChange();

        }else{
            // Types without arrows get the three layouts' padding set to zero.
            RelativeLayout leftLayout=(RelativeLayout)findViewById(R.id.imageRelativeLayoutLeft);
            RelativeLayout rightLayout=(RelativeLayout)findViewById(R.id.imageRelativeLayoutRight);
            RelativeLayout centerLayout=(RelativeLayout)findViewById(R.id.imageRelativeLayoutCenter);
            leftLayout.setPadding(0,0,0,0);
            rightLayout.setPadding(0,0,0,0);
            centerLayout.setPadding(0,0,0,0);

        }

        photoView = (PhotoView) findViewById(R.id.photoViewImage);

        // "files" images use the details store. When the image is not there, the request
        // "url;sha1;files;0" has four parts and makes WebServiceGetCouponsBlob ask for
        // getCouponsFilesBlobBySha1.
        if(type.equals("files")) {
            Bitmap bitmap = PointsActions.getFileDetailsBitmap(sha1, getBaseContext());
            photoView.setImageBitmap(bitmap);
            if (bitmap == null) {
                Picasso.get().load(Uri.parse(www)).into(photoView);
                new WebServiceGetCouponsBlob().execute(apiURL+";"+sha1+";files;0");

            }
            imageViewHeaderTextView.setText(imageViewHeaderText);
            // Links of five characters or fewer hide the button; for example, "" or "abc" hides
            // it.
            if(imageViewUrl.length()>5){
                imageViewButton.setText(imageViewName);
                imageViewButton.setVisibility(View.VISIBLE);
            }else{
                imageViewButton.setVisibility(View.GONE);
            }
        }else{
            // Other types use the plain file store. "mycoupons" adds a fifth part; that changes
            // the part count, which is what makes the request use getMyCouponsBlobBySha1.
            Bitmap bitmap = PointsActions.getFileBitmap(sha1, getBaseContext());
            photoView.setImageBitmap(bitmap);
            if (bitmap == null) {
                Picasso.get().load(Uri.parse(www)).into(photoView);
                if (type.equals("mycoupons")) {
                    new WebServiceGetCouponsBlob().execute(apiURL + ";" + sha1 + ";image;" + 0 + ";" + 0);
                } else {
                    new WebServiceGetCouponsBlob().execute(apiURL + ";" + sha1 + ";image;" + 0);
                }
            }
        }
        // Run once for the initial state, then again on every zoom change, so the arrow state
        // follows the scale.
        showHideArrow();
        photoView.setOnScaleChangeListener(new OnScaleChangedListener() {
            @Override
            public void onScaleChange(float v, float v1, float v2) {
                showHideArrow();
            }
        });


    }

    /**
     * Updates the counter and the arrow buttons from positions and wwwList.length. For example,
     * with positions 0 and 3 items, the counter reads "1/3", left is disabled and right is
     * enabled. While the scale is below 0.01 the enabled state is left as it was.
     */
    public void showHideArrow(){
        if(type.equals("files") ||type.equals("advert")){
            if(wwwList.length>1){
                // positions + 1 is added as numbers before the string join, so positions 1 of 5
                // shows "2/5", not "11/5".
                centerText.setText(positions + 1 + "/" + wwwList.length);
                centerText.setVisibility(View.VISIBLE);
            }else{
                centerText.setVisibility(View.GONE);
            }
            if(photoView.getScale()<0.01){

            }else{
                if (positions> 0) {
                    leftB.setEnabled(true);
                } else {
                    leftB.setEnabled(false);
                }
                // The last index is length - 1, so on the last image right is disabled; this is
                // what keeps nextClick within the list.
                if (positions < wwwList.length - 1) {
                    rightB.setEnabled(true);
                } else {
                    rightB.setEnabled(false);
                }
            }
        }else{
            // Single-image types have no navigation at all.
            leftB.setVisibility(View.GONE);
            rightB.setVisibility(View.GONE);
            centerText.setVisibility(View.GONE);
        }
    }

    /**
     * Moves one image forward without a bounds check of its own; it relies on showHideArrow having
     * disabled the right button at the last index. Any other type only changes positions.
     */
    public void nextClick(View view) {
        positions=positions+1;
        if(type.equals("files")) {
            showHideArrow();
            pictureChange();
        }
        if(type.equals("advert")){
            showHideArrow();
            advertChange();
        }
    }

    /**
     * Moves one image back; showHideArrow disables the left button at index 0.
     */
    public void previousClick(View view) {
        positions=positions-1;
        if(type.equals("files")) {
            showHideArrow();
            pictureChange();
        }
        if(type.equals("advert")){
            showHideArrow();
            advertChange();
        }
    }

    /**
     * Shows the image at positions and, in "files" mode, refreshes that item's header and link
     * button. Any exception, such as an index past a shorter list, is caught and leaves the view
     * as it was.
     */
    public void pictureChange(){
        try {
            if (type.equals("files")) {
                Bitmap bitmap = PointsActions.getFileDetailsBitmap(sha1List[positions], getBaseContext());
                photoView.setImageBitmap(bitmap);
                if (bitmap == null) {
                    Picasso.get().load(Uri.parse(wwwList[positions])).into(photoView);
                    new WebServiceGetCouponsBlob().execute(apiURL + ";" + sha1List[positions] + ";files;0");
                }
                // Copying the list entries into the single fields keeps the link button's click
                // handler pointing at the current item.
                imageViewUrl=imageViewUrlList[positions];
                imageViewName=imageViewNameList[positions];
                imageViewHeaderText=imageViewHeaderTextList[positions];
                imageViewHeaderTextView.setText(imageViewHeaderText);
                if(imageViewUrl.length()>5){
                    imageViewButton.setText(imageViewName);
                    imageViewButton.setVisibility(View.VISIBLE);
                }else{
                    imageViewButton.setVisibility(View.GONE);
                }

            } else {
                // Adverts take their header from headerList, then load the image through the same
                // plain-store path as single images.
                if(type.equals("advert")){
                    imageViewHeaderTextView.setText(headerList[positions]);
                }
                Bitmap bitmap = PointsActions.getFileBitmap(sha1List[positions], getBaseContext());
                photoView.setImageBitmap(bitmap);
                if (bitmap == null) {
                    Picasso.get().load(Uri.parse(wwwList[positions])).into(photoView);
                    if (type.equals("mycoupons")) {
                        new WebServiceGetCouponsBlob().execute(apiURL + ";" + sha1List[positions] + ";image;" + 0 + ";" + 0);
                    } else {
                        new WebServiceGetCouponsBlob().execute(apiURL + ";" + sha1List[positions] + ";image;" + 0);
                    }
                }

            }
        }catch (Exception e){}
    }

    /**
     * Clears and disables the points button before the request, so it cannot be tapped with the
     * previous advert's coupon. pictureChange runs first so the image changes without waiting for
     * the server.
     */
    public void advertChange(){
        pointForOpenButton.setText("");
        pointForOpenButton.setEnabled(false);
        pictureChange();
        new WebServiceCouponsAllByIdHandler().execute(apiURL);
    }
    /**
     * Fills the info text and points button from coupons[0]. The button is enabled only when the
     * server marks the coupon's points as active.
     */
    public void advertChangeGet(){
        CouponsAll coupon=coupons[0];
        descriptions=coupon.description;
        pointForOpenButton.setText("KLIKNIJ +"+coupon.pointsForOpen);
        pointForOpenButton.setEnabled(coupon.pointsForOpenActive);
    }



    /**
     * The up arrow goes through onBackPressed, so the advert result logic also runs for it.
     */
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * The array is sized from couponsAllByIdArray. If a conversion throws, the loop stops and the
     * later entries stay null.
     */
    public void pageAllByIdCoupons(){
        try{
            coupons = new CouponsAll[couponsAllByIdArray != null? couponsAllByIdArray.length() : 0];
            for (int i = 0; i < couponsAllByIdArray.length(); i++) {
                JSONObject jsonobject = couponsAllByIdArray.getJSONObject(i);
                coupons[i]=PointsActions.JsonToCouponsAll(jsonobject,2,getBaseContext(),false);
            }
        }catch (Exception e){}
    }

    /**
     * Shows the server's message. OK re-runs advertChange, so the points button is refreshed from
     * the server after every attempt.
     */
    public void showAddPointsForOpenInfo(Boolean status, String info) {
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(ImageViewActivity.this);
        if (status) {
            alertDialog.setTitle("");
        } else {
            alertDialog.setTitle("");
        }
        alertDialog.setMessage(info);
        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                advertChange();
            }
        });

        AlertDialog alert = alertDialog.create();
        alert.show();
    }

    /**
     * Acts only when status is false. It removes AccessToken and saveLogin from the "Options"
     * preferences with commit, which writes at once, then shows the info. OK calls the superclass
     * onBackPressed, which skips this class's override and its result. The "Pobierz" button is
     * added only for a url longer than five characters, and opens it with ACTION_VIEW.
     */
    public void checkInLogout(Boolean status, String info, final String url) {
        if (!status) {
            final SharedPreferences settings = this.getSharedPreferences("Options", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.remove("AccessToken");
            editor.remove("saveLogin");
            editor.commit();

            final AlertDialog.Builder alertDialog = new AlertDialog.Builder(ImageViewActivity.this);
            alertDialog.setTitle("");
            alertDialog.setMessage(info);
            alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    ImageViewActivity.super.onBackPressed();
                }
            });
            if (url.length() > 5) {
                alertDialog.setNegativeButton("Pobierz", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                    }
                });
            }
            AlertDialog alert = alertDialog.create();
            alert.show();
        }
    }

    /**
     * For adverts with at least one points tap, returns RESULT_OK with result
     * "advertCouponsReturn" so the caller knows points were requested.
     */
    public void onBackPressed(){
        if(type.equals("advert")){
            if(addPointsForCouponsClick>0){
                Intent intent = new Intent();
                intent.putExtra("result", "advertCouponsReturn");
                setResult(RESULT_OK, intent);
                finish();
            }
        }
        super.onBackPressed();
    }



    /**
     * Requests the details of the advert at idList[positions]. The reply is checked by
     * checkInLogout, then converted into coupons and shown by advertChangeGet.
     */
    private class WebServiceCouponsAllByIdHandler extends AsyncTask<String, Void, String> {
        private ProgressDialog dialog = new ProgressDialog(ImageViewActivity.this);

        protected void onPreExecute() {
            this.dialog.setMessage("Odświeżanie");
        }

        /**
         * Posts the JSON body with a 30 s connect and 20 s read timeout. Any non-200 reply or
         * exception calls noServerConnect, and the method returns null.
         */
        protected String doInBackground(final String... args) {
            try {
                URL url = new URL(args[0]);

                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                urlConnection.setReadTimeout(20000);
                urlConnection.setConnectTimeout(30000);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestMethod("POST");

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("options", "getActiveAdvertById");
                jsonObject.put("accessToken", AccessToken);
                jsonObject.put("couponId",idList[positions]);
                jsonObject.put("appVersion", "1.6.0");
                jsonObject.put("pointDivider", true);


                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8"));
                writer.write(jsonObject.toString());
                writer.close();

                if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new Exception("Bad Request");
                }
                return JSONAction.streamToString(new BufferedInputStream(urlConnection.getInputStream()));

            } catch (Exception e) {
                PointsActions.noServerConnect(ImageViewActivity.this);
                Log.d(LoginActivity.class.getSimpleName(), e.toString());
            }
            return null;
        }

        /**
         * Any parse failure is logged and leaves the screen as it was. A reply without
         * "couponsAll" makes getJSONArray throw, so advertChangeGet is not reached.
         */
        protected void onPostExecute(final String result) {
            try {
                JSONObject jObject = new JSONObject(result);
                String url="";
                try{
                    url = jObject.optString("url");
                }catch (Exception e){}
                checkInLogout(jObject.optBoolean("status", false), jObject.optString("info"),url);

                couponsAllByIdArray = jObject.getJSONArray("couponsAll");
                pageAllByIdCoupons();
                advertChangeGet();

            } catch (Exception e) {
                Log.d(LoginActivity.class.getSimpleName(), e.toString());
            }
        }
    }

    /**
     * kind and sha1 are copied from args into fields because onPostExecute does not get args.
     */
    private class WebServiceGetCouponsBlob extends AsyncTask<String, Void, String> {
        /**
         * They stay "" if doInBackground fails before they are set; updateImage then matches no
         * case.
         */
        public String kind = "",sha1="";

        protected void onPreExecute() {

        }

        // args[0] is "url;sha1;kind;0", with one more part for the user's own coupons
        protected String doInBackground(final String... args) {
            // The option comes from the part count. For example, "api;abc;files;0" has 4 parts and
            // gives getCouponsFilesBlobBySha1, while "api;abc;image;0;0" has 5 parts and gives
            // getMyCouponsBlobBySha1. Because of this, apiURL itself must not contain ';'.
            try {
                String[] argsHelper = args[0].split(";");
                URL url = new URL(argsHelper[0]);

                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                urlConnection.setReadTimeout(20000);
                urlConnection.setConnectTimeout(30000);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestMethod("POST");

                JSONObject jsonObject = new JSONObject();
                if(argsHelper.length==4){
                    if (argsHelper[2].equals("files")){
                        jsonObject.put("options", "getCouponsFilesBlobBySha1");
                    }else{
                        jsonObject.put("options", "getCouponsBlobBySha1");
                    }
                }else{
                    jsonObject.put("options", "getMyCouponsBlobBySha1");
                }
                jsonObject.put("accessToken", AccessToken);
                jsonObject.put("couponSha1", argsHelper[1]);
                jsonObject.put("appVersion", "1.6.0");
                kind=argsHelper[2];
                sha1=argsHelper[1];

                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8"));
                writer.write(jsonObject.toString());
                writer.close();

                urlConnection.getResponseCode();
                if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new Exception("Bad Request");
                }
                return JSONAction.streamToString(new BufferedInputStream(urlConnection.getInputStream()));

            } catch (Exception e) {
                PointsActions.noServerConnect(ImageViewActivity.this);
                Log.d(LoginActivity.class.getSimpleName(), e.toString());
            }
            return null;
        }

        /**
         * The blob is stored but not shown here, so the stored copy is what later visits find.
         * optString returns "" when "imageBlob" is absent, so updateImage still runs.
         * checkInLogout comes after the store.
         */
        protected void onPostExecute(final String result) {
            try {
                JSONObject jObject = new JSONObject(result);

                try{
                    String imageBlob=jObject.optString("imageBlob");
                    updateImage(kind,sha1,imageBlob);


                } catch (Exception e) {

                }
                checkInLogout(jObject.optBoolean("status", false), jObject.optString("info"),"");

            } catch (Exception e) {
                Log.d(LoginActivity.class.getSimpleName(), e.toString());
            }
        }
    }


    /**
     * Each kind matches a lookup: "image" matches getFileBitmap and "files" matches
     * getFileDetailsBitmap. Other kinds are ignored. The type parameter hides the field of the
     * same name.
     */
    public void updateImage(String type,String sha1,String image){
        switch (type){
            case "image":
                PointsActions.saveFilesToBase(sha1,image,getBaseContext());
                break;
            case "files":
                PointsActions.saveFilesDetailsToBase(sha1,image,getBaseContext());
                break;
        }

    }


    /**
     * Sends coupons[0]'s id and pointsForOpen. The button that starts this task is enabled only in
     * advertChangeGet, after coupons has been filled.
     */
    private class WebServiceAddPointsForOpenHandler extends AsyncTask<String, Void, String> {

        protected void onPreExecute() {

        }

        protected String doInBackground(final String... args) {
            try {
                URL url = new URL(args[0]);

                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                urlConnection.setReadTimeout(20000);
                urlConnection.setConnectTimeout(30000);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestMethod("POST");

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("options", "addPointsForOpen");
                jsonObject.put("accessToken", AccessToken);
                jsonObject.put("couponsId", coupons[0].id);
                jsonObject.put("pointsForDisplay", coupons[0].pointsForOpen);
                jsonObject.put("pointDivider",true);
                jsonObject.put("appVersion","1.6.0");

                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8"));
                writer.write(jsonObject.toString());
                writer.close();

                urlConnection.getResponseCode();
                if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new Exception("Bad Request");
                }
                return JSONAction.streamToString(new BufferedInputStream(urlConnection.getInputStream()));

            } catch (Exception e) {
                PointsActions.noServerConnect(ImageViewActivity.this);
                Log.d(LoginActivity.class.getSimpleName(), e.toString());
            }
            return null;
        }

        /**
         * Both calls run on the same reply. When status is false, the logout dialog and the points
         * dialog both appear; the points dialog uses "addStatus".
         */
        protected void onPostExecute(final String result) {
            try {
                JSONObject jObject = new JSONObject(result);

                String url = "";
                try {
                    url = jObject.optString("url");
                } catch (Exception e) {

                }
                checkInLogout(jObject.optBoolean("status", false), jObject.optString("info"), url);
                showAddPointsForOpenInfo(jObject.optBoolean("addStatus", false), jObject.optString("info"));

            } catch (Exception e) {
                Log.d(LoginActivity.class.getSimpleName(), e.toString());
            }
        }
    }
}
