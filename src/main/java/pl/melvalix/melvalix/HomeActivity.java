/*
 * Shows the signed-in user's home screen: login, point balance, a QR code of the login,
 * server-driven button labels and a tappable list of files for the first home coupon. onCreate
 * first draws everything from values cached in the "Options" SharedPreferences, then
 * WebServiceHomeActivityHandler posts a getActivityHome request. Its reply refreshes the fields,
 * writes them back to the preferences and rebuilds the page through generateHomePage2,
 * generateHomePage and generateDetailsPage. List rows load their pictures from a local store keyed
 * by SHA-1, and fall back to Picasso while WebServiceGetCouponsFilesBlob fetches the blob and
 * updateFiles stores it. A false server status goes through checkInLogout, which wipes the stored
 * preferences and shows a dialog.
 */
package pl.melvalix.melvalix;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.squareup.picasso.Picasso;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeActivity extends AppCompatActivity {
    /**
     * Endpoint for every POST this screen sends; both background tasks are started with this
     * value.
     */
    private String apiURL = PointsActions.apiURL;
    private TextView HomeMoreContact;
    /**
     * Id of the "how it works" entry opened by the howWorks button; stays 0 until the home
     * response supplies HowWorksId.
     */
    private Integer HowWorkId = 0;
    private String HowWorksName;
    private Integer HowWorksSize;
    private String PointsHistoryButtonName;
    private Integer PointsHistoryButtonSize;
    private TextView mTextMessage;
    private String AccessToken;
    private String Login;
    private String Points;
    /**
     * Assigned in generateDetailsPage; the adapter and click listener are attached to it there.
     */
    ListView filesAllListViewDescription;
    Intent intent;

    /**
     * Raw couponsAll array from the last home response; null until the first reply arrives.
     */
    JSONArray couponsHomeArray;
    /**
     * Parsed home coupons; only element 0 drives the file list, its adapter and the blob requests.
     */
    CouponsAll[] coupons_home;

    /**
     * Each handled item closes this screen and then starts the target screen with the access
     * token, so the screens do not pile up on the back stack.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener = new BottomNavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.navigation_home: {
                    // Calls the AppCompatActivity implementation directly, bypassing this class's
                    // onBackPressed override, which would also launch CouponsActivity.
                    HomeActivity.super.onBackPressed();
                    // Reopening HomeActivity itself creates a fresh instance, which reloads
                    // everything from the preferences and the server.
                    Intent intent = new Intent(HomeActivity.this, HomeActivity.class);
                    intent.putExtra("AccessToken", AccessToken);
                    startActivity(intent);
                    return true;
                }
                case R.id.navigation_coupons: {
                    HomeActivity.super.onBackPressed();
                    Intent intent = new Intent(HomeActivity.this, CouponsActivity.class);
                    intent.putExtra("AccessToken", AccessToken);
                    intent.putExtra("Mode", "Coupons");
                    startActivity(intent);

                    return true;
                }
                case R.id.navigation_advert: {

                    HomeActivity.super.onBackPressed();
                    Intent intent = new Intent(HomeActivity.this, CouponsActivity.class);
                    intent.putExtra("AccessToken", AccessToken);
                    intent.putExtra("Mode", "Advert");
                    SharedPreferences settings = getSharedPreferences("Options", MODE_PRIVATE);
                    Boolean saveLogin = settings.getBoolean("saveLogin", false);
                    // The extra is added only when the stored flag is true, so a receiver that
                    // finds no extra sees saveLogin as not set.
                    if (saveLogin)intent.putExtra("saveLogin", settings.getBoolean("saveLogin", false));
                    startActivity(intent);
                    return true;
                }
                case R.id.navigation_options: {
                    HomeActivity.super.onBackPressed();
                    Intent intent = new Intent(HomeActivity.this, OptionsActivity.class);
                    intent.putExtra("AccessToken", AccessToken);
                    startActivity(intent);
                    return true;
                }
            }
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Wraps the title in small tags so the action bar shows it in a smaller font.
        getSupportActionBar().setTitle(Html.fromHtml("<small>" + "Twoje punkty" + "</small>"));
        setContentView(R.layout.activity_home);
        Intent i = getIntent();
        // Login and Points taken from the intent are replaced a few lines below by the values
        // stored in the preferences.
        AccessToken = i.getStringExtra("AccessToken");
        Login = i.getStringExtra("Login");
        Points = i.getStringExtra("Points");

        HomeMoreContact = (TextView)findViewById(R.id.home_more_contact);

        // Runs before loadOptions and setOptions, which read the button labels and sizes from the
        // same "Options" preferences.
        PointsActions.getVisibleOptionsFromServer(this);
        loadOptions();
        // Applies the cached button labels right away, so the buttons are labelled before the
        // server answers.
        setOptions();

        SharedPreferences settings = getSharedPreferences("Options", MODE_PRIVATE);
        // The stored login falls back to the placeholder "--- --- ---" when nothing is saved, for
        // example after checkInLogout has cleared the preferences.
        Login = settings.getString("Login", "--- --- ---");
        try {
            // getString throws ClassCastException when the key holds a value that is not a String;
            // the catch turns that into an empty balance.
            Points = settings.getString("Points", "");
        } catch (Exception e) {
            Points = "";
        }

        // First render uses only cached values; the server reply later calls generateHomePage2 to
        // draw the page again.
        generateHomePage();

        // Runs asynchronously; its onPostExecute is the only code that fills couponsHomeArray and
        // builds the file list.
        new WebServiceHomeActivityHandler().execute(apiURL);

        BottomNavigationView navigation = (BottomNavigationView) findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

        BottomNavigationViewHelper.disableShiftMode(navigation);
        // Marks the item at index 1 as the current one in the bottom bar.
        navigation.getMenu().getItem(1).setChecked(true);
        PointsActions.setNavigationMenu( navigation, 1, AccessToken);
    }

    public void generateHomePage(){
        TextView login = (TextView)findViewById(R.id.loginView);
        // The literal "DEMO" login is drawn in red at size 40; every other login is drawn in
        // black.
        if (Login.equals("DEMO")) {
            login.setTextColor(Color.RED);
            login.setTextSize(40);
        }
        else
            login.setTextColor(Color.BLACK);

        ((TextView)findViewById(R.id.loginView)).setText(Login);
        ((TextView)findViewById(R.id.pointsView)).setText(PointsActions.getPointFormat(Points));

        // Any encoding failure lands in the empty catch below, so the QR view keeps its previous
        // image.
        MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
        try {
            Integer size = 400;
            // Spaces are stripped before encoding, so "AB 12" and "AB12" produce the same code.
            BitMatrix bitMatrix = multiFormatWriter.encode(Login.replace(" ",""), BarcodeFormat.QR_CODE,size,size);
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);;
            // Walks all 400×400 pixels: dark modules become black and the rest transparent. For
            // DEMO the stripe covers pixels where x+y is within 14 of 400, inside a 50-pixel
            // margin. For example, x=100 and y=300 gives |100−100|=0, which is red, and x=100 and
            // y=290 gives 10, which is still red.
            for (int x = 0; x < size; x++) {
                for (int y = 0; y < size; y++) {
                    // the demo account gets a red diagonal stroke across its code
                    if (Login.equals("DEMO") && x > 50 && size - x > 50 && y > 50 && size - y > 50 && Math.abs(x-(size - y))<15) {
                        // The stripe is drawn over the code, replacing its modules at those
                        // pixels.
                        bitmap.setPixel(x,y,Color.RED);
                    } else bitmap.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.TRANSPARENT);
                }
            }
            ((ImageView)findViewById(R.id.loginQRView)).setImageBitmap(bitmap);
        }
        catch (Exception e){
        }
    }

    /**
     * Redraws the login, its QR code and the balance from the server values and rebuilds
     * coupons_home from couponsHomeArray.
     */
    public void generateHomePage2(){
        // Redraws the header first, using the Login and Points just taken from the server reply.
        generateHomePage();
        try {
            // The array is sized from the response; when couponsHomeArray is null the loop's
            // length() call throws and the catch leaves coupons_home empty.
            coupons_home = new CouponsAll[(couponsHomeArray!=null) ? couponsHomeArray.length() : 0];
            for (Integer i = 0; i < couponsHomeArray.length(); i++) {
                JSONObject couponsHomeObj;
                couponsHomeObj = couponsHomeArray.getJSONObject(i);
                coupons_home[i] = PointsActions.JsonToCouponsAll(couponsHomeObj,0,getBaseContext(),false);
                // Each pass overwrites the text, so after the loop it holds the description of the
                // last coupon.
                HomeMoreContact.setText(coupons_home[i].description);
            }
        }catch(Exception e){e.toString();}
        // Called even when parsing failed part way; generateDetailsPage does nothing when
        // coupons_home is empty.
        generateDetailsPage();
    }

    public void generateDetailsPage(){
        try {
            // Only the first home coupon is shown; the remaining elements are parsed but not used
            // here.
            if (coupons_home.length > 0) {
                String imageUrlAll = "";
                String imageShaAll = "";
                String imageUrlViewAll = "";
                String imageNameViewAll = "";
                String imageHeaderViewAll = "";
                // These files feed both the adapter rows and the gallery lists built below.
                CouponsFiles[] filesDescriptions = coupons_home[0].filesDescription;
                for (CouponsFiles file : filesDescriptions){
                    // Builds five parallel ';'-joined lists, one entry per file, so that entry i
                    // of every list describes file i. For two files whose URLs are a and b,
                    // imageUrlAll becomes "a;b".
                    if (imageUrlAll.length() > 0){
                        imageUrlAll = imageUrlAll + ";";
                        imageShaAll = imageShaAll + ";";
                        imageUrlViewAll = imageUrlViewAll + ";";
                        imageNameViewAll = imageNameViewAll + ";";
                        imageHeaderViewAll = imageHeaderViewAll + ";";
                    }
                    imageUrlAll = imageUrlAll + file.imageUrl;
                    imageShaAll = imageShaAll + file.imageSha1;
                    imageUrlViewAll = imageUrlViewAll + file.imageViewUrl;
                    imageNameViewAll = imageNameViewAll + file.imageViewName;
                    imageHeaderViewAll = imageHeaderViewAll + file.imageViewHeaderText;
                }
                try {
                    filesAllListViewDescription = (ListView)findViewById(R.id.home_more_file_list);
                    // The loop reassigns the strings, so Java will not let the anonymous listener
                    // capture them directly; one-element final arrays carry them in.
                    final String[] finalImageUrlAll = {imageUrlAll};
                    final String[] finalImageShaAll = {imageShaAll};
                    final String[] finalImageUrlViewAll = {imageUrlViewAll};
                    final String[] finalImageNameViewAll = {imageNameViewAll};
                    final String[] finalImageHeaderViewAll = {imageHeaderViewAll};
                    // The position from the click is used as an index into
                    // coupons_home[0].filesDescription, matching the rows returned by the adapter.
                    filesAllListViewDescription.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3){
                            // Only URLs that start with '#' or '@' and have a couponsInFiles go to
                            // the coupon handlers; all others, including those with couponsInFiles
                            // null, fall through to the URL and gallery branch.
                            String url = coupons_home[0].filesDescription[position].imageOpenUrl;
                            // '#' opens the linked coupon by its type, '@' opens its image gallery
                            if (url!=null&&url.length()>0&&(url.getBytes()[0]==35||url.getBytes()[0]==64)
                                    && coupons_home[0].filesDescription[position].couponsInFiles != null) {
                                if (url.getBytes()[0]==35) {
                                    // Each handled type opens its own screen: 5 the how-it-works
                                    // details, 0 the coupon details, 4 the where-to-use details
                                    // and 2 the advert picture. Any other type does nothing.
                                    switch (coupons_home[0].filesDescription[position].couponsInFiles.type) {
                                        case 5:
                                            openHowWorksDetails(Integer.valueOf(coupons_home[0].filesDescription[position].couponsInFiles.id));
                                            break;
                                        case 0:
                                            openCouponsDetails(coupons_home[0].filesDescription[position].couponsInFiles, false);
                                            break;
                                        case 4:
                                            openWhereCouponsDetails(coupons_home[0].filesDescription[position].couponsInFiles);
                                            break;
                                        case 2:
                                            openAdvertPicture(coupons_home[0].filesDescription[position].couponsInFiles);
                                            break;
                                    }
                                }
                                // The '#' and '@' checks are separate ifs, but a URL has only one
                                // first byte, so at most one of them runs.
                                if (url.getBytes()[0]==64){
                                    openImageOtherCoupons(coupons_home[0].filesDescription[position].couponsInFiles);
                                }
                            } else {
                                // A URL longer than 10 characters is handed to the system as an
                                // ACTION_VIEW link; a shorter or null one opens the built-in
                                // gallery directly.
                                if (coupons_home[0].filesDescription[position].imageOpenUrl!=null&&coupons_home[0].filesDescription[position].imageOpenUrl.length()>10) {
                                    try {
                                        Uri uri = Uri.parse(coupons_home[0].filesDescription[position].imageOpenUrl);
                                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                        startActivity(intent);
                                    }catch (Exception e){
                                        final Intent intent = new Intent(HomeActivity.this, ImageViewActivity.class);
                                        intent.putExtra("AccessToken", AccessToken);
                                        intent.putExtra("uri", coupons_home[0].filesDescription[position].imageUrl);
                                        intent.putExtra("sha1", coupons_home[0].filesDescription[position].imageSha1);
                                        intent.putExtra("positions", position);
                                        intent.putExtra("wwwList", finalImageUrlAll[0]);
                                        intent.putExtra("sha1List", finalImageShaAll[0]);
                                        intent.putExtra("imageViewUrlList", finalImageUrlViewAll[0]);
                                        intent.putExtra("imageViewNameList", finalImageNameViewAll[0]);
                                        intent.putExtra("imageViewHeaderTextList", finalImageHeaderViewAll[0]);
                                        intent.putExtra("imageViewUrl", coupons_home[0].filesDescription[position].imageViewUrl);
                                        intent.putExtra("imageViewName", coupons_home[0].filesDescription[position].imageViewName);
                                        intent.putExtra("imageViewHeaderText", coupons_home[0].filesDescription[position].imageViewHeaderText);
                                        intent.putExtra("autoLoadImage", true);
                                        intent.putExtra("type", "files");
                                        startActivityForResult(intent, 1);
                                    }
                                }else {
                                    // Opens the gallery at the tapped position, passing the full
                                    // joined lists so the viewer can move between all files of
                                    // this coupon.
                                    final Intent intent = new Intent(HomeActivity.this, ImageViewActivity.class);
                                    intent.putExtra("AccessToken", AccessToken);
                                    intent.putExtra("uri", coupons_home[0].filesDescription[position].imageUrl);
                                    intent.putExtra("sha1", coupons_home[0].filesDescription[position].imageSha1);
                                    intent.putExtra("positions", position);
                                    intent.putExtra("wwwList", finalImageUrlAll[0]);
                                    intent.putExtra("sha1List", finalImageShaAll[0]);
                                    intent.putExtra("imageViewUrlList", finalImageUrlViewAll[0]);
                                    intent.putExtra("imageViewNameList", finalImageNameViewAll[0]);
                                    intent.putExtra("imageViewHeaderTextList", finalImageHeaderViewAll[0]);
                                    intent.putExtra("imageViewUrl", coupons_home[0].filesDescription[position].imageViewUrl);
                                    intent.putExtra("imageViewName", coupons_home[0].filesDescription[position].imageViewName);
                                    intent.putExtra("imageViewHeaderText", coupons_home[0].filesDescription[position].imageViewHeaderText);
                                    intent.putExtra("autoLoadImage", true);
                                    intent.putExtra("type", "files");
                                    startActivityForResult(intent, 1);
                                }
                            }
                        }
                    });
                    // Setting the list non-focusable, together with setItemsCanFocus(false) below,
                    // leaves touches to the item click listener.
                    filesAllListViewDescription.setFocusable(false);
                } catch (Exception e1) {
                    e1.toString();
                }
                // A new adapter is set on every rebuild, so the list always reflects the current
                // coupons_home.
                AdapterHomeFilesDescription adapterHomeFilesDescription = new AdapterHomeFilesDescription();
                filesAllListViewDescription.setAdapter(adapterHomeFilesDescription);
                filesAllListViewDescription.setItemsCanFocus(false);

            }
        }catch(Exception e){}
    }

    public void openCouponsDetails(CouponsAll couponsAll, Boolean userCouponsBought){
        Intent intent;
        intent = new Intent(HomeActivity.this, CouponsAllDetailsActivity.class);
        intent.putExtra("AccessToken", AccessToken);
        intent.putExtra("Name", couponsAll.name);
        intent.putExtra("Id", couponsAll.id);
        intent.putExtra("UserBuyCoupons", userCouponsBought);
        // ActiveStatus is passed as true only when activeStatus is 0.
        intent.putExtra("ActiveStatus", (couponsAll.activeStatus==0) ? true : false);
        startActivityForResult(intent, 1);
    }

    public void openWhereCouponsDetails(CouponsAll couponsAll){
        Intent intent;
        intent = new Intent(HomeActivity.this, CouponsAllDetailsActivity.class);
        intent.putExtra("AccessToken", AccessToken);
        intent.putExtra("Name", couponsAll.name);
        intent.putExtra("Id", couponsAll.id);
        intent.putExtra("HiddenBuyOptions", true);
        startActivityForResult(intent, 1);
    }

    private void openAdvertPicture(CouponsAll couponsAll){
        final Intent intent = new Intent(HomeActivity.this, ImageViewActivity.class);
        // Only type 2 builds the one-item advert lists; for any other type the viewer receives
        // just uri and sha1.
        if (couponsAll.type==2){
            Integer position = 0;
            String imageUrlAll = "";
            String idAll = "";
            String imageShaAll = "";

            imageUrlAll = imageUrlAll + couponsAll.imageUrl;
            idAll = idAll + couponsAll.id;
            imageShaAll = imageShaAll + couponsAll.imageSha1;

            intent.putExtra("AccessToken", AccessToken);
            intent.putExtra("positions", position);
            intent.putExtra("wwwList", imageUrlAll);
            intent.putExtra("sha1List", imageShaAll);
            intent.putExtra("idList", idAll);
            intent.putExtra("headerList", couponsAll.name);
            intent.putExtra("type", "advert");
        }
        // Added for every type, so the viewer always gets the picture of the coupon itself.
        intent.putExtra("uri", couponsAll.imageUrl);
        intent.putExtra("sha1", couponsAll.imageSha1);
        startActivityForResult(intent, 1);
    }

    /**
     * Opens the gallery of couponsAll's files, starting at the first one.
     * couponsAll.filesDescription must hold at least one entry for the extras taken from index 0.
     */
    public void openImageOtherCoupons(CouponsAll couponsAll){
        // A null coupon is ignored; otherwise the gallery lists are joined the same way as in
        // generateDetailsPage and the viewer starts at position 0.
        if (couponsAll!=null){
            String imageUrlAll = "";
            String imageShaAll = "";
            String imageUrlViewAll = "";
            String imageNameViewAll = "";
            String imageHeaderViewAll = "";
            for (CouponsFiles file : couponsAll.filesDescription){
                if (imageUrlAll.length() > 0){
                    imageUrlAll = imageUrlAll + ";";
                    imageShaAll = imageShaAll + ";";
                    imageUrlViewAll = imageUrlViewAll + ";";
                    imageNameViewAll = imageNameViewAll + ";";
                    imageHeaderViewAll = imageHeaderViewAll + ";";
                }
                imageUrlAll = imageUrlAll + file.imageUrl;
                imageShaAll = imageShaAll + file.imageSha1;
                imageUrlViewAll = imageUrlViewAll + file.imageViewUrl;
                imageNameViewAll = imageNameViewAll + file.imageViewName;
                imageHeaderViewAll = imageHeaderViewAll + file.imageViewHeaderText;
            }
            final Intent intent = new Intent(HomeActivity.this, ImageViewActivity.class);
            intent.putExtra("AccessToken", AccessToken);
            intent.putExtra("uri", couponsAll.filesDescription[0].imageUrl);
            intent.putExtra("sha1", couponsAll.filesDescription[0].imageSha1);
            intent.putExtra("positions", 0);
            intent.putExtra("wwwList", imageUrlAll);
            intent.putExtra("sha1List", imageShaAll);
            intent.putExtra("imageViewUrlList", imageUrlViewAll);
            intent.putExtra("imageViewNameList", imageNameViewAll);
            intent.putExtra("imageViewHeaderTextList", imageHeaderViewAll);
            intent.putExtra("imageViewUrl", couponsAll.filesDescription[0].imageViewUrl);
            intent.putExtra("imageViewName", couponsAll.filesDescription[0].imageViewName);
            intent.putExtra("imageViewHeaderText", couponsAll.filesDescription[0].imageViewHeaderText);
            intent.putExtra("autoLoadImage", true);
            intent.putExtra("type", "files");
            startActivityForResult(intent, 1);
        }
    }

    /**
     * Rows come straight from coupons_home[0].filesDescription; getItem and getItemId return
     * placeholders because the click listener indexes the array itself.
     */
    class AdapterHomeFilesDescription extends BaseAdapter{
        @Override
        public int getCount() {
            // Needs coupons_home to hold at least one coupon, which generateDetailsPage checks
            // before it sets this adapter.
            return coupons_home[0].filesDescription.length;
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
        public View getView(int position, View convertView, ViewGroup parent) {

            // Inflates a fresh row on every call and ignores convertView, so each scroll rebuilds
            // its rows and runs the picture lookup below again.
            View v = getLayoutInflater().inflate(R.layout.files_list, null);

            ImageView image = (ImageView) v.findViewById(R.id.files_all_image);

            try {
                // The decoded picture is kept on the file object, so later getView calls for that
                // row skip the local-store lookup.
                if (coupons_home[0].filesDescription[position].picture==null){
                    coupons_home[0].filesDescription[position].picture = PointsActions.getFileDetailsBitmap(coupons_home[0].filesDescription[position].imageSha1,getBaseContext());
                    if (coupons_home[0].filesDescription[position].picture==null) {
                        // On a cache miss Picasso shows the placeholder and then loads the image
                        // from imageUrl. The picture field stays null, so the next getView checks
                        // the local store again.
                        Picasso.get().load(Uri.parse(coupons_home[0].filesDescription[position].imageUrl))
                                .placeholder(R.drawable.load_coupon)
                                .into(image);
                        // Also requests the blob from the server; getFilesDescriptionById makes
                        // sure this happens only once per file object.
                        getFilesDescriptionById(position);
                    } else {
                        image.setImageBitmap(coupons_home[0].filesDescription[position].picture);
                    }
                } else {
                    image.setImageBitmap(coupons_home[0].filesDescription[position].picture);
                }
                image.setFocusable(false);
            } catch (Exception e){}

            return v;
        }
    }

    public void getFilesDescriptionById(Integer index){
        // tryGet lives on the file object, and generateHomePage2 creates new objects, so each
        // server refresh allows one new request per file.
        if (!coupons_home[0].filesDescription[index].tryGet) {
            coupons_home[0].filesDescription[index].tryGet = true;
            // Packs the task input as "url;id;list;index". For example, file id 7 at index 2 sends
            // "<apiURL>;7;files_1;2".
            new WebServiceGetCouponsFilesBlob().execute(apiURL + ";" + coupons_home[0].filesDescription[index].id + ";files_1;" + index);
        }
    }

    public void updateFiles(String listName, Integer index, String imageBlob){
        Integer listNameInt = -1;
        // Maps the list tag to a number: "files_1" is 0 and "files_2" is 1. Any other tag stays -1
        // and nothing is saved.
        switch (listName){
            case "files_1": listNameInt = 0; break;
            case "files_2": listNameInt = 1; break;
        }

        switch (listNameInt){
            case 0:
                // Stores the blob under the file's SHA-1 rather than setting picture, so the row
                // reads it from the store only when getView next runs for that position.
                PointsActions.saveFilesDetailsToBase(coupons_home[0].filesDescription[index].imageSha1,imageBlob,getBaseContext());
                break;
            case 1:
                PointsActions.saveFilesDetailsToBase(coupons_home[0].filesContact[index].imageSha1,imageBlob,getBaseContext());
                break;
        }
    }

    private class WebServiceGetCouponsFilesBlob extends AsyncTask<String, Void, String> {

        /**
         * Filled in doInBackground from the packed input and read in onPostExecute to route the
         * blob; AsyncTask orders these two steps.
         */
        public String listName = "";
        public Integer index = -1;

        @Override
        protected String doInBackground(String... uri) {
            try {
                // request config: url;couponId;listName;index
                String[] config = uri[0].split(";");

                // config[0] is the endpoint, config[1] the file id sent as couponId, config[2] the
                // list tag and config[3] the row index.
                URL url = new URL(config[0]);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Longer timeouts than the home request (20 s read, 30 s connect than 10 s and 15
                // s), leaving more time for the blob download.
                conn.setReadTimeout(20000 /*milliseconds*/);
                conn.setConnectTimeout(30000 /* milliseconds */);
                conn.setDoOutput(true);

                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestMethod("POST");

                JSONObject jsonParam = new JSONObject();
                jsonParam.put("options", "getCouponsFilesBlobById");
                jsonParam.put("accessToken", AccessToken);
                jsonParam.put("couponId", config[1]);
                jsonParam.put("appVersion", "1.6.0");

                // Parsed after the request body is built; a missing or non-numeric index throws
                // and goes to the catch, which returns null.
                listName = config[2];
                index = Integer.parseInt(config[3]);

                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream(), "UTF-8"));
                writer.write(jsonParam.toString());
                writer.close();

                int responseCode = conn.getResponseCode();

                // Any status other than 200 is turned into an exception, so all failures follow
                // the same noServerConnect path.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    throw new Exception("Bad Request");
                }

                String response = JSONAction.streamToString(new BufferedInputStream(conn.getInputStream()));

                return response;
            } catch (Exception e) {
                // Reports the lost connection and returns null; onPostExecute then fails to parse
                // and only logs.
                PointsActions.noServerConnect(HomeActivity.this);
                Log.d(HomeActivity.class.getSimpleName(), e.toString());
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            try {

                // Parse errors in the outer try are only logged, so a bad reply leaves the row
                // showing its Picasso image.
                JSONObject jsonResponse = new JSONObject(result);
                Boolean status = jsonResponse.optBoolean("status",false);
                String info = jsonResponse.optString("info");
                try {
                    String imageBlob = jsonResponse.optString("imageBlob");
                    // The blob is stored before the status is checked, so it is saved even when
                    // the reply also triggers a logout.
                    updateFiles(listName, index, imageBlob);
                }catch (Exception e){}
                // Sends an empty url, so a logout caused by a blob reply never shows the download
                // button.
                checkInLogout(status, info, "");
            } catch (Exception e) {
                Log.d(LoginActivity.class.getSimpleName(), e.toString());
            }
        }

        @Override
        protected void onPreExecute() {
        }

    }

    public void checkInLogout(Boolean status, String info, String url){
        // Does nothing when status is true; callers can therefore call it on every reply.
        if (!status) {
            SharedPreferences settings = getSharedPreferences("Options", MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            // Clears every key in "Options", including the saved login, balance, saveLogin and
            // button labels, not only the session.
            editor.clear();
            editor.commit();

            AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
            builder.setTitle("");
            builder.setMessage(info);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // OK closes this screen through the base implementation, skipping the override
                    // that would open CouponsActivity.
                    HomeActivity.super.onBackPressed();
                }
            });
            // A URL of more than 5 characters adds a "Pobierz" button that opens it in an external
            // app; shorter or empty values give an OK-only dialog.
            if (url.length()>5){
                builder.setNegativeButton("Pobierz", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                    }
                });
            }
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    public void wherePoints(View view){
        // Reuses the intent field, as pointsHisotry does.
        intent = new Intent(HomeActivity.this, WherePointsActivity.class);
        intent.putExtra("AccessToken", AccessToken);
        startActivity(intent);
    }

    public void howWorks(View view){
        // Before the home response arrives this opens id 0.
        openHowWorksDetails(HowWorkId);
    }

    public void pointsHisotry(View view){
        // Closes the home screen before opening the points history, like the bottom navigation
        // does.
        super.onBackPressed();
        intent = new Intent(HomeActivity.this, PointsActivity.class);
        intent.putExtra("AccessToken", AccessToken);
        intent.putExtra("Mode", "Points");
        startActivity(intent);
    }

    public void openHowWorksDetails(Integer id){
        Intent intent;
        intent = new Intent(HomeActivity.this, CouponsAllDetailsActivity.class);
        intent.putExtra("AccessToken", AccessToken);
        intent.putExtra("Name", "Jak to działa?");
        // The id is passed as a String, and the extras hide the buy options, top picture, tabs and
        // contact options of the details screen.
        intent.putExtra("Id", id.toString());
        intent.putExtra("HiddenBuyOptions", true);
        intent.putExtra("HiddenTopPicture", true);
        intent.putExtra("HiddenTab", true);
        intent.putExtra("HiddenContactOptions", true);
        intent.putExtra("DescriptionsToBottom", true);
        startActivityForResult(intent, 1);
    }

    /**
     * Persists the server's button labels so that loadOptions can show them at the next onCreate
     * before the network replies; called from the home response handler.
     */
    public void saveOptions() {
        SharedPreferences settings = getSharedPreferences("Options", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putString("PointsHistoryButtonName", PointsHistoryButtonName);
        editor.putInt("PointsHistoryButtonSize", PointsHistoryButtonSize);

        editor.putString("HowWorksName", HowWorksName);
        editor.putInt("HowWorksSize", HowWorksSize);
        editor.commit();
    }

    public void loadOptions() {

        SharedPreferences settings = getSharedPreferences("Options", MODE_PRIVATE);
        // The defaults here match the fallbacks used when parsing the home response.
        HowWorksName = settings.getString("HowWorksName", "Jak to działa?");
        HowWorksSize = settings.getInt("HowWorksSize", 12);
        PointsHistoryButtonName = settings.getString("PointsHistoryButtonName", "Historia");
        PointsHistoryButtonSize = settings.getInt("PointsHistoryButtonSize", 12);
    }

    /**
     * Needs setContentView to have run, because it looks the buttons up by id.
     */
    public void setOptions() {
        Button howWorkButton = (Button) findViewById(R.id.howWork_button);
        Button pointsHistoryButton = (Button) findViewById(R.id.pointsHistoryHome_button);
        howWorkButton.setText(HowWorksName);
        howWorkButton.setTextSize(HowWorksSize);

        pointsHistoryButton.setText(PointsHistoryButtonName);
        pointsHistoryButton.setTextSize(PointsHistoryButtonSize);
    }

    @Override
    public void onBackPressed(){
        // Back always closes home and opens CouponsActivity in Advert mode, the same target as the
        // advert navigation item.
        super.onBackPressed();
        Intent intent = new Intent(HomeActivity.this, CouponsActivity.class);
        intent.putExtra("AccessToken", AccessToken);
        intent.putExtra("Mode", "Advert");
        SharedPreferences settings = getSharedPreferences("Options", MODE_PRIVATE);
        Boolean saveLogin = settings.getBoolean("saveLogin", false);
        if (saveLogin)intent.putExtra("saveLogin", settings.getBoolean("saveLogin", false));
        startActivity(intent);
    }

    /**
     * Loads the home data once per onCreate; its reply drives the preference updates and the whole
     * page rebuild.
     */
    private class WebServiceHomeActivityHandler extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... uri) {
            try {

                URL url = new URL(uri[0]);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(10000 /*milliseconds*/);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setDoOutput(true);

                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestMethod("POST");

                JSONObject jsonParam = new JSONObject();
                jsonParam.put("options", "getActivityHome");
                // Sends pointDivider true with the getActivityHome request and the access token.
                jsonParam.put("pointDivider", true);
                jsonParam.put("accessToken", AccessToken);
                jsonParam.put("appVersion", "1.6.0");

                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream(), "UTF-8"));
                writer.write(jsonParam.toString());
                writer.close();

                int responseCode = conn.getResponseCode();

                if (responseCode != HttpURLConnection.HTTP_OK) {
                    throw new Exception("Bad Request");
                }

                String response = JSONAction.streamToString(new BufferedInputStream(conn.getInputStream()));

                return response;
            } catch (Exception e) {
                PointsActions.noServerConnect(HomeActivity.this);
                Log.d(LoginActivity.class.getSimpleName(), e.toString());
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            try {

                // A null result from a failed request makes this parse throw, so the whole reply
                // is skipped and only a log line is written.
                JSONObject jsonResponse = new JSONObject(result);
                Boolean status = jsonResponse.optBoolean("status",false);
                String info = jsonResponse.optString("info");
                String url = "";
                try {
                    url = jsonResponse.optString("url");
                }catch (Exception e){}
                // A false status clears the preferences and shows the dialog, but the rest of this
                // method still runs.
                checkInLogout(status, info,  url);

                // optString gives "" when Login is absent, and optInt gives 0 for a missing
                // HowWorksId.
                Login = jsonResponse.optString("Login");
                Points = jsonResponse.optString("Points","");
                HowWorkId = jsonResponse.optInt("HowWorksId");

                couponsHomeArray = null;
                // getJSONArray throws when couponsAll is missing, which skips the demo banner,
                // button options, version notice, preference save and page rebuild below.
                couponsHomeArray = jsonResponse.getJSONArray("couponsAll");

                String DemoInfoText = jsonResponse.optString("DemoInfoText");

                try {
                    TextView demoInfo = ((TextView) findViewById(R.id.demoVersionInfo));
                    // The demo banner depends on the access token being "DEMO", not on the login,
                    // and needs a text longer than 2 characters.
                    if (AccessToken.equals("DEMO") && DemoInfoText.length() > 2){
                        demoInfo.setText(DemoInfoText);
                        demoInfo.setVisibility(View.VISIBLE);
                    } else {
                        demoInfo.setVisibility(View.GONE);
                    }

                    // Missing keys fall back to the same defaults as loadOptions, so an older
                    // reply resets the buttons to "Jak to działa?" and "Historia" at size 12.
                    HowWorksName = jsonResponse.optString("HowWorksName","Jak to działa?");
                    HowWorksSize = jsonResponse.optInt("HowWorksSize",12);

                    PointsHistoryButtonName = jsonResponse.optString("PointsHistoryButtonName","Historia");
                    PointsHistoryButtonSize = jsonResponse.optInt("PointsHistoryButtonSize",12);

                    // Saves before applying, so the next launch starts with the same labels.
                    saveOptions();
                    setOptions();
                }catch (Exception e)  {}

                // The notice is hidden unless the server sets newVersionAvailable; a default
                // Polish text is used when no text is sent.
                Boolean newVersionAvailable = jsonResponse.optBoolean("newVersionAvailable", false);
                String newVersionAvailableText = jsonResponse.optString("newVersionAvailableText", "Dostępna jest nowsza wersja aplikacji.\nKliknij tutaj aby pobrać.");
                TextView newVersionAvailableTextView = (TextView) findViewById(R.id.newVersionAvailableText);
                if (newVersionAvailable) {
                    final String newVersionAvailableUrl = jsonResponse.optString("newVersionUrl");
                    SpannableString ss = new SpannableString (newVersionAvailableText);

                    ClickableSpan clickableSpan = new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(newVersionAvailableUrl));
                            startActivity(intent);
                        }
                        @Override
                        public void updateDrawState(TextPaint ds) {
                            super.updateDrawState(ds);
                            ds.setUnderlineText(false);
                        }
                    };

                    // The span covers the whole text, so tapping anywhere on the notice opens
                    // newVersionUrl; LinkMovementMethod below makes the span receive taps.
                    ss.setSpan(clickableSpan, 0, newVersionAvailableText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    newVersionAvailableTextView.setText(ss);
                    newVersionAvailableTextView.setMovementMethod(LinkMovementMethod.getInstance());

                    newVersionAvailableTextView.setVisibility(View.VISIBLE);
                }else newVersionAvailableTextView.setVisibility(View.GONE);

                // Runs after checkInLogout, so when status is false the cleared preferences get
                // Login and Points written back.
                SharedPreferences settings = getSharedPreferences("Options", MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("Points", Points);
                editor.putString("Login", Login);
                editor.commit();

                // Rebuilds the header from the new Login and Points and builds the coupon file
                // list from couponsHomeArray.
                generateHomePage2();


            } catch (Exception e) {
                Log.d(LoginActivity.class.getSimpleName(), e.toString());
            }
        }

        @Override
        protected void onPreExecute() {
        }

    }

}
