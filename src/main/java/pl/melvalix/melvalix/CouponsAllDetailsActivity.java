/*
 * Shows one coupon's details in a tabbed pager. It has a description page, an optional contact
 * page and an optional page to claim, redeem or complain about the coupon, chosen by launch
 * extras. onCreate reads the extras, builds the tabs and starts WebServiceCouponsAllByIdHandler,
 * whose reply fills Points, userLogin and couponsAllByIdArray. pageAllByIdCoupons then parses the
 * array into coupons, and generateDetailsPage binds every page's views from coupons[0]. Images
 * come from memory, then a local cache keyed by SHA-1, then the network through Picasso while a
 * blob request fills the cache; every server reply passes through checkInLogout.
 */
package pl.melvalix.melvalix;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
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
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.squareup.picasso.Picasso;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the listener interfaces of the three page fragments so they can call back into the
 * activity. Launch flags, the parsed coupon and the picture download counters are shared through
 * the fields below.
 */
public class CouponsAllDetailsActivity extends AppCompatActivity implements CouponsDetailsDescriptions.OnFragmentInteractionListener,CouponsDetailsContact.OnFragmentInteractionListener, CouponsDetailsGet.OnFragmentInteractionListener {

    TabLayout tabLayout;
    ViewPager viewPager;
    /**
     * Built with the tab count, so each tab position maps to exactly one pager page.
     */
    PagerDetailsCouponsAdapter adapter;
    ListView filesAllListViewDescription,filesAllListViewContact;
    /**
     * The couponsAll array from the details reply, kept until pageAllByIdCoupons converts it.
     */
    JSONArray couponsAllByIdArray;
    Dialog waitDialog;
    /**
     * Horizontal progress dialog that WebServiceGetCouponsFilesBlobWithDialog fills in percent
     * while a batch of file pictures downloads.
     */
    ProgressDialog waitForPictureDialog;
    /**
     * Points holds the user's balance as the server sent it in userPoints and stays null until the
     * first reply. The buy check and the after-purchase preview parse it with
     * PointsActions.getDoubleFromString. userLogin comes from the details reply and is only
     * forwarded to the complaint screen.
     */
    private String Points,userLogin;
    /**
     * apiURL is the single endpoint for every request, and the operation is chosen by the options
     * field of the JSON body. AccessToken comes from the launch intent and is passed to every
     * request and child screen.
     */
    private String apiURL = PointsActions.apiURL,AccessToken;
    /**
     * CouponId is parsed from the Id extra and sent as couponId. activePage records the last tab
     * chosen and starts at -1 before any selection.
     */
    private Integer CouponId,activePage=-1;
    /**
     * Filled from launch extras in onCreate; the defaults describe a plain, buyable, active coupon
     * with every tab and the header shown.
     */
    private Boolean hiddenBuyOptions=false,hiddenContactOptions=false,descriptionsToBottom=false,userBuyCoupons=false,activeStatus=true,hiddenTopPicture=false,hiddenTab=false;
    /**
     * waitPictureCount counts the downloads started with the progress dialog in the current batch,
     * and getPictureCount counts those finished. pictureDownloadCount caps the dialog downloads
     * per batch at 10.
     */
    Integer waitPictureCount=0,getPictureCount =0,pictureDownloadCount=10,count=0;
    /**
     * Filled by pageAllByIdCoupons from the reply. Every reader below uses only element 0, so it
     * must hold at least one coupon before generateDetailsPage, the adapters or the click handlers
     * run.
     */
    CouponsAll [] coupons;
    /**
     * The activity itself, kept for building intents inside anonymous listeners, where this names
     * the listener.
     */
    Context cont = this;
    /**
     * Shown as soon as the activity starts and hidden by generateDetailsPage once a page has been
     * bound.
     */
    private ProgressDialog refreshDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupons_all_details);
        Intent intent = getIntent();
        AccessToken = intent.getStringExtra("AccessToken");
        // The Id extra must be a numeric string, or parseInt throws here. Callers in this class
        // pass coupon ids and, for how-it-works, an Integer converted to text.
        CouponId = Integer.parseInt(intent.getStringExtra("Id"));
        // These flags choose both the tabs below and the options value the details request sends.
        hiddenBuyOptions = intent.getBooleanExtra("HiddenBuyOptions", false);
        hiddenContactOptions = intent.getBooleanExtra("HiddenContactOptions", false);
        descriptionsToBottom = intent.getBooleanExtra("DescriptionsToBottom", false);
        hiddenTopPicture = intent.getBooleanExtra("HiddenTopPicture", false);
        hiddenTab = intent.getBooleanExtra("HiddenTab", false);
        userBuyCoupons = intent.getBooleanExtra("UserBuyCoupons", false);
        activeStatus = intent.getBooleanExtra("ActiveStatus", true);

        refreshDialog = new ProgressDialog(this);
        refreshDialog.setMessage("Odświeżanie...");
        refreshDialog.show();
        waitDialog = new ProgressDialog(this);
        waitDialog.setTitle("Odświeżanie...");
        waitForPictureDialog = new ProgressDialog(this);
        waitForPictureDialog.setTitle("Pobieram zdjęcia...");
        waitForPictureDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        getSupportActionBar().setTitle(intent.getStringExtra("Name"));
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        // The request runs asynchronously, so the tabs and pager below are set up before any
        // coupon data exists; generateDetailsPage runs later from the reply.
        getCouponsDetailsData();
        final TabLayout tabLayout = (TabLayout) findViewById(R.id.tablayout_coupons_details);
        if(hiddenTab){
            tabLayout.setVisibility(View.GONE);
        }
        // Tab order fixes the page index: Opis is always 0, Kontakt follows unless hidden, and the
        // buy-related tab comes last. With contact hidden, that last tab sits at index 1.
        tabLayout.addTab(tabLayout.newTab().setText("Opis"));
        if(!hiddenContactOptions) {
            tabLayout.addTab(tabLayout.newTab().setText("Kontakt"));
        }
        // The last tab's label follows the coupon state: Zrealizuj kupon for an active bought
        // coupon, Reklamacje for a used one, and Pobierz rabat for one not yet bought.
        if(!hiddenBuyOptions) {
            if(userBuyCoupons) {
                if(activeStatus == true) {
                    tabLayout.addTab(tabLayout.newTab().setText("Zrealizuj kupon"));
                } else {
                    tabLayout.addTab(tabLayout.newTab().setText("Reklamacje"));
                }
            } else {
                tabLayout.addTab(tabLayout.newTab().setText("Pobierz rabat"));
            }
        }
        tabLayout.setTabGravity(tabLayout.GRAVITY_FILL);
        viewPager =  findViewById(R.id.viewPagerCouponsDetails);
        adapter = new PagerDetailsCouponsAdapter(getSupportFragmentManager(), tabLayout.getTabCount());
        viewPager.setAdapter(adapter);
        // generateDetailsPage finds the views of every page, so all pages are kept created.
        viewPager.setOffscreenPageLimit(2);
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
                // Without the coupon's details (request failed, no coupon, dialog dismissed) there is no page to build.
                if(coupons == null || coupons.length == 0) return;
                // Every selection rebinds all views through generateDetailsPage, so texts and list
                // adapters are refreshed each time the user switches tab.
                if(tab.getPosition() == 0){
                    activePage = 0;
                    generateDetailsPage(0);
                }
                if(tab.getPosition() == 1){
                    activePage = 1;
                    generateDetailsPage(1);
                }
                if(tab.getPosition() == 2) {
                    activePage = 2;
                    generateDetailsPage(2);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // Shows page 1 while the request is in flight; ViewPager clamps the index when there are
        // fewer pages. pageAllByIdCoupons later jumps back to page 0 without animation.
        viewPager.setCurrentItem(1);
        // Because every touch is consumed, pages change only through tab selection, which is also
        // the path that rebinds the page.
        viewPager.setOnTouchListener(new View.OnTouchListener() { //it is used to disable swipe
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        // The action bar's up arrow behaves like back, and the event is still passed to the
        // superclass afterwards.
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Starts the details fetch, whose reply flows through onPostExecute to pageAllByIdCoupons and
     * then generateDetailsPage. Exceptions thrown while starting the task are caught and
     * discarded.
     */
    private void getCouponsDetailsData() {
        try {
            WebServiceCouponsAllByIdHandler page = new WebServiceCouponsAllByIdHandler();
            page.execute(new String[]{this.apiURL});
        } catch (Exception e) {
            try{ e.toString();}catch (Exception en){}
        }
    }

    /**
     * Turns the reply array into CouponsAll objects. Bought coupons are converted with -1 as the
     * second argument of JsonToCouponsAll and others with 0. An exception from any element skips
     * the rest of the try, so no page is built and the pager is not moved.
     */
    public void pageAllByIdCoupons(){
        try{
            // The size falls back to 0 when no array was stored.
            coupons = new CouponsAll[couponsAllByIdArray != null ? couponsAllByIdArray.length() : 0];//passing size to array
            for (int i=0;i<couponsAllByIdArray.length();i++){
                JSONObject json_data = couponsAllByIdArray.getJSONObject(i); // passing json object
                coupons[i] = PointsActions.JsonToCouponsAll(json_data, userBuyCoupons ? -1 : 0, getBaseContext(), false);
            }
            // Binding happens before the pager jump, so page 0 already shows data when it becomes
            // current.
            generateDetailsPage(0);
            viewPager.setCurrentItem(0,false);
        }catch (Exception e){

        }
    }

    /**
     * Called by AdapterAllFiles when neither memory nor the cache holds a row's picture. The
     * tryGet flag limits each description file to one background fetch per activity, however often
     * getView redraws the row. The task string splits on semicolons into URL, file id, target list
     * and position, e.g. url;17;files_1;2.
     */
    public void getFilesDescriptionById(Integer position){
        if(!coupons[0].filesDescription[position].tryGet) {
            coupons[0].filesDescription[position].tryGet = true;
            WebServiceGetCouponsFilesBlob page = new WebServiceGetCouponsFilesBlob();
            page.execute(new String[]{apiURL + ";" + coupons[0].filesDescription[position].id + ";files_1;" + position});
        }
    }

    /**
     * Same as getFilesDescriptionById for the contact list. files_2 tells updateFiles to store the
     * blob under the contact entry's SHA-1.
     */
    public void getFilesContactById(Integer position){
        if(!coupons[0].filesContact[position].tryGet) {
            coupons[0].filesContact[position].tryGet = true;
            WebServiceGetCouponsFilesBlob page = new WebServiceGetCouponsFilesBlob();
            page.execute(new String[]{apiURL + ";" + coupons[0].filesContact[position].id + ";files_2;" + position});
        }
    }

    /**
     * Fetches the main coupon image at most once, guarded by coupons[0].tryGet. The string always
     * carries type image and index 0, and its four parts make WebServiceGetCouponsBlob ask for
     * getCouponsBlobBySha1.
     */
    public void getCouponsById(Integer position){
        if(!coupons[0].tryGet) {
            coupons[0].tryGet = true;
            WebServiceGetCouponsBlob page = new WebServiceGetCouponsBlob();
            page.execute(new String[]{apiURL + ";" + coupons[0].imageSha1 + ";image;0"});
        }
    }

    /**
     * Binds every page from coupons[0], so it must run only after pageAllByIdCoupons has filled
     * coupons. It reveals the header and hides refreshDialog, prepares the file lists' click
     * handlers, sets the image, texts and button, and finally attaches the adapters. Views of all
     * pages are looked up by id from the activity, and most parts sit in their own try blocks, so
     * a failure in one does not stop the others.
     */
    public void generateDetailsPage(Integer type)
    {
        showHeader();
        refreshDialog.hide();
        // Five parallel semicolon-joined strings describe the description files for the image
        // viewer, one segment per file in list order. For two files with URLs a and b,
        // descriptionUrls becomes a;b, and the other four strings hold the matching SHA-1s, view
        // URLs, names and header texts at the same positions.
        String descriptionUrls="";
        String descriptionSha1 = "";
        String descriptionImageViewUrl = "";
        String descriptionImageViewName = "";
        String descriptionImageViewHeaderText = "";
        CouponsFiles[] couponsFiles = coupons[0].filesDescription;
        for (CouponsFiles item : couponsFiles) {
            // The separator is added before every entry except the first, judged by whether
            // descriptionUrls already has text, which keeps all five strings aligned.
            if(descriptionUrls.length()>0) {
                descriptionUrls+=";";
                descriptionSha1+=";";
                descriptionImageViewUrl+=";";
                descriptionImageViewName+=";";
                descriptionImageViewHeaderText+=";";
            }
            descriptionUrls+=item.imageUrl;
            descriptionSha1+=item.imageSha1;
            descriptionImageViewUrl+=item.imageViewUrl;
            descriptionImageViewName+=item.imageViewName;
            descriptionImageViewHeaderText+=item.imageViewHeaderText;
        }

        // The same five strings for the contact files, passed when a contact row is opened.
        String contactUrls="";
        String contactSha1 = "";
        String contactImageViewUrl = "";
        String contactImageViewName = "";
        String contactImageViewHeaderText = "";
        CouponsFiles[] couponsContactFiles = coupons[0].filesContact;
        for (CouponsFiles item : couponsContactFiles) {
            if(contactUrls.length()>0) {
                contactUrls+=";";
                contactSha1+=";";
                contactImageViewUrl+=";";
                contactImageViewName+=";";
                contactImageViewHeaderText+=";";
            }
            contactUrls+=item.imageUrl;
            contactSha1+=item.imageSha1;
            contactImageViewUrl+=item.imageViewUrl;
            contactImageViewName+=item.imageViewName;
            contactImageViewHeaderText+=item.imageViewHeaderText;
        }

        try {
            filesAllListViewDescription = (ListView)(findViewById(R.id.coupons_files_list));
            // Copied into final locals so the anonymous click listener can capture them.
            final String descriptionWwwList = descriptionUrls;
            final String descriptionSha1List = descriptionSha1;
            final String descriptionImageViewUrlList = descriptionImageViewUrl;
            final String descriptionImageViewNameList = descriptionImageViewName;
            final String descriptionImageViewHeaderTextList = descriptionImageViewHeaderText;
            filesAllListViewDescription.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // The row position indexes filesDescription directly, matching
                    // AdapterAllFiles, which shows the files in array order.
                    final String imageOpenUrl = coupons[0].filesDescription[position].imageOpenUrl;
                    // A link whose first byte is 0x23 or 0x40 refers to the embedded coupon in
                    // couponsInFiles and opens inside the app. Both the byte and a non-null
                    // couponsInFiles are required; otherwise the row falls through to the
                    // external-link or image-viewer branches.
                    if (imageOpenUrl != null && imageOpenUrl.length() > 0 && (imageOpenUrl.getBytes()[0] == 0x23 || imageOpenUrl.getBytes()[0] == 0x40) && coupons[0].filesDescription[position].couponsInFiles != null) {
                        if (imageOpenUrl.getBytes()[0] == 0x23) {
                            // Embedded types without a case here do nothing on click.
                            switch (coupons[0].filesDescription[position].couponsInFiles.type) {
                                case 2: // grafika reklamowa
                                    openAdvertPicture(coupons[0].filesDescription[position].couponsInFiles);
                                    break;
                                case 4: // gdzie można kupić
                                    openWhereCouponsDetails(coupons[0].filesDescription[position].couponsInFiles);
                                    break;
                                case 5: // jak to działa
                                    // couponsInFiles.id is converted to Integer, and
                                    // openHowWorksDetails turns it back into text for the Id
                                    // extra.
                                    openHowWorksDetails(Integer.valueOf(coupons[0].filesDescription[position].couponsInFiles.id));
                                    break;
                                case 0: // pozostałe oferty
                                    openCouponsDetails(coupons[0].filesDescription[position].couponsInFiles, false);
                                    break;
                                default :
                                    break;
                            }
                        }
                        if (imageOpenUrl.getBytes()[0] == 0x40) { // pozostałe zdjęcia
                            openImageOtherCoupons(coupons[0].filesDescription[position].couponsInFiles);
                        }
                    } else if (coupons[0].filesDescription[position].imageOpenUrl != null && coupons[0].filesDescription[position].imageOpenUrl.length() > 10) {
                        try {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(coupons[0].filesDescription[position].imageOpenUrl));
                            startActivity(browserIntent);
                        } catch (Exception el) {
                            Intent intent = new Intent(cont, ImageViewActivity.class);
                            intent.putExtra("AccessToken", AccessToken);
                            intent.putExtra("uri", coupons[0].filesDescription[position].imageUrl);
                            intent.putExtra("sha1", coupons[0].filesDescription[position].imageSha1);
                            // positions tells the viewer which segment of the joined lists is
                            // current, so it can page through all description images starting from
                            // the tapped one.
                            intent.putExtra("positions", position);
                            intent.putExtra("wwwList", descriptionWwwList);
                            intent.putExtra("sha1List", descriptionSha1List);
                            intent.putExtra("imageViewUrlList", descriptionImageViewUrlList);
                            intent.putExtra("imageViewNameList", descriptionImageViewNameList);
                            intent.putExtra("imageViewHeaderTextList", descriptionImageViewHeaderTextList);
                            intent.putExtra("imageViewUrl", coupons[0].filesDescription[position].imageViewUrl);
                            intent.putExtra("imageViewName", coupons[0].filesDescription[position].imageViewName);
                            intent.putExtra("imageViewHeaderText", coupons[0].filesDescription[position].imageViewHeaderText);
                            intent.putExtra("type", "files");
                            // Request code 1 sends the child's result to onActivityResult, which
                            // reacts only to myCouponsReturn.
                            startActivityForResult(intent, 1);
                        }
                    } else {
                        // Rows without a usable link open their own picture in the viewer.
                        Intent intent = new Intent(cont, ImageViewActivity.class);
                        intent.putExtra("AccessToken", AccessToken);
                        intent.putExtra("uri", coupons[0].filesDescription[position].imageUrl);
                        intent.putExtra("sha1", coupons[0].filesDescription[position].imageSha1);
                        intent.putExtra("positions", position);
                        intent.putExtra("wwwList", descriptionWwwList);
                        intent.putExtra("sha1List", descriptionSha1List);
                        intent.putExtra("imageViewUrlList", descriptionImageViewUrlList);
                        intent.putExtra("imageViewNameList", descriptionImageViewNameList);
                        intent.putExtra("imageViewHeaderTextList", descriptionImageViewHeaderTextList);
                        intent.putExtra("imageViewUrl", coupons[0].filesDescription[position].imageViewUrl);
                        intent.putExtra("imageViewName", coupons[0].filesDescription[position].imageViewName);
                        intent.putExtra("imageViewHeaderText", coupons[0].filesDescription[position].imageViewHeaderText);
                        intent.putExtra("type", "files");
                        startActivityForResult(intent, 1);
                    }


                }
            });
            filesAllListViewDescription.setFocusable(false);
        }catch (Exception e){

        }
        try {
            filesAllListViewContact = (ListView)(findViewById(R.id.coupons_files_contact_list));
            final String contactWwwList = contactUrls;
            final String contactSha1List = contactSha1;
            final String contactImageViewUrlList = contactImageViewUrl;
            final String contactImageViewNameList = contactImageViewName;
            final String contactImageViewHeaderTextList = contactImageViewHeaderText;
            filesAllListViewContact.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Mirrors the description handler, reading filesContact and the contact lists
                    // instead.
                    final String imageOpenUrl = coupons[0].filesContact[position].imageOpenUrl;
                    if(imageOpenUrl != null && imageOpenUrl.length() > 0 && (imageOpenUrl.getBytes()[0] == 0x23 || imageOpenUrl.getBytes()[0] == 0x40) && coupons[0].filesContact[position].couponsInFiles != null) {
                        if(imageOpenUrl.getBytes()[0] == 0x23) {
                            switch (coupons[0].filesContact[position].couponsInFiles.type)
                            {
                                case 2: // grafika reklamowa
                                    openAdvertPicture(coupons[0].filesContact[position].couponsInFiles);
                                    break;
                                case 4: // gdzie można kupić
                                    openWhereCouponsDetails(coupons[0].filesContact[position].couponsInFiles);
                                    break;
                                case 5: // jak to działa
                                    openHowWorksDetails(Integer.valueOf(coupons[0].filesContact[position].couponsInFiles.id));
                                    break;
                                case 0: // pozostałe oferty
                                    openCouponsDetails(coupons[0].filesContact[position].couponsInFiles, false);
                                    break;
                                default:
                                    break;
                            }
                        }
                        if (imageOpenUrl.getBytes()[0] == 0x40){ // pozostałe zdjęcia
                            openImageOtherCoupons(coupons[0].filesContact[position].couponsInFiles);
                        }
                    } else if (coupons[0].filesContact[position].imageOpenUrl != null && coupons[0].filesContact[position].imageOpenUrl.length() > 10) {
                        try {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(coupons[0].filesContact[position].imageOpenUrl));
                            startActivity(browserIntent);
                        } catch (Exception el) {
                            Intent intent = new Intent(cont, ImageViewActivity.class);
                            intent.putExtra("AccessToken", AccessToken);
                            intent.putExtra("uri", coupons[0].filesContact[position].imageUrl);
                            intent.putExtra("sha1", coupons[0].filesContact[position].imageSha1);
                            intent.putExtra("positions", position);
                            intent.putExtra("wwwList", contactWwwList);
                            intent.putExtra("sha1List", contactSha1List);
                            intent.putExtra("imageViewUrlList", contactImageViewUrlList);
                            intent.putExtra("imageViewNameList", contactImageViewNameList);
                            intent.putExtra("imageViewHeaderTextList", contactImageViewHeaderTextList);
                            intent.putExtra("imageViewUrl", coupons[0].filesContact[position].imageViewUrl);
                            intent.putExtra("imageViewName", coupons[0].filesContact[position].imageViewName);
                            intent.putExtra("imageViewHeaderText", coupons[0].filesContact[position].imageViewHeaderText);
                            intent.putExtra("type", "files");
                            startActivityForResult(intent, 1);
                        }
                    } else {
                        Intent intent = new Intent(cont, ImageViewActivity.class);
                        intent.putExtra("AccessToken", AccessToken);
                        intent.putExtra("uri", coupons[0].filesContact[position].imageUrl);
                        intent.putExtra("sha1", coupons[0].filesContact[position].imageSha1);
                        intent.putExtra("positions", position);
                        intent.putExtra("wwwList", contactWwwList);
                        intent.putExtra("sha1List", contactSha1List);
                        intent.putExtra("imageViewUrlList", contactImageViewUrlList);
                        intent.putExtra("imageViewNameList", contactImageViewNameList);
                        intent.putExtra("imageViewHeaderTextList", contactImageViewHeaderTextList);
                        intent.putExtra("imageViewUrl", coupons[0].filesContact[position].imageViewUrl);
                        intent.putExtra("imageViewName", coupons[0].filesContact[position].imageViewName);
                        intent.putExtra("imageViewHeaderText", coupons[0].filesContact[position].imageViewHeaderText);
                        intent.putExtra("type", "files");
                        startActivityForResult(intent, 1);
                    }
                }
            });
            filesAllListViewContact.setFocusable(false);
        }catch (Exception e){

        }
        if(coupons.length>0) {
            ImageView detailsCouponsInfoImage = findViewById(R.id.coupons_all_details_image);
            TextView detailsCouponsPoints = findViewById(R.id.all_points_details);
            TextView detailsCouponsInfo = findViewById(R.id.all_availableInfo_details);
            TextView detailsCouponsDescription = findViewById(R.id.coupons_details_descriptions);
            TextView detailsCouponsDescriptionEnd = findViewById(R.id.coupons_details_descriptions_end);
            TextView detailsCouponsContact = findViewById(R.id.coupons_details_contact);
            TextView detailsPointsCoupons = findViewById(R.id.points_couponsDetails);
            TextView detailsPointsCouponsAfterBuy = findViewById(R.id.points_couponsDetailsAfterBuy);
            Button detailsCouponsInfoButtonGet = findViewById(R.id.button_coupons_details_get);

            try{
                // Looks for the picture in three places: the in-memory bitmap, then the local
                // cache by SHA-1 through getFileBitmap, then the network. On a cache miss, Picasso
                // shows the URL image with a placeholder while getCouponsById downloads the blob
                // into the cache, so a later rebind finds it there.
                if((coupons[0].picture) == null) {
                    coupons[0].picture = PointsActions.getFileBitmap(coupons[0].imageSha1, getBaseContext());
                    if(coupons[0].picture == null) {
                        Picasso.get()
                                .load(Uri.parse(coupons[0].imageUrl))//ścieżka url
                                .placeholder(R.drawable.load_coupon)
                                .into(detailsCouponsInfoImage);
                        getCouponsById(0);
                    } else {
                        detailsCouponsInfoImage.setImageBitmap(coupons[0].picture);
                    }
                } else {
                    detailsCouponsInfoImage.setImageBitmap(coupons[0].picture);
                }

                // A used bought coupon is drawn greyed out: the points text turns gray, and
                // saturation 0 removes all colour from the image.
                if((activeStatus != true) && userBuyCoupons){
                    detailsCouponsPoints.setTextColor(Color.GRAY);
                    ColorMatrix matrix = new ColorMatrix();
                    matrix.setSaturation(0);
                    ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
                    detailsCouponsInfoImage.setColorFilter(filter);
                }

                // Tapping the header image opens it in ImageViewActivity; bought coupons also send
                // type mycoupons.
                detailsCouponsInfoImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            Intent intent = new Intent(cont, ImageViewActivity.class);
                            intent.putExtra("AccessToken", AccessToken);
                            intent.putExtra("uri", coupons[0].imageUrl);
                            intent.putExtra("sha1", coupons[0].imageSha1);
                            if (userBuyCoupons) {
                                intent.putExtra("type", "mycoupons");
                            }
                            startActivityForResult(intent, 1);
                        } catch (Exception e) {
                        }
                    }
                });
            }catch(Exception e){

            }
            // For coupons not yet bought, a non-empty available value adds the remaining count to
            // the validity text, e.g. Pozostało: 5 szt followed by ważny 30 dni po pobraniu;
            // otherwise only the validity is shown. Bought coupons get the same text in both
            // branches: the expiry date when active, the realization date when used, each passed
            // through PointsActions.reverseDate.
            if(coupons[0].available.length()>0)
            {
                if(userBuyCoupons){
                    if(activeStatus == true) {
                        detailsCouponsInfo.setText("Kupon ważny do: " + PointsActions.reverseDate(coupons[0].availableDate));
                    } else {
                        detailsCouponsInfo.setText("Kupon wykorzystano: " + PointsActions.reverseDate(coupons[0].realizationDate));
                    }
                } else {
                    detailsCouponsInfo.setText("Pozostało: "+coupons[0].available+" szt\n"+"ważny "+coupons[0].validityDays+" dni po pobraniu");
                }
            } else {
                if(userBuyCoupons) {
                    if(activeStatus == true) {
                        detailsCouponsInfo.setText("Kupon ważny do: " + PointsActions.reverseDate(coupons[0].availableDate));
                    } else {
                        detailsCouponsInfo.setText("Kupon wykorzystano: " + PointsActions.reverseDate(coupons[0].realizationDate));
                    }
                } else {
                    detailsCouponsInfo.setText("Ważny " + coupons[0].validityDays + " dni po pobraniu");
                }
            }


            try{
                detailsCouponsPoints.setText(PointsActions.getPointFormat(coupons[0].points));
                if(descriptionsToBottom == false) {
                    detailsCouponsDescription.setText(coupons[0].description);
                } else {
                    detailsCouponsDescriptionEnd.setText(coupons[0].description);
                }
                detailsCouponsContact.setText(coupons[0].contact);
                detailsPointsCoupons.setText(PointsActions.getPointFormat(Points));
                // Previews the balance after buying. Balance and cost are parsed as doubles and
                // subtracted, e.g. 120 and 45 give 75, which is formatted to two places;
                // getNotDoubleFromString of the balance is then appended.
                detailsPointsCouponsAfterBuy.setText(PointsActions.get2PlacePointFormat((PointsActions.getDoubleFromString(Points) - PointsActions.getDoubleFromString(coupons[0].points)))+PointsActions.getNotDoubleFromString(Points));

                // Bought coupons hide the balance and after-purchase rows, and the button text
                // shows whether the coupon can still be shown or only complained about.
                if(userBuyCoupons) {
                    TextView pointsTitle = (TextView)(findViewById(R.id.points_couponsDetailsTitle));
                    TextView pointsAfterBuyTitle = (TextView)(findViewById(R.id.points_couponsDetailsAfterBuyTitle));
                    pointsTitle.setVisibility(View.GONE);
                    pointsAfterBuyTitle.setVisibility(View.GONE);
                    detailsPointsCouponsAfterBuy.setVisibility(View.GONE);
                    detailsPointsCoupons.setVisibility(View.GONE);
                    if(activeStatus == true) {
                        detailsCouponsInfoButtonGet.setText("Pokaż kupon");
                    } else {
                        detailsCouponsInfoButtonGet.setText("Napisz");
                    }
                } else {
                    detailsCouponsInfoButtonGet.setText("Pobierz kupon");
                }

                // The button's action follows the same flags as its label: redeem an active bought
                // coupon, complain about a used one, or buy.
                detailsCouponsInfoButtonGet.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(userBuyCoupons) {
                            if(activeStatus == true) {
                                realizeCouponsButtonClick();
                            } else {
                                reportAComplaint();
                            }
                        } else {
                            buyCouponsButtonClick();
                        }
                    }
                });
            }catch (Exception e){

            }

            // Adapters are attached after the coupon is fully bound. Each bind creates new
            // adapters, so the lists redraw from scratch on every tab switch.
            try {
                AdapterAllFiles filesAllAdapter = new AdapterAllFiles();
                filesAllListViewDescription.setAdapter(filesAllAdapter);
                filesAllListViewDescription.setItemsCanFocus(false);
            } catch (Exception e) {

            }

            try {
                AdapterAllFilesContact filesAllContactAdapter = new AdapterAllFilesContact();
                filesAllListViewContact.setAdapter(filesAllContactAdapter);
                filesAllListViewContact.setItemsCanFocus(false);
            } catch (Exception e) {

            }
            // Runs after the texts above were set, so on screens opened with HiddenBuyOptions the
            // availability and cost stay blank.
            if(hiddenBuyOptions) {
                detailsCouponsInfo.setText("");
                detailsCouponsPoints.setText("");
            };
        }
    }

    /**
     * Redeeming opens the user's own coupon screen for coupons[0].
     */
    private void realizeCouponsButtonClick() {
        openMyCouponsDetails(coupons[0]);
    }

    /**
     * Opens the complaint form for the used coupon. userLogin comes from the details reply, so it
     * is null until that reply arrives.
     */
    private void reportAComplaint() {
        Intent intent = new Intent(this, ComplaintActivity.class);
        intent.putExtra("AccessToken", AccessToken);
        intent.putExtra("UserLogin", userLogin);
        intent.putExtra("CouponsId", coupons[0].id);
        startActivityForResult(intent, 1);
    }

    /**
     * The Available extra is prebuilt text with the expiry date already reversed by
     * PointsActions.reverseDate.
     */
    public void openMyCouponsDetails(CouponsAll coupon) {
        Intent intent = new Intent(this, CouponsMyDetailsActivity.class);
        intent.putExtra("AccessToken", AccessToken);
        intent.putExtra("Id", coupon.id);
        intent.putExtra("Name", coupon.name);
        intent.putExtra("Available", "Kupon ważny do: " + PointsActions.reverseDate(coupon.availableDate));
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a child that finishes with RESULT_OK and result myCouponsReturn is acted on. This
        // screen passes the same result to its own caller and closes, so a chain of nested detail
        // screens unwinds in one go. Any other result leaves the screen open.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                if (data.getStringExtra("result").equals("myCouponsReturn")) {
                    try{
                        Intent intent = new Intent();
                        intent.putExtra("result", "myCouponsReturn");
                        setResult(RESULT_OK,intent);
                        finish();
                    } catch (Exception e){}
                }
            }
        }
    }

    private void buyCouponsButtonClick() {
        // Balance and cost are parsed as doubles before comparing, and only a strictly smaller
        // balance is refused. E.g. balance 30 and cost 45 shows the Brak punktów dialog, while
        // balance 45 and cost 45 reaches the confirmation.
        if(PointsActions.getDoubleFromString(Points) < PointsActions.getDoubleFromString(coupons[0].points)){
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle("Brak punktów");
            dialog.setMessage("Nie masz wystarczającej ilości punktów aby wymienić na ten kupon");
            dialog.setNegativeButton("Zamknij", null);
            // The icon call sits in its own try, so a failure there still lets the dialog be
            // shown.
            try {
                dialog.setNegativeButtonIcon(getResources().getDrawable(R.drawable.ic_close_black_60dp));
            }catch (Exception e){}
            dialog.create().show();
        } else {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle("Wymiana punktów");
            dialog.setMessage("Czy jesteś pewien, że chcesz wymienić " + coupons[0].points + " punktów na kupon?"+"\n\n"+coupons[0].name);
            dialog.setNegativeButton("ANULUJ", null);
            dialog.setPositiveButton(" TAK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Confirming sends coupons[0]'s id and point cost; the server's reply is shown
                    // by showCouponsBuyInfo.
                    buyCoupons(coupons[0].id, coupons[0].points);
                }
            });
            AlertDialog alert = dialog.create();
            alert.show();

            // AlertDialog's buttons are available only once the dialog is shown, so the restyling
            // must follow alert.show().
            Button positiveButton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
            Button negativeButton = alert.getButton(DialogInterface.BUTTON_NEGATIVE);

            positiveButton.setTextColor(getResources().getColor(R.color.colorPrimary));
            negativeButton.setTextColor(getResources().getColor(R.color.colorAccent));
            // The confirm button is made large and cancel small; setTextSize with one argument
            // takes scaled pixels.
            positiveButton.setTextSize(40);
            negativeButton.setTextSize(10);
        }
    }

    /**
     * Packs URL, coupon id and cost into one semicolon-separated string, which
     * WebServiceBuyCouponsHandler splits back into three parts.
     */
    private void buyCoupons(String couponsId, String cost) {
        WebServiceBuyCouponsHandler couponsHandler = new WebServiceBuyCouponsHandler();
        couponsHandler.execute(new String[]{apiURL + ";" + couponsId + ";" + cost});
    }

    /**
     * Shows the purchase reply text. OK always finishes this screen with RESULT_OK and
     * allCouponsReturn for the caller, whatever buyStatus was.
     */
    public void showCouponsBuyInfo(Boolean buyStatus, String info){
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        if(buyStatus) {
            dialog.setTitle("");
        } else {
            dialog.setTitle("");
        }
        dialog.setMessage(info);

        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,int which) {
                Intent intent = new Intent();
                intent.putExtra("result", "allCouponsReturn");
                setResult(RESULT_OK,intent);
                finish();
            }
        });
        AlertDialog alert = dialog.create();
        alert.show();
    }

    /**
     * Reveals the header picture and its row unless HiddenTopPicture was given;
     * generateDetailsPage calls it on every bind.
     */
    public void showHeader(){
        if(!hiddenTopPicture) {
            ImageView detailsCouponsInfoImage = findViewById(R.id.coupons_all_details_image);
            View detailsCouponsLinear = findViewById(R.id.linear_details_coupon_l);
            detailsCouponsInfoImage.setVisibility(View.VISIBLE);
            detailsCouponsLinear.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles the session flag every reply carries. A false status, or a reply without status
     * since callers default it to false, deletes AccessToken and saveLogin from the Options
     * preferences and shows the server's info text. commit writes synchronously, so the stored
     * login is gone before the dialog appears. Callers keep processing the rest of the reply
     * afterwards.
     */
    public void checkInLogout(Boolean status, String info, String url){
        if(status == false){
            SharedPreferences pref = getSharedPreferences("Options", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.remove("AccessToken");
            editor.remove("saveLogin");
            editor.commit();

            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle("");
            dialog.setMessage(info);

            dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog,int which) {
                    // OK leaves through the superclass's back handling.
                    CouponsAllDetailsActivity.super.onBackPressed();
                }
            });
            // A url longer than 5 characters adds a Pobierz button that opens it in another app.
            // The blob tasks pass an empty string, so their dialogs only offer OK.
            if(url.length() > 5) {
                dialog.setNegativeButton("Pobierz", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,int which) {
                        Intent myIntent = new Intent(Intent.ACTION_VIEW);
                        myIntent.setData(Uri.parse(url));
                        startActivity(myIntent);
                    }
                });
            }
            AlertDialog alert = dialog.create();
            alert.show();
        }
    }

    /**
     * Stores the main image blob in the local cache under its SHA-1, where getFileBitmap finds it
     * on the next bind. Types other than image are ignored, and the image on screen is not
     * replaced here.
     */
    public void updateImage(String type,String sha1,String blob){
        switch(type){
            case "image":
                PointsActions.saveFilesToBase(sha1,blob,getBaseContext());
                break;
            default:
                break;
        }
    }

    /**
     * Routes a file blob to the cache under the SHA-1 of the entry at position in the list named
     * by type: files_1 for description, files_2 for contact. The position comes back from the task
     * string, so it matches the row that asked for it.
     */
    public void updateFiles(String type, Integer position, String blob){
        switch(type){
            case "files_1":
                PointsActions.saveFilesDetailsToBase(coupons[0].filesDescription[position].imageSha1,blob,getBaseContext());
                break;
            case "files_2":
                PointsActions.saveFilesDetailsToBase(coupons[0].filesContact[position].imageSha1,blob,getBaseContext());
                break;
            default:
                break;
        }
    }

    /**
     * Downloads every description file whose picture is not in memory. Files up to and including
     * position, at most pictureDownloadCount of them, are fetched with the progress dialog, and
     * the rest download in the background. E.g. position 2 with five missing pictures: files 0, 1
     * and 2 use the dialog, making waitPictureCount 3, while files 3 and 4 run silently.
     */
    public void getAllCouponsFiles1BlobStartBy(Integer position) {
        // Both counters restart for this batch; the dialog task compares them to compute progress
        // and to know when to dismiss.
        getPictureCount = waitPictureCount = 0;
        int dialogDownloadsStarted = 0;
        for (int i=0; i<coupons[0].filesDescription.length; i++) {
            if (coupons[0].filesDescription[i].picture == null) {
                if (position >= i && pictureDownloadCount > dialogDownloadsStarted) {
                    waitForPictureDialog.show();
                    waitPictureCount++;
                    dialogDownloadsStarted++;
                    WebServiceGetCouponsFilesBlobWithDialog page = new WebServiceGetCouponsFilesBlobWithDialog();
                    page.execute(new String[]{apiURL + ";" + coupons[0].filesDescription[i].id + ";files_1;" + i});
                } else {
                    WebServiceGetCouponsFilesBlob page = new WebServiceGetCouponsFilesBlob();
                    page.execute(new String[]{apiURL + ";" + coupons[0].filesDescription[i].id + ";files_1;" + i});
                }
            }
        }
        // A fresh adapter makes the list redraw its rows now.
        ListView files = (ListView)(findViewById(R.id.coupons_files_list));
        AdapterAllFiles filesAllAdapter = new AdapterAllFiles();
        files.setAdapter(filesAllAdapter);
    }

    /**
     * Same batch logic as getAllCouponsFiles1BlobStartBy for the contact files, tagged files_2.
     */
    public void getAllCouponsFiles2BlobStartBy(Integer position) {
        getPictureCount = waitPictureCount = 0;
        int dialogDownloadsStarted = 0;
        for (int i=0; i<coupons[0].filesContact.length; i++) {
            if (coupons[0].filesContact[i].picture == null) {
                if (position >= i && pictureDownloadCount > dialogDownloadsStarted) {
                    waitForPictureDialog.show();
                    waitPictureCount++;
                    dialogDownloadsStarted++;
                    WebServiceGetCouponsFilesBlobWithDialog page = new WebServiceGetCouponsFilesBlobWithDialog();
                    page.execute(new String[]{apiURL + ";" + coupons[0].filesContact[i].id + ";files_2;" + i});
                } else {
                    WebServiceGetCouponsFilesBlob page = new WebServiceGetCouponsFilesBlob();
                    page.execute(new String[]{apiURL + ";" + coupons[0].filesContact[i].id + ";files_2;" + i});
                }
            }
        }
        ListView files = (ListView)(findViewById(R.id.coupons_files_contact_list));
        AdapterAllFilesContact filesContactAdapter = new AdapterAllFilesContact();
        files.setAdapter(filesContactAdapter);
    }

    /**
     * Opens another coupon in a new instance of this screen. ActiveStatus is true when the
     * coupon's activeStatus is 0, and userParam false, as passed from the file lists, makes it a
     * buyable offer.
     */
    public void openCouponsDetails(CouponsAll coupon,Boolean userParam) {
        Intent intent = new Intent(this, CouponsAllDetailsActivity.class);
        intent.putExtra("AccessToken", AccessToken);
        intent.putExtra("Name", coupon.name);
        intent.putExtra("Id", coupon.id);
        intent.putExtra("UserBuyCoupons", userParam);
        intent.putExtra("ActiveStatus", coupon.activeStatus == 0);
        startActivityForResult(intent, 1);
    }

    /**
     * Opens the where-to-buy view. With only HiddenBuyOptions set, the new screen requests
     * getActiveCouponsWhereById and shows the description and contact tabs.
     */
    public void openWhereCouponsDetails(CouponsAll coupon) {
        Intent intent = new Intent(this, CouponsAllDetailsActivity.class);
        intent.putExtra("AccessToken", AccessToken);
        intent.putExtra("Name", coupon.name);
        intent.putExtra("Id", coupon.id);
        intent.putExtra("HiddenBuyOptions", true);
        startActivityForResult(intent, 1);
    }

    /**
     * Both shown callers reach this only in the type 2 case, so the advert branch applies and the
     * viewer gets single-entry lists at position 0. uri and sha1 are set in every case.
     */
    private void openAdvertPicture(CouponsAll coupon) {
        Intent intent = new Intent(this, ImageViewActivity.class);
        if (coupon.type == 2) {
            Integer positions = 0;
            String advertsWwwUrl = "" + coupon.imageUrl;
            String advertsId = "" + coupon.id;
            String advertsSha1 = "" + coupon.imageSha1;

            intent.putExtra("AccessToken", AccessToken);
            intent.putExtra("positions", positions);
            intent.putExtra("wwwList", advertsWwwUrl);
            intent.putExtra("sha1List", advertsSha1);
            intent.putExtra("idList", advertsId);
            intent.putExtra("headerList", coupon.name);

            intent.putExtra("type", "advert");
        }
        intent.putExtra("uri", coupon.imageUrl);
        intent.putExtra("sha1", coupon.imageSha1);
        startActivityForResult(intent, 1);
    }

    /**
     * Opens the embedded coupon's description files in the viewer, starting at the first one, with
     * autoLoadImage set. A null coupon does nothing; otherwise its filesDescription must have at
     * least one entry, since index 0 is read.
     */
    public void openImageOtherCoupons(CouponsAll coupon) {
        if (coupon != null) {
            String descriptionUrls = "";
            String descriptionSha1 = "";
            String descriptionImageViewUrl = "";
            String descriptionImageViewName = "";
            String descriptionImageViewHeaderText = "";

            CouponsFiles[] couponsFiles = coupon.filesDescription;
            for (CouponsFiles item : couponsFiles) {
                if (descriptionUrls.length() > 0) {
                    descriptionUrls += ";";
                    descriptionSha1 += ";";
                    descriptionImageViewUrl += ";";
                    descriptionImageViewName += ";";
                    descriptionImageViewHeaderText += ";";
                }
                descriptionUrls += item.imageUrl;
                descriptionSha1 += item.imageSha1;
                descriptionImageViewUrl += item.imageViewUrl;
                descriptionImageViewName += item.imageViewName;
                descriptionImageViewHeaderText += item.imageViewHeaderText;
            }

            Intent intent = new Intent(this, ImageViewActivity.class);
            intent.putExtra("AccessToken", AccessToken);
            intent.putExtra("uri", coupon.filesDescription[0].imageUrl);
            intent.putExtra("sha1", coupon.filesDescription[0].imageSha1);
            intent.putExtra("positions", 0);
            intent.putExtra("wwwList", descriptionUrls);
            intent.putExtra("sha1List", descriptionSha1);
            intent.putExtra("imageViewUrlList", descriptionImageViewUrl);
            intent.putExtra("imageViewNameList", descriptionImageViewName);
            intent.putExtra("imageViewHeaderTextList", descriptionImageViewHeaderText);
            intent.putExtra("imageViewUrl", coupon.filesDescription[0].imageViewUrl);
            intent.putExtra("imageViewName", coupon.filesDescription[0].imageViewName);
            intent.putExtra("imageViewHeaderText", coupon.filesDescription[0].imageViewHeaderText);
            intent.putExtra("autoLoadImage", true);
            intent.putExtra("type", "files");
            startActivityForResult(intent, 1);
        }
    }

    /**
     * How-it-works content reuses this screen with every option hidden: only the Opis tab exists,
     * and the tab strip and header picture stay hidden. The request option becomes
     * getActiveHowWorkById.
     */
    public void openHowWorksDetails(Integer couponId) {
        Intent intent = new Intent(this, CouponsAllDetailsActivity.class);
        intent.putExtra("AccessToken", AccessToken);
        intent.putExtra("Name", "Jak to działa?");
        intent.putExtra("Id", couponId.toString());
        intent.putExtra("HiddenBuyOptions", true);
        intent.putExtra("HiddenTopPicture", true);
        intent.putExtra("HiddenTab", true);
        intent.putExtra("HiddenContactOptions", true);
        startActivityForResult(intent, 1);
    }

    /**
     * Fragment interactions are accepted and ignored.
     */
    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    /**
     * Sends the purchase request off the UI thread and shows the result; its input is
     * url;couponId;cost.
     */
    private class WebServiceBuyCouponsHandler extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {

            String jsonResult = null;

            try {
                // The split gives URL, coupon id and cost at indexes 0, 1 and 2.
                String[] paramsTmp = params[0].split(";");
                URL url = new URL(paramsTmp[0]);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                // Purchase uses shorter limits than the other requests: 10 s to read and 15 s to
                // connect.
                urlConnection.setReadTimeout(10000 /* milliseconds */);
                urlConnection.setConnectTimeout(15000 /* milliseconds */);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestMethod("POST");

                JSONObject jsonParam = new JSONObject();
                jsonParam.put("options", "buyCoupons");
                jsonParam.put("accessToken", AccessToken);
                jsonParam.put("couponsId", paramsTmp[1]);
                jsonParam.put("pointDivider", true);
                jsonParam.put("couponsPointsCost", paramsTmp[2]);
                jsonParam.put("appVersion", "1.6.0");

                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8"));
                writer.write(jsonParam.toString());
                writer.close();

                int responseCode = urlConnection.getResponseCode();

                // Any status other than 200 becomes an exception, so it takes the same path as a
                // network failure: noServerConnect is called from the worker thread, the error is
                // logged, and null is returned.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // The body is read as text by JSONAction.streamToString and parsed later on
                    // the UI thread.
                    jsonResult = JSONAction.streamToString(new BufferedInputStream(urlConnection.getInputStream()));
                } else {
                    throw new Exception("Bad Request");
                }
            } catch (Exception e) {
                PointsActions.noServerConnect(CouponsAllDetailsActivity.this);
                Log.d(LoginActivity.class.getSimpleName(), e.toString());
                jsonResult = null;
            }
            return jsonResult;
        }

        @Override
        protected void onPostExecute(String result) {
            // A null result makes the JSONObject constructor throw, so a failed request ends in
            // the log without any dialog. On success, the balance is updated before the reply is
            // shown.
            try {
                JSONObject object = new JSONObject(result);
                String url = "";
                try {
                    // optString returns empty text when url is absent, so checkInLogout adds no
                    // download button.
                    url = object.optString("url");
                } catch (Exception u) {
                }
                checkInLogout(object.optBoolean("status", false), object.optString("info"), url);
                Points = object.optString("userPoints");
                showCouponsBuyInfo(object.optBoolean("buyStatus", false),object.optString("info"));
            } catch (Exception e) {
                Log.d(LoginActivity.class.getSimpleName(), e.toString());
            }
        }
    }

    /**
     * Loads the coupon's details. The request option depends on the launch flags, and
     * onPostExecute hands the parsed array to pageAllByIdCoupons.
     */
    private class WebServiceCouponsAllByIdHandler extends AsyncTask<String, Void, String> {

        /**
         * Created with the task on the UI thread and shown in onPreExecute. It is dismissed first
         * in onPostExecute, so it closes even when the reply cannot be parsed.
         */
        private ProgressDialog progressDialog = new ProgressDialog(CouponsAllDetailsActivity.this);

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("Odświeżanie");
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {

            String jsonResult = null;

            try {
                URL url = new URL(params[0]);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setReadTimeout(20000 /* milliseconds */);
                urlConnection.setConnectTimeout(30000 /* milliseconds */);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestMethod("POST");

                JSONObject jsonParam = new JSONObject();
                // HiddenBuyOptions with HiddenContactOptions gives getActiveHowWorkById, and
                // HiddenBuyOptions alone gives getActiveCouponsWhereById. Otherwise, bought
                // coupons ask for getActiveCouponsMyById or getNotActiveCouponsMyById by
                // ActiveStatus, and other coupons ask for getActiveCouponsAllById.
                if(hiddenBuyOptions) {
                    if(hiddenContactOptions) {
                        jsonParam.put("options", "getActiveHowWorkById");
                    } else {
                        jsonParam.put("options", "getActiveCouponsWhereById");
                    }
                } else {
                    if(userBuyCoupons) {
                        if(activeStatus == true) {
                            jsonParam.put("options", "getActiveCouponsMyById");
                        } else {
                            jsonParam.put("options", "getNotActiveCouponsMyById");
                        }
                    } else {
                        jsonParam.put("options", "getActiveCouponsAllById");
                    }
                }
                jsonParam.put("accessToken", AccessToken);
                jsonParam.put("pointDivider",true);
                jsonParam.put("couponId", CouponId);
                jsonParam.put("appVersion", "1.6.0");
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8"));
                writer.write(jsonParam.toString());
                writer.close();

                int responseCode = urlConnection.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    jsonResult = JSONAction.streamToString(new BufferedInputStream(urlConnection.getInputStream()));
                } else {
                    throw new Exception("Bad Request");
                }
            } catch (Exception e) {
                PointsActions.noServerConnect(CouponsAllDetailsActivity.this);
                Log.d(LoginActivity.class.getSimpleName(), e.toString());
                jsonResult = null;
            }
            return jsonResult;
        }

        @Override
        protected void onPostExecute(String result) {
            progressDialog.dismiss();
            try {
                JSONObject object = new JSONObject(result);
                String url = "";
                try {
                    url = object.optString("url");
                } catch (Exception u) {
                }
                // The session check runs first, but the remaining fields are still read. A reply
                // without couponsAll throws at getJSONArray, so pageAllByIdCoupons is skipped and
                // no page is built.
                checkInLogout(object.optBoolean("status", false), object.optString("info"), url);
                Points = object.optString("userPoints");
                userLogin = object.optString("userLogin");
                couponsAllByIdArray = object.getJSONArray("couponsAll");
                pageAllByIdCoupons();
            } catch (Exception e) {
                Log.d(LoginActivity.class.getSimpleName(), e.toString());
            }
        }
    }

    /**
     * Lists the description files of coupons[0] in array order, so a row position equals the
     * filesDescription index used by the click handler and by updateFiles. getItem and getItemId
     * carry no data; callers index the array directly.
     */
    class AdapterAllFiles extends BaseAdapter {

        public int getCount()
        {
            return coupons[0].filesDescription.length;
        }

        public Object getItem(int arg0)
        {
            return null;
        }

        public long getItemId(int arg0)
        {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Each call inflates a new row rather than reusing convertView.
            View v = getLayoutInflater().inflate(R.layout.files_list, null);
            ImageView image =  (ImageView)(v.findViewById(R.id.files_all_image));
            try {
                // Same three-step lookup as the header image, using getFileDetailsBitmap. A cached
                // bitmap is kept in the entry, so later redraws skip the cache read.
                if(coupons[0].filesDescription[position].picture == null) {
                    coupons[0].filesDescription[position].picture = PointsActions.getFileDetailsBitmap(coupons[0].filesDescription[position].imageSha1, getBaseContext());
                    if(coupons[0].filesDescription[position].picture == null) {
                        Picasso.get()
                                .load(Uri.parse(coupons[0].filesDescription[position].imageUrl))//ścieżka url
                                .placeholder(R.drawable.load_coupon)
                                .into(image);
                        getFilesDescriptionById(position);
                    } else {
                        image.setImageBitmap(coupons[0].filesDescription[position].picture);
                    }
                } else {
                    image.setImageBitmap(coupons[0].filesDescription[position].picture);
                }
                image.setFocusable(false);
            } catch (Exception e){

            }
            return v;
        }
    }

    /**
     * Same as AdapterAllFiles, for filesContact.
     */
    class AdapterAllFilesContact extends BaseAdapter {

        public int getCount()
        {
            return coupons[0].filesContact.length;
        }

        public Object getItem(int arg0)
        {
            return null;
        }

        public long getItemId(int arg0)
        {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View v = getLayoutInflater().inflate(R.layout.files_list, null);
            ImageView image = v.findViewById(R.id.files_all_image);
            try {
                if(coupons[0].filesContact[position].picture == null) {
                    coupons[0].filesContact[position].picture = PointsActions.getFileDetailsBitmap(coupons[0].filesContact[position].imageSha1, getBaseContext());
                    if(coupons[0].filesContact[position].picture == null) {
                        Picasso.get()
                                .load(Uri.parse(coupons[0].filesContact[position].imageUrl))//ścieżka url
                                .placeholder(R.drawable.load_coupon)
                                .into(image);
                        getFilesContactById(position);
                    } else {
                        image.setImageBitmap(coupons[0].filesContact[position].picture);
                    }
                } else {
                    image.setImageBitmap(coupons[0].filesContact[position].picture);
                }
                image.setFocusable(false);
            } catch (Exception e){

            }
            return v;
        }
    }

    /**
     * Downloads the main coupon image as a blob and stores it through updateImage.
     */
    private class WebServiceGetCouponsBlob extends AsyncTask<String, Void, String> {

        /**
         * type and sha1 are set in doInBackground and read in onPostExecute; AsyncTask makes those
         * writes visible on the UI thread.
         */
        public String type = "";
        public String sha1 = "";

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {

            String jsonResult = null;

            try {
                String[] paramsTmp = params[0].split(";");
                URL url = new URL(paramsTmp[0]);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setReadTimeout(20000 /* milliseconds */);
                urlConnection.setConnectTimeout(30000 /* milliseconds */);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestMethod("POST");

                JSONObject jsonParam = new JSONObject();
                // The four-part string built by getCouponsById selects getCouponsBlobBySha1, and
                // any other part count selects getMyCouponsBlobBySha1.
                if(paramsTmp.length == 4) {
                    jsonParam.put("options", "getCouponsBlobBySha1");
                } else {
                    jsonParam.put("options", "getMyCouponsBlobBySha1");
                }
                jsonParam.put("accessToken", AccessToken);
                jsonParam.put("couponSha1", paramsTmp[1]);
                jsonParam.put("appVersion","1.6.0");
                type = paramsTmp[2];
                sha1 = paramsTmp[1];

                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8"));
                writer.write(jsonParam.toString());
                writer.close();

                int responseCode = urlConnection.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    jsonResult = JSONAction.streamToString(new BufferedInputStream(urlConnection.getInputStream()));
                } else {
                    throw new Exception("Bad Request");
                }
            } catch (Exception e) {
                PointsActions.noServerConnect(CouponsAllDetailsActivity.this);
                Log.d(LoginActivity.class.getSimpleName(), e.toString());
                jsonResult = null;
            }
            return jsonResult;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                JSONObject object = new JSONObject(result);
                // The blob is stored before the session check runs.
                try{
                    String blob = object.optString("imageBlob");
                    updateImage(type,sha1,blob);
                }catch(Exception e){}
                checkInLogout(object.optBoolean("status",false),object.optString("info"), "");
            } catch (Exception e) {
                Log.d(LoginActivity.class.getSimpleName(), e.toString());
            }
        }
    }

    /**
     * Background download of one file image. It is used for single rows and for files outside a
     * dialog batch; the position travels in the task string and comes back as index.
     */
    private class WebServiceGetCouponsFilesBlob extends AsyncTask<String, Void, String> {

        public String type = "";
        public Integer index = -1;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {

            String jsonResult = null;

            try {
                String[] paramsTmp = params[0].split(";");
                URL url = new URL(paramsTmp[0]);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setReadTimeout(20000 /* milliseconds */);
                urlConnection.setConnectTimeout(30000 /* milliseconds */);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestMethod("POST");

                JSONObject jsonParam = new JSONObject();
                jsonParam.put("options", "getCouponsFilesBlobById");
                jsonParam.put("accessToken", AccessToken);
                jsonParam.put("couponId", paramsTmp[1]);
                jsonParam.put("appVersion", "1.6.0");
                type = paramsTmp[2];
                // index is parsed from the fourth part; a non-numeric value throws and takes the
                // failure path.
                index = Integer.parseInt(paramsTmp[3]);

                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8"));
                writer.write(jsonParam.toString());
                writer.close();

                int responseCode = urlConnection.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    jsonResult = JSONAction.streamToString(new BufferedInputStream(urlConnection.getInputStream()));
                } else {
                    throw new Exception("Bad Request");
                }
            } catch (Exception e) {
                PointsActions.noServerConnect(CouponsAllDetailsActivity.this);
                Log.d(LoginActivity.class.getSimpleName(), e.toString());
                jsonResult = null;
            }
            return jsonResult;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                JSONObject object = new JSONObject(result);
                try{
                    String blob = object.optString("imageBlob");
                    updateFiles(type,index,blob);
                }catch(Exception e){}
                checkInLogout(object.optBoolean("status",false),object.optString("info"), "");
            } catch (Exception e) {
                Log.d(LoginActivity.class.getSimpleName(), e.toString());
            }
        }
    }

    /**
     * Same request as WebServiceGetCouponsFilesBlob, but each completion advances
     * waitForPictureDialog.
     */
    private class WebServiceGetCouponsFilesBlobWithDialog extends AsyncTask<String, Void, String> {

        public String type = "";
        public Integer index = -1;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {

            String jsonResult = null;

            try {
                String[] paramsTmp = params[0].split(";");
                URL url = new URL(paramsTmp[0]);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setReadTimeout(20000 /* milliseconds */);
                urlConnection.setConnectTimeout(30000 /* milliseconds */);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestMethod("POST");

                JSONObject jsonParam = new JSONObject();
                jsonParam.put("options", "getCouponsFilesBlobById");
                jsonParam.put("accessToken", AccessToken);
                jsonParam.put("couponId", paramsTmp[1]);
                jsonParam.put("appVersion", "1.6.0");
                type = paramsTmp[2];
                index = Integer.parseInt(paramsTmp[3]);

                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8"));
                writer.write(jsonParam.toString());
                writer.close();

                int responseCode = urlConnection.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    jsonResult = JSONAction.streamToString(new BufferedInputStream(urlConnection.getInputStream()));
                } else {
                    throw new Exception("Bad Request");
                }
            } catch (Exception e) {
                PointsActions.noServerConnect(CouponsAllDetailsActivity.this);
                Log.d(LoginActivity.class.getSimpleName(), e.toString());
                jsonResult = null;
            }
            return jsonResult;
        }

        @Override
        protected void onPostExecute(String result) {
            // The count rises before parsing, so failed downloads also advance the bar and the
            // dialog can still close.
            ++getPictureCount;
            try {
                JSONObject object = new JSONObject(result);
                try{
                    String blob = object.optString("imageBlob");
                    updateFiles(type,index,blob);
                }catch(Exception e){}
                checkInLogout(object.optBoolean("status",false),object.optString("info"), "");
            } catch (Exception e) {
                Log.d(LoginActivity.class.getSimpleName(), e.toString());
            }

            // Percent of the batch finished, e.g. 2 of 3 gives 2/3*100 = 66.7, rounded to 67, on
            // the dialog's default scale of 100.
            Integer progressPercent = Math.round(getPictureCount.floatValue() / waitPictureCount.floatValue() * 100.0f);
            waitForPictureDialog.setProgress(progressPercent);
            // equals compares the Integer values, and the dialog closes when the last download of
            // the batch returns.
            if(waitPictureCount.equals(getPictureCount)){
                waitForPictureDialog.dismiss();
            }
        }
    }
}
