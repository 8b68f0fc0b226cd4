/*
 * Static helpers shared across the app turn server coupon JSON into CouponsAll and CouponsFiles
 * objects, cache Base64 image text in a local SQLite database under a size cap, wrap
 * SharedPreferences, manage notifications and badges, and fire background POST requests to the
 * API. Parsing pulls cached pictures through getFileBitmap and getFileDetailsBitmap unless it is
 * called for serialization, and coupons nested inside files recurse back into JsonToCouponsAll.
 * The database helpers share the static sqlite handle, which openOrCreateSqlite reassigns; the
 * existence checks use it without opening it, so a save method must open it first. The AsyncTask
 * subclasses read inputs that their starting methods put in static fields (access token,
 * navigation view, activity, context), so each new start overwrites them and the reply applies to
 * the most recent caller.
 */
package pl.melvalix.melvalix;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;

import com.github.arturogutierrez.Badges;
import com.github.arturogutierrez.BadgesNotSupportedException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @brief Zawiera listę dodatkowych funkcji wykorzystywanych w aplikacji
 * @details Klasa nie posiada instancji. Jest widoczna globalnie dla całej aplikacji.
 */
//Odczyt i grupowanie danych
public class PointsActions {

    /**
     * Each endpoint uses plain HTTP below API 21 and HTTPS from API 21 on, with the same host and
     * path; the choice is made once, when the class loads.
     */
    public static String homeURL         = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)?"http://app.example":"https://app.example";
    public static String apiURL          = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)?"http://app.example/DiscountsApi.php":"https://app.example/DiscountsApi.php";
    public static String couponsImageURL = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)?"http://app.example/ShowCouponsImage.php":"https://app.example/ShowCouponsImage.php";
    public static String couponsBuyImageURL = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)?"http://app.example/ShowBuyCouponsImage.php":"https://app.example/ShowBuyCouponsImage.php";
    public static String couponsFileImageURL = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)?"http://app.example/ShowCouponsDetailsImage.php":"https://app.example/ShowCouponsDetailsImage.php";
    public static String couponsBuyFileImageURL = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)?"http://app.example/ShowBuyCouponsDetailsImage.php":"https://app.example/ShowBuyCouponsDetailsImage.php";
    /**
     * FILES columns: Id is the key callers pass (the image's imageSha1), Blob holds the bytes of
     * the Base64 text, FirstGet and LastGet both receive the getDateDiff day number at insert, and
     * BlobLength is the byte count that getFilesSize sums. Id has no unique constraint; duplicates
     * are kept out only by the check before each insert.
     */
    public static String sqlCREATEFiles = "CREATE TABLE IF NOT EXISTS FILES (Id VARCHAR(40), Blob BLOB, FirstGet INTEGER, LastGet INTEGER, BlobLength INTEGER)";
    /**
     * Same layout for the pictures of description and contact files, read by getFileDetailsById;
     * its sizes count together with FILES toward baseSizeLimit.
     */
    public static String sqlCREATEFilesDetails = "CREATE TABLE IF NOT EXISTS FILES_DETAILS (Id VARCHAR(40), Blob BLOB, FirstGet INTEGER, LastGet INTEGER, BlobLength INTEGER)";
    /**
     * One handle for the whole app, replaced on every openOrCreateSqlite call; checkIfFileExists
     * and checkIfFileDetailsExists use it directly, so they rely on an earlier open.
     */
    public static SQLiteDatabase sqlite;
    /**
     * Measured in megabytes, because getFilesSize divides the byte total by 1024 twice: 41943040
     * bytes gives exactly 40.0, which is not above the limit, so nothing is deleted; one more byte
     * starts trimming.
     */
    public static Float baseSizeLimit = 40f;
    /**
     * CHANNEL_ID_BADGES is the channel that showNotification creates and posts to when launcher
     * badges are unsupported.
     */
    public static String CHANNEL_ID = "PR_1";
    public static String CHANNEL_ID_BADGES = "PR_2";
    public static String channel_name;
    public static String channel_description;
    /**
     * Written by checkAndSetNavigationMenuAdvertIcon; read by WebServiceGetAdvertPointsForOpen for
     * its request body and by setAdvertIcon, which never highlights the item when it equals
     * "DEMO".
     */
    private static String ApplicationAccessToken = "";
    /**
     * Set together with the token and read by setAdvertIcon when the advert reply arrives, so the
     * icon changes on the view passed by the latest call.
     */
    private static BottomNavigationView ApplicationNavigation;
    /**
     * Context that WebServiceGetVisibleOptionsHandler uses to store the two visibility flags once
     * the server answers.
     */
    private static Context visibleOptionsApplicationContext;
    /**
     * Activity on which WebServiceGetDemoSearchAndOptionsText shows its dialog; set by
     * getAndShowDemoOptionsClickInfo just before the task starts.
     */
    private static Activity tempActivity;
    /**
     * File name that every preference read and save helper here uses; showNotification reads the
     * access token from a different file, "Options".
     */
    public static String SharedPreferencesName = "options_pr";

    /**
     * Builds a CouponsAll from one server object, with type selecting the extra keys: 0 and 4 read
     * zip, 0 and 2 get empty dates and activeStatus 1, 0 sets hidden false, and -1 reads the
     * purchase fields. Required keys use getString, so a missing one jumps to the outer catch and
     * the coupon comes back with only the fields set before it; optional keys fall back to
     * defaults. The result is never null.
     */
    public static CouponsAll JsonToCouponsAll(JSONObject tempObj, Integer type, Context context, Boolean serializeToJson){
        CouponsAll tempCoupon = new CouponsAll();
        try {
            tempCoupon.id = tempObj.getString("id");
            tempCoupon.name = tempObj.getString("name");
            tempCoupon.description = tempObj.getString("description");
            // keywords and info are optional and become "" when absent.
            try {
                tempCoupon.keywords = tempObj.getString("keywords");
            } catch (Exception e) {
                tempCoupon.keywords = "";
            }
            try {
                tempCoupon.info = tempObj.getString("info");
            } catch (Exception e) {
                tempCoupon.info = "";
            }
            tempCoupon.points = tempObj.getString("points");
            tempCoupon.color = tempObj.getString("color");
            tempCoupon.tryGet = false;
            tempCoupon.www = tempObj.getString("www");
            try {
                // getBoolean throws when the key is missing or not a boolean, so either case gives
                // false.
                tempCoupon.pointsForOpenActive = tempObj.getBoolean("pointsForOpenActive");
            } catch (Exception e) {
                tempCoupon.pointsForOpenActive = false;
            }
            // A missing key and the literal text "null" from the server both end up as "".
            try {
                tempCoupon.contact = tempObj.getString("contact");
                if (tempCoupon.contact == null || "null".equals(tempCoupon.contact)){
                    tempCoupon.contact = "";
                }
            } catch (Exception e) {
                tempCoupon.contact = "";
            }
            tempCoupon.available = tempObj.getString("available");
            // zip is read only for these two types; for the others it keeps whatever CouponsAll
            // starts with.
            if (type == 0 || type == 4) {
                tempCoupon.zip = tempObj.getString("zip");
            }
            tempCoupon.contactPhone = tempObj.getString("contactPhone");
            // Distance starts at 0.0; nothing in this method computes it.
            tempCoupon.distance = 0.0;
            tempCoupon.contactEmail = tempObj.getString("contactEmail");
            tempCoupon.validityDays = tempObj.getString("validityDays");
            tempCoupon.type = type;
            tempCoupon.imageType = tempObj.getString("imageType");
            tempCoupon.imageSha1 = tempObj.getString("imageSha1");
            // With serializeToJson true the SQLite lookup is skipped and picture stays null;
            // getPointsFiles parses nested coupons this way, so they carry no bitmap.
            if (!serializeToJson){
                tempCoupon.picture = getFileBitmap(tempCoupon.imageSha1, context);
            } else {
                tempCoupon.picture = null;
            }
            // Types 0 and 2 carry no purchase data, so the date fields are set to "" and the
            // coupon counts as active.
            if (type == 0 || type == 2) {
                tempCoupon.purchaseDate    = "";
                tempCoupon.availableDate   = "";
                tempCoupon.activeStatus    = 1;
                tempCoupon.realizationDate = "";
            }
            if (type == 0) {
                tempCoupon.hidden = false;
            }
            // Type -1 needs all four purchase keys; if any is missing, the outer catch skips
            // everything after it, including files and imageUrl.
            if (type == -1) {
                tempCoupon.purchaseDate    = tempObj.getString("purchaseDate");
                tempCoupon.availableDate   = tempObj.getString("availableDate");
                tempCoupon.activeStatus    = tempObj.getInt("activeStatus");
                tempCoupon.realizationDate = tempObj.getString("realizationDate");
            }
            // lon and lat are read together: if either is missing both become 0.0, so a present
            // lon with a missing lat still gives lon 0.0.
            try {
                tempCoupon.lon = tempObj.getDouble("lon");
                tempCoupon.lat = tempObj.getDouble("lat");
            } catch (Exception e) {
                tempCoupon.lon = 0.0;
                tempCoupon.lat = 0.0;
            }
            try {
                tempCoupon.hash = tempObj.getString("hash");
            } catch (Exception e) {
                // Fallback hash is the current Date text with spaces removed, so it changes from
                // one second to the next and two parses of the same object can differ.
                tempCoupon.hash = Calendar.getInstance().getTime().toString().replace(" ", "");
            }
            // The files field stays empty; the coupon's images are split into the two arrays
            // filled next.
            tempCoupon.files = new CouponsFiles[0];
            //Pobieranie detali punktu
            tempCoupon.filesDescription = getPointsFiles(tempObj, tempCoupon.type != -1, tempCoupon.id, 1, context, serializeToJson);
            tempCoupon.filesContact     = getPointsFiles(tempObj, tempCoupon.type != -1, tempCoupon.id, 2, context, serializeToJson);
            // Non-negative types use the regular image endpoint and negative ones the buy
            // endpoint; with imageSha1 "ab" and id "7" the query part is "?hash=ab&couponId=7".
            if (type >= 0){
                tempCoupon.imageUrl = couponsImageURL+"?hash="+tempCoupon.imageSha1+"&couponId="+tempCoupon.id;
            } else {
                tempCoupon.imageUrl = couponsBuyImageURL+"?hash="+tempCoupon.imageSha1+"&couponId="+tempCoupon.id;
            }
            try {
                // pointsForOpen stays text and is "0" when the key is missing.
                tempCoupon.pointsForOpen = tempObj.getString("pointsForOpen");
            } catch (Exception e) {
                tempCoupon.pointsForOpen = "0";
            }
        } catch (Exception e) {

        }
        // Returned even when parsing stopped early, so callers get a partly filled object rather
        // than an exception.
        return tempCoupon;
    }

    /**
     * Looks up the Base64 text cached under blobId in FILES; "" (not cached) and any text of 10
     * characters or fewer give null without decoding, and a decoding exception also leaves null.
     */
    public static Bitmap getFileBitmap(String blobId, Context context){
        Bitmap tempBitmap = null;
        try {
            String tempBlob = getFileById(blobId, context);
            if (tempBlob.length() > 10) {
                tempBitmap = StringBlobToBitmap(tempBlob);
            }
        } catch (Exception e){

        }
        return tempBitmap;
    }

    /**
     * Same as getFileBitmap but reads FILES_DETAILS, the cache for pictures of description and
     * contact files.
     */
    public static Bitmap getFileDetailsBitmap(String blobId, Context context){
        Bitmap tempBitmap = null;
        try {
            String tempBlob = getFileDetailsById(blobId, context);
            if (tempBlob.length() > 10) {
                tempBitmap = StringBlobToBitmap(tempBlob);
            }
        } catch (Exception e){
            tempBitmap = null;
            e.toString();
        }
        return tempBitmap;
    }

    /**
     * Steps run in order: open, create the table, compute the day number, trim the cache to the
     * limit, then insert only if the id is absent. Trimming happens before the insert, so the new
     * row can push the total over the limit until the next save. An existing row is never replaced
     * and false is returned; a new id returns true even when the insert inside the try throws.
     */
    public static boolean saveFilesToBase(String id, String blob, Context context){
        openOrCreateSqlite(context);
        sqlite.execSQL(sqlCREATEFiles);
        Integer days = getDateDiff();
        deleteUpperLimit(context);
        if (checkIfFileExists(id) == false) {
            try {
                SQLiteStatement insertStmt = sqlite.compileStatement("INSERT INTO FILES VALUES (?,?,?,?,?)");
                insertStmt.bindString(1, id);
                // The text is stored as bytes in the platform default charset, and getFileById
                // turns them back with the same charset; BlobLength records the byte count of that
                // encoding.
                insertStmt.bindBlob(2, getByteFromString(blob));
                insertStmt.bindLong(3, days);
                insertStmt.bindLong(4, days);
                insertStmt.bindLong(5, getByteFromString(blob).length);
                insertStmt.executeInsert();
                insertStmt.close();
            } catch (Exception e) {
                e.toString();
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Removes every FILES row and leaves FILES_DETAILS untouched; SQL errors are caught and true
     * is returned in every case.
     */
    public static boolean deleteFilesFromBase(Context context){
        openOrCreateSqlite(context);
        sqlite.execSQL(sqlCREATEFiles);
        getDateDiff();
        try {
            SQLiteStatement insertStmt = sqlite.compileStatement("DELETE FROM FILES WHERE 1=1 ");
            insertStmt.executeUpdateDelete();
        } catch (Exception e) {
            e.toString();
        }
        return true;
    }

    /**
     * Sets the launcher badge count; when the library reports badges as unsupported, a count of 0
     * cancels all of this app's notifications and any other count posts the single fallback
     * notification, which does not show the number.
     */
    public static void setBadges(Context context, Integer count) {
        try {
            Badges.setBadge(context, count);
        } catch (BadgesNotSupportedException badgesNotSupportedException) {
            if (count == 0) {
                PointsActions.cancelNotification(context);
            } else {
                PointsActions.showNotification(context);
            }
            Log.d("Badges", badgesNotSupportedException.getMessage());
        }
    }

    /**
     * Creates the badge channel (a no-op below API 26), then posts a notification that opens
     * CouponsActivity in "Advert" mode with the access token read from the "Options" file. It
     * always uses id 1, so repeated calls replace the notification instead of stacking; any
     * exception is ignored.
     */
    public static void showNotification(Context context) {
        try {
            String channel_name = context.getString(R.string.channel_name);
            String channel_description = context.getString(R.string.channel_description);
            PointsActions.createNotificationChannel(context,PointsActions.CHANNEL_ID_BADGES,true, channel_name,channel_description);
            Intent intent = new Intent(context, CouponsActivity.class);
            intent.putExtra("Mode", "Advert");
            intent.putExtra("AccessToken", context.getSharedPreferences("Options", Context.MODE_PRIVATE).getString("AccessToken", ""));
            // Request code 0 with FLAG_UPDATE_CURRENT reuses a matching pending intent and
            // replaces its extras, so a tap carries the token read in this call.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, PointsActions.CHANNEL_ID_BADGES)
                    .setSmallIcon(R.mipmap.pr_icon)
                    .setContentTitle(context.getString(R.string.channel_name))
                    .setContentText(context.getString(R.string.channel_description))
                    .setContentIntent(pendingIntent)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT);
            Notification notification = mBuilder.build();
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.notify(1, notification);
        } catch (Exception e) {

        }
    }

    /**
     * cancelAll removes every notification this app has posted, not only the badge fallback.
     */
    public static void cancelNotification(Context context) {
        try {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        } catch (Exception e) {
            e.toString();
        }
    }

    /**
     * Deletes every row of FILES_DETAILS; any SQL error is caught and the method returns true in
     * every case.
     */
    public static boolean deleteFilesDetailsFromBase(Context context){
        openOrCreateSqlite(context);
        sqlite.execSQL(sqlCREATEFiles);
        getDateDiff();
        try {
            SQLiteStatement insertStmt = sqlite.compileStatement("DELETE FROM FILES_DETAILS WHERE 1=1 ");
            insertStmt.executeUpdateDelete();
        } catch (Exception e) {
            e.toString();
        }
        return true;
    }

    /**
     * Deletes all rows whose Id matches the Id of one row picked by the subquery; without ORDER
     * BY, SQLite does not tie that pick to FirstGet. Duplicate rows with that Id go together, and
     * an empty table deletes nothing.
     */
    public static boolean deleteFirstFilesFromBase(Context context){
        openOrCreateSqlite(context);
        sqlite.execSQL(sqlCREATEFiles);
        getDateDiff();
        try {
            SQLiteStatement insertStmt = sqlite.compileStatement("DELETE FROM FILES WHERE Id IN (SELECT ID FROM FILES LIMIT 1) ");
            insertStmt.executeUpdateDelete();
        } catch (Exception e) {
            e.toString();
        }
        return true;
    }

    /**
     * Same single-key deletion as deleteFirstFilesFromBase, applied to FILES_DETAILS.
     */
    public static boolean deleteFirstFilesDetailsFromBase(Context context){
        openOrCreateSqlite(context);
        sqlite.execSQL(sqlCREATEFiles);
        getDateDiff();
        try {
            SQLiteStatement insertStmt = sqlite.compileStatement("DELETE FROM FILES_DETAILS WHERE Id IN (SELECT ID FROM FILES_DETAILS LIMIT 1) ");
            insertStmt.executeUpdateDelete();
        } catch (Exception e) {
            e.toString();
        }
        return true;
    }

    /**
     * Each round removes one key from each table and then queries the combined size again. If both
     * tables hold 1 MB rows and the total is 42 MB, one round frees 2 MB and 40.0 is no longer
     * above the limit.
     */
    public static void deleteUpperLimit(Context context){
        while (getFilesSize(context) > baseSizeLimit){
            deleteFirstFilesDetailsFromBase(context);
            deleteFirstFilesFromBase(context);
        }
    }

    /**
     * Same order and duplicate rule as saveFilesToBase, but for FILES_DETAILS; here the insert is
     * not inside a try, so an SQL error reaches the caller.
     */
    public static boolean saveFilesDetailsToBase(String id, String blob, Context context){
        openOrCreateSqlite(context);
        sqlite.execSQL(sqlCREATEFilesDetails);
        Integer days = getDateDiff();
        deleteUpperLimit(context);
        if (checkIfFileDetailsExists(id) == false) {
            SQLiteStatement insertStmt = sqlite.compileStatement("INSERT INTO FILES_DETAILS VALUES (?,?,?,?,?)");
            insertStmt.bindString(1, id);
            insertStmt.bindBlob(2, getByteFromString(blob));
            insertStmt.bindLong(3, days);
            insertStmt.bindLong(4, days);
            insertStmt.bindLong(5, getByteFromString(blob).length);
            insertStmt.executeInsert();
            insertStmt.close();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Opens the database and creates FILES first, so a lookup before any save finds an empty
     * table; returns the cached text, or "" when the id is absent or any error occurs. The cursor
     * is closed on both the found and the not-found path.
     */
    public static String getFileById(String id, Context context){
        try {
            openOrCreateSqlite(context);
            sqlite.execSQL(sqlCREATEFiles);
            Cursor c2 = sqlite.rawQuery("SELECT * FROM  FILES WHERE Id = ?",new String[] {String.valueOf(id)});
            if (c2.moveToFirst()) {
                    byte[] bytes = c2.getBlob(c2.getColumnIndex("Blob"));
                    c2.close();
                    return new String(bytes);
            }
            c2.close();
            return "";
        } catch (Exception e){
            e.toString();
        }
        return "";
    }

    /**
     * FILES_DETAILS counterpart of getFileById, with the same "" result for a missing id or an
     * error.
     */
    public static String getFileDetailsById(String id, Context context){
        try {
            openOrCreateSqlite(context);
            sqlite.execSQL(sqlCREATEFilesDetails);
            Cursor c2 = sqlite.rawQuery("SELECT * FROM  FILES_DETAILS WHERE Id = ?",new String[] {String.valueOf(id)});
            if (c2.moveToFirst()) {
                byte[] tempByte = c2.getBlob(c2.getColumnIndex("Blob"));
                c2.close();
                return new String(tempByte);
            }
            c2.close();
            return "";
        } catch (Exception e){
            e.toString();
        }
        return "";
    }

    /**
     * Needs sqlite to be open and FILES to exist, which the save methods ensure; count(*) always
     * yields one row, so moveToFirst needs no check. One or more matching rows give true.
     */
    public static boolean checkIfFileExists(String id){
        Cursor c2 = sqlite.rawQuery("SELECT count(*) FROM  FILES WHERE Id = ?",new String[] {String.valueOf(id)});
        c2.moveToFirst();
        int count = c2.getInt(0);
        if (count == 0){
            c2.close();
            return false;
        } else {
            c2.close();
            return true;
        }
    }

    /**
     * Same precondition and logic as checkIfFileExists, run against FILES_DETAILS.
     */
    public static boolean checkIfFileDetailsExists(String id){
        Cursor c2 = sqlite.rawQuery("SELECT count(*) FROM  FILES_DETAILS WHERE Id = ?",new String[] {String.valueOf(id)});
        c2.moveToFirst();
        int count = c2.getInt(0);
        if (count == 0){
            c2.close();
            return false;
        } else {
            c2.close();
            return true;
        }
    }

    /**
     * Creates both tables so the sums also run on a fresh database, adds their BlobLength totals
     * and converts to megabytes: 1048576 plus 524288 bytes gives 1.5.
     */
    public static Float getFilesSize(Context context){
        openOrCreateSqlite(context);
        sqlite.execSQL(sqlCREATEFiles);
        sqlite.execSQL(sqlCREATEFilesDetails);
        Cursor c2 = sqlite.rawQuery("SELECT sum(BlobLength) FROM  FILES ",null);
        c2.moveToFirst();
        Float filesSize = c2.getFloat(0);

        c2.close();
        Cursor c3 = sqlite.rawQuery("SELECT sum(BlobLength) FROM  FILES_DETAILS ",null);
        c3.moveToFirst();
        Float filesDetailsSize = c3.getFloat(0);
        c3.close();
        return (filesSize+filesDetailsSize)/1024/1024;
    }

    /**
     * Opens the app-private database "Punkty", creating the file on first use; if opening throws,
     * sqlite keeps its previous handle, which is null before the first success.
     */
    public static void openOrCreateSqlite(Context context){
        try {
            sqlite = context.openOrCreateDatabase("Punkty", Context.MODE_PRIVATE, null);
        } catch (Exception e){
            e.toString();
        }
    }

    /**
     * Encodes with the default charset; a null blob makes getBytes throw, which is caught, so the
     * result is an empty array.
     */
    public static byte[] getByteFromString(String blob){
        byte[] tempByte = new byte[0];
        try {
            tempByte = blob.getBytes();
        } catch (Exception e){
        }
        return tempByte;
    }

    /**
     * Returns the whole days between a fixed reference day and now. Only the day, month and year
     * of mCalendar are set, so it keeps the current time of day; the difference is then close to
     * whole days, and the division truncates the remainder.
     */
    public static Integer getDateDiff(){
        Calendar mCalendar = Calendar.getInstance();
        Calendar currentDate = Calendar.getInstance();
        mCalendar.set(Calendar.DATE, 1);
        mCalendar.set(Calendar.MONTH, 0);
        mCalendar.set(Calendar.YEAR, 2000);
        long milis1 = currentDate.getTimeInMillis();
        long milis2 = mCalendar.getTimeInMillis();
        long diff = milis1 - milis2;
        // 24*60*60*1000 is 86400000 ms per day; a difference of 3.5 days in milliseconds gives 3.
        long diffDays = diff / (24 * 60 * 60 * 1000);
        return Integer.valueOf(String.valueOf(diffDays));
    }

    /**
     * Reads the "files" array in two passes: the first counts type 1 and type 2 entries to size
     * the arrays, the second fills them. Type 1 returns the description array and any other value
     * returns the contact array. urlKind picks the image endpoint and serializeToJson skips the
     * bitmap lookup. Any exception resets every array to length 0, so the caller gets an empty
     * array, never a partial one.
     */
    public static CouponsFiles[] getPointsFiles(JSONObject tempObj, Boolean urlKind, String couponId, Integer type, Context context, Boolean serializeToJson){
        CouponsFiles[] filesTemp;
        CouponsFiles[] filesDescription;
        CouponsFiles[] filesContact;
        Integer iterationDescription = 0;
        Integer iterationContact = 0;
        try {
            JSONArray filesFromServer = tempObj.getJSONArray("files");
            Integer w = 0;
            Integer descriptionCount = 0;
            Integer contactCount = 0;
            // Counting pass; only entries of type 1 and 2 are counted.
            for (w = 0; w < filesFromServer.length(); w++) {
                JSONObject temp2 = filesFromServer.getJSONObject(w);
                Integer type2 = temp2.getInt("type");
                if (type2 == 1) {
                    descriptionCount += 1;
                }
                if (type2 == 2) {
                    contactCount += 1;
                }
            }
            filesTemp = new CouponsFiles[filesFromServer.length()];
            filesDescription = new CouponsFiles[descriptionCount];
            filesContact = new CouponsFiles[contactCount];
            // Fill pass: iterationDescription and iterationContact each point at the next free
            // slot of their array.
            for (w = 0; w < filesFromServer.length(); w++) {
                JSONObject temp2 = filesFromServer.getJSONObject(w);
                Integer type2 = temp2.getInt("type");
                if (type2 == 1) {
                    filesDescription[iterationDescription] = new CouponsFiles();
                    filesDescription[iterationDescription].tryGet = false;
                    filesDescription[iterationDescription].imageBlob = temp2.getString("imageBlob");
                    filesDescription[iterationDescription].imageType = temp2.getString("imageType");
                    filesDescription[iterationDescription].imageSha1 = temp2.getString("imageSha1");
                    filesDescription[iterationDescription].imageViewUrl = temp2.getString("imageViewUrl");
                    // With the replacements below, imageViewUrl, imageViewName and
                    // imageViewHeaderText never contain ';' and are never empty: an empty value
                    // becomes a single space.
                    filesDescription[iterationDescription].imageViewUrl = filesDescription[iterationDescription].imageViewUrl.replace(';',' ');
                    filesDescription[iterationDescription].imageViewName = temp2.getString("imageViewName");
                    filesDescription[iterationDescription].imageViewName = filesDescription[iterationDescription].imageViewName.replace(';',' ');
                    filesDescription[iterationDescription].imageViewHeaderText = temp2.getString("imageViewHeaderText");
                    filesDescription[iterationDescription].imageViewHeaderText = filesDescription[iterationDescription].imageViewHeaderText.replace(';',' ');
                    if (filesDescription[iterationDescription].imageViewHeaderText.equals("")){
                        filesDescription[iterationDescription].imageViewHeaderText = " ";
                    }
                    if (filesDescription[iterationDescription].imageViewUrl.equals("")){
                        filesDescription[iterationDescription].imageViewUrl = " ";
                    }
                    if (filesDescription[iterationDescription].imageViewName.equals("")){
                        filesDescription[iterationDescription].imageViewName = " ";
                    }
                    try{
                        // A nested coupon whose JSON text has 30 characters or fewer counts as
                        // none; a longer one is parsed recursively without a bitmap, using its own
                        // "type", which is assigned again afterwards. A missing key or a parse
                        // error gives null.
                        JSONObject temp3 = temp2.getJSONObject("couponsInFiles");
                        if (temp3.toString().length() > 30) {
                            filesDescription[iterationDescription].couponsInFiles = JsonToCouponsAll(temp3, temp3.getInt("type"), context, true);
                            filesDescription[iterationDescription].couponsInFiles.type = temp3.getInt("type");
                        } else{
                            filesDescription[iterationDescription].couponsInFiles = null;
                        }
                    } catch (Exception e) {
                        filesDescription[iterationDescription].couponsInFiles = null;
                    }
                    // Unless serializing, the picture comes from the FILES_DETAILS cache keyed by
                    // imageSha1, and is null when it is not cached.
                    if (serializeToJson) {
                        filesDescription[iterationDescription].picture = null;
                    } else {
                        filesDescription[iterationDescription].picture = getFileDetailsBitmap(filesDescription[iterationDescription].imageSha1, context);
                    }
                    filesDescription[iterationDescription].id = temp2.getString("id");
                    try {
                        filesDescription[iterationDescription].hash = temp2.getString("hash");
                    } catch (Exception e) {
                        // Same time-based fallback hash as for coupons, so it differs between
                        // parses.
                        filesDescription[iterationDescription].hash = Calendar.getInstance().getTime().toString().replace(" ", "");
                    }
                    // With imageSha1 "ab", file id "3" and coupon id "7", the URL gets the query
                    // "?hash=ab&fileId=3&couponId=7".
                    if (urlKind) {
                        filesDescription[iterationDescription].imageUrl = couponsFileImageURL + "?hash=" + filesDescription[iterationDescription].imageSha1 + "&fileId=" + filesDescription[iterationDescription].id + "&couponId=" + couponId;
                    } else {
                        filesDescription[iterationDescription].imageUrl = couponsBuyFileImageURL + "?hash=" + filesDescription[iterationDescription].imageSha1 + "&fileId=" + filesDescription[iterationDescription].id + "&couponId=" + couponId;
                    }

                    try {
                        // imageOpenUrl is optional and becomes "" when the key is missing.
                        filesDescription[iterationDescription].imageOpenUrl = temp2.getString("imageOpenUrl");
                    } catch (Exception e) {
                        filesDescription[iterationDescription].imageOpenUrl = "";
                    }
                    iterationDescription += 1;
                } else {
                    filesContact[iterationContact] = new CouponsFiles();
                    filesContact[iterationContact].tryGet = false;
                    filesContact[iterationContact].imageBlob = temp2.getString("imageBlob");
                    filesContact[iterationContact].imageType = temp2.getString("imageType");
                    filesContact[iterationContact].imageSha1 = temp2.getString("imageSha1");
                    filesContact[iterationContact].imageViewUrl = temp2.getString("imageViewUrl");
                    filesContact[iterationContact].imageViewUrl = filesContact[iterationContact].imageViewUrl.replace(';',' ');
                    filesContact[iterationContact].imageViewName = temp2.getString("imageViewName");
                    filesContact[iterationContact].imageViewName = filesContact[iterationContact].imageViewName.replace(';',' ');
                    filesContact[iterationContact].imageViewHeaderText = temp2.getString("imageViewHeaderText");
                    filesContact[iterationContact].imageViewHeaderText = filesContact[iterationContact].imageViewHeaderText.replace(';',' ');
                    if (filesContact[iterationContact].imageViewHeaderText.equals("")){
                        filesContact[iterationContact].imageViewHeaderText = " ";
                    }
                    if (filesContact[iterationContact].imageViewUrl.equals("")){
                        filesContact[iterationContact].imageViewUrl = " ";
                    }
                    if (filesContact[iterationContact].imageViewName.equals("")){
                        filesContact[iterationContact].imageViewName = " ";
                    }

                    // Same nested coupon rule as in the description branch: JSON text of 30
                    // characters or fewer, a missing key or a parse error gives null.
                    try{
                        JSONObject temp3 = temp2.getJSONObject("couponsInFiles");
                        if (temp3.toString().length() > 30) {
                            filesContact[iterationContact].couponsInFiles = JsonToCouponsAll(temp3, temp3.getInt("type"), context, true);
                            filesContact[iterationContact].couponsInFiles.type = temp3.getInt("type");
                        } else{
                            filesContact[iterationContact].couponsInFiles = null;
                        }
                    } catch (Exception e) {
                        filesContact[iterationContact].couponsInFiles = null;
                    }

                    // As in the description branch, serializing leaves picture null; otherwise it
                    // is looked up in FILES_DETAILS.
                    if (serializeToJson) {
                        filesContact[iterationContact].picture = null;
                    } else {
                        filesContact[iterationContact].picture = getFileDetailsBitmap(filesContact[iterationContact].imageSha1, context);
                    }
                    filesContact[iterationContact].id = temp2.getString("id");
                    try {
                        filesContact[iterationContact].hash = temp2.getString("hash");
                    } catch (Exception e) {
                        filesContact[iterationContact].hash = Calendar.getInstance().getTime().toString().replace(" ", "");
                    }
                    if (urlKind) {
                        filesContact[iterationContact].imageUrl = couponsFileImageURL + "?hash=" + filesContact[iterationContact].imageSha1 + "&fileId=" + filesContact[iterationContact].id + "&couponId=" + couponId;
                    } else {
                        filesContact[iterationContact].imageUrl = couponsBuyFileImageURL + "?hash=" + filesContact[iterationContact].imageSha1 + "&fileId=" + filesContact[iterationContact].id + "&couponId=" + couponId;
                    }
                    try {
                        filesContact[iterationContact].imageOpenUrl = temp2.getString("imageOpenUrl");
                    } catch (Exception e) {
                        filesContact[iterationContact].imageOpenUrl = "";
                    }
                    iterationContact += 1;
                }
            }
        } catch (Exception e){
            // Reached on any failure, including a missing "files" key or a missing required field
            // in one entry.
            filesTemp = new CouponsFiles[0];
            filesDescription = new CouponsFiles[0];
            filesContact = new CouponsFiles[0];
        }
        // Only 1 selects descriptions; 2 or any other value returns the contact array.
        if (type == 1) {
            return filesDescription;
        } else {
            return filesContact;
        }
    }

    /**
     * Decodes Base64 with DEFAULT flags, which accept line breaks, then builds the bitmap;
     * BitmapFactory returns null when the bytes are not an image. If an exception is thrown, the
     * same decode runs again outside the try, so a repeated failure reaches the caller, and
     * getFileBitmap and getFileDetailsBitmap catch it.
     */
    public static Bitmap StringBlobToBitmap(String blob){
        try {
            Bitmap bitmap;
            byte[] imageAsBytes = Base64.decode(blob.getBytes(), Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
            return bitmap;
        } catch (Exception e){
            e.toString();
        }
        byte[] imageAsBytes = Base64.decode(blob.getBytes(), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
    }

    /**
     * Fetches the messaging token asynchronously and stores it under "DevicesId", or stores ""
     * when the fetch fails, overwriting any earlier value. Until the listener runs, getDeviceId
     * returns whatever was stored before, or "" if nothing was.
     */
    public static void generateDeviceId(Context context){
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                if (!task.isSuccessful()) {
                    saveStringPreferences("DevicesId", "", context);
                } else {
                    saveStringPreferences("DevicesId", task.getResult(), context);
                }
            }
        });
    }

    public static String getDeviceId(Context context){
        return readStringPreferences("DevicesId", context);
    }

    /**
     * Finds numbers that have a decimal point, allowing spaces among the digits, and returns the
     * last one with the spaces removed: "abc 1 234.50 x" gives 1234.5, and "1.5 and 2.25" gives
     * 2.25. Text with no decimal point, such as "12", gives 0.
     */
    public static Double getDoubleFromString(String value){
        Pattern pattern = Pattern.compile("[0-9 ]{1,}\\.[0-9]+");
        Matcher matcher = pattern.matcher(value);

        double tempDouble = 0;
        // Each later match overwrites the earlier one, so the last parsable number wins.
        while (matcher.find()) {
            String number = matcher.group(0);
            try {
                tempDouble = Double.valueOf(number.replace(" ", ""));
            } catch (NumberFormatException e) {
                //continue
            }
        }
        return tempDouble;
    }

    /**
     * Removes every decimal number the same pattern finds, together with any spaces the match
     * includes: "abc 1 234.50 x" becomes "abc x".
     */
    public static String getNotDoubleFromString(String value){
        String returnedValue = value;
        Pattern pattern = Pattern.compile("[0-9 ]{1,}\\.[0-9]+");
        Matcher matcher = pattern.matcher(value);

        while (matcher.find()) {
            String number = matcher.group(0);
            try {
                // replace removes every occurrence of the matched text, including any repeats
                // elsewhere in the string.
                returnedValue = returnedValue.replace(number, "");
            } catch (NumberFormatException e) {
                //continue
            }
        }
        return returnedValue;
    }

    /**
     * Reads an int from the shared options file and returns defaultValue when the key is absent.
     */
    public static Integer readIntPreferencesByDefault(String preferencesName, Context context, Integer defaultValue){
        SharedPreferences prefs = context.getSharedPreferences(SharedPreferencesName, Context.MODE_PRIVATE);
        return prefs.getInt(preferencesName, defaultValue);
    }

    /**
     * commit writes synchronously and blocks the caller until the value is stored; its success
     * flag is ignored here and in the other save helpers.
     */
    public static void saveIntPreferences(String preferencesName, Integer preferencesValue, Context context){
        SharedPreferences settings = context.getSharedPreferences(SharedPreferencesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(preferencesName, preferencesValue);
        editor.commit();
    }

    public static void saveStringPreferences(String preferencesName, String preferencesValue, Context context){
        SharedPreferences settings = context.getSharedPreferences(SharedPreferencesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(preferencesName, preferencesValue);
        editor.commit();
    }

    /**
     * A missing key returns "".
     */
    public static String readStringPreferences(String preferencesName, Context context){
        SharedPreferences prefs = context.getSharedPreferences(SharedPreferencesName, Context.MODE_PRIVATE);

        return prefs.getString(preferencesName, "");
    }

    public static void saveBooleanPreferences(String preferencesName, Boolean preferencesValue, Context context){
        SharedPreferences settings = context.getSharedPreferences(SharedPreferencesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(preferencesName, preferencesValue);
        editor.commit();
    }

    /**
     * A missing key returns false, so the visibility getters below stay false until the server has
     * answered.
     */
    public static Boolean readBooleanPreferences(String preferencesName, Context context){
        SharedPreferences prefs = context.getSharedPreferences(SharedPreferencesName, Context.MODE_PRIVATE);
        return prefs.getBoolean(preferencesName, false);
    }

    /**
     * Formats with the default locale: 3.14159 gives "3.14", and locales that use a decimal comma
     * give "3,14".
     */
    public static String get2PlacePointFormat(Double value){
        return String.format("%.2f", value);
    }

    /**
     * Returns the value unchanged, so every point display goes through this one place.
     */
    public static String getPointFormat(String value){
        return value;
    }

    /**
     * Turns "YYYY-MM-DD hh:mm:ss" into "DD-MM-YYYY hh:mm:ss", with the last slice keeping the
     * space and time. Input shorter than 19 characters makes the first attempt throw, and the
     * date-only form is used; input shorter than 10 characters is returned unchanged.
     */
    public static String reverseDate(String tempDate){
        String returnDate = tempDate;
        try {
            returnDate = returnDate.substring(8, 10) + "-" +
                    returnDate.substring(5, 7) + "-" +
                    returnDate.substring(0, 4) +
                    returnDate.substring(10, 19);
        } catch (Exception e) {
            try {
                // Date-only fallback: "YYYY-MM-DD" becomes "DD-MM-YYYY".
                returnDate = returnDate.substring(8, 10) + "-" +
                        returnDate.substring(5, 7) + "-" +
                        returnDate.substring(0, 4);
            } catch (Exception e1){

            }
        }
        return returnDate;
    }

    /**
     * Sums the heights of every row, each built as a new view and measured with unspecified size
     * specs; dividers and list padding are not included. With no adapter the result is 0.
     */
    public static int getListViewHeight(ListView listView){
        ListAdapter mSubAdapter = listView.getAdapter();
        if (mSubAdapter == null)
            return 0;
        int totalHeight = 0;
        for (int i = 0; i < mSubAdapter.getCount(); i++) {
            View listItem = mSubAdapter.getView(i, null, listView);

            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }
        listView.getLayoutParams();
        return totalHeight;
    }

    /**
     * Flat-earth approximation: the longitude difference is scaled by the cosine of the first
     * latitude, the Euclidean length in degrees is multiplied by the constant factor, and the
     * result is rounded to one decimal place.
     */
    public static double getLonLatDistance(double lon1, double lat1, double lon2, double lat2){
        double lon = 0;
        double lat = 0;
        lon = lon2 - lon1;
        lat = lat2 - lat1;

        // For lon1 0, lat1 0, lon2 0, lat2 1: sqrt(1 + 0) * 111.3214 = 111.3214, and
        // round(1113.214) / 10 gives 111.3.
        double d = Math.sqrt(Math.pow(lat,2) + Math.pow(Math.cos(lat1*Math.PI/180)*lon,2))*111.3214;
        d = (double)Math.round(d * 10d)/10;
        return d;
    }

    /**
     * Posts the dialog to the activity's UI thread, so it can be called from a background thread;
     * any exception is ignored.
     */
    public static void noServerConnect(Activity activity) {
        try {
            final Activity tempActivity = activity;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(tempActivity);
                    builder.setTitle("");
                    builder.setMessage(R.string.noServerConnectionText);
                    builder.setPositiveButton("OK", null);
                    final AlertDialog alert = builder.create();
                    // Showing a dialog for an activity that is finishing fails with a window
                    // error, so the dialog is skipped in that case.
                    if (!tempActivity.isFinishing())   {
                        alert.show();
                    }
                }
            });
        } catch (Exception e) {

        }
    }

    /**
     * Does nothing below API 26. On newer versions, soundAndVibrate switches lights, vibration, Do
     * Not Disturb bypass and the launcher badge together, and the channel is public on the lock
     * screen at default importance.
     */
    public static void createNotificationChannel(Context context, String channel_id, Boolean soundAndVibrate, String name, String description) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(channel_id, name, importance);
            channel.setDescription(description);
            channel.setDescription(description);
            channel.enableLights(soundAndVibrate);
            channel.enableVibration(soundAndVibrate);
            channel.setBypassDnd(soundAndVibrate);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel.setShowBadge(soundAndVibrate);
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * The activity goes into a static field that onPostExecute reads, so starting a second request
     * before the first returns shows both replies on the newer activity.
     */
    public static void getAndShowDemoOptionsClickInfo(Activity activity) {
        PointsActions.tempActivity = activity;
        new WebServiceGetDemoSearchAndOptionsText().execute(PointsActions.apiURL);
    }

    /**
     * Fire and forget: the reply is not read, and failures are only logged inside the task.
     */
    public static void demoLoginSendEmail() {
        try {
            new WebServiceDemoLoginSendEmail().execute(PointsActions.apiURL);
        } catch (Exception e) {

        }
    }

    /**
     * Must run on the UI thread; WebServiceGetDemoSearchAndOptionsText calls it from
     * onPostExecute, which runs there.
     */
    public static void showDialogErrorInfo(String info, Activity activity){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("");
        builder.setMessage(info);
        builder.setPositiveButton("OK", null);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Gives the item whose index equals type (0 to 3) its selected icon and the others their plain
     * one, then starts the advert check. A menu with fewer than four items throws, and the
     * exception is ignored.
     */
    public static void setNavigationMenu(BottomNavigationView navigation, Integer type, String accessToken) {
        try {
            navigation.setItemIconTintList(null);
            Menu menu = navigation.getMenu();
            menu.getItem(0).setIcon(type != 0 ? R.drawable.menu_advert_1 : R.drawable.menu_advert_2);
            menu.getItem(1).setIcon(type != 1 ? R.drawable.menu_point_1   : R.drawable.menu_point_2);
            menu.getItem(2).setIcon(type != 2 ? R.drawable.menu_coupons_1  : R.drawable.menu_coupons_2);
            menu.getItem(3).setIcon(type != 3 ? R.drawable.menu_options_1   : R.drawable.menu_options_2);
            // Resets the title to plain text on every call, clearing the red span that
            // setAdvertIcon sets until the server reply sets it again.
            menu.getItem(0).setTitle("Wynajem");
            checkAndSetNavigationMenuAdvertIcon(navigation, type, accessToken);
        } catch (Exception e) {

        }
    }

    /**
     * Stores the token and the view in static fields before the task starts, because the task and
     * setAdvertIcon read them from there; a newer call overwrites them.
     */
    public static void checkAndSetNavigationMenuAdvertIcon(BottomNavigationView navigation, Integer type, String accessToken){
        try {
            PointsActions.ApplicationAccessToken = accessToken;
            PointsActions.ApplicationNavigation = navigation;
            new WebServiceGetAdvertPointsForOpen().execute(PointsActions.apiURL);
        } catch (Exception e) {

        }
    }

    /**
     * Only marks the item: an active advert with a token other than "DEMO" gets the third icon and
     * a red title, and false leaves the item as it is.
     */
    public static void setAdvertIcon(Boolean advertActive){
        try {
            ApplicationNavigation.setItemIconTintList(null);
            Menu menu = ApplicationNavigation.getMenu();
            if (advertActive && !PointsActions.ApplicationAccessToken.equals("DEMO")) {
                menu.getItem(0).setIcon(R.drawable.menu_advert_3);
                SpannableString spanString = new SpannableString("Wynajem");
                // Indexes 0 to 7 span the whole seven-letter title.
                spanString.setSpan(new ForegroundColorSpan(Color.RED), 0, 7, 0);
                menu.getItem(0).setTitle(spanString);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Task parameters are the URL, the option name, then key and value pairs; here that is six
     * strings, with tabsId sent as text.
     */
    public static void saveUsersHistoryTabsClick(String accessToken, Integer tabsId) {
        new WebServiceSaveUsersHistory().execute(PointsActions.apiURL, "saveUsersHistoryTabsClick", "tabsId", tabsId.toString(), "accessToken", accessToken);
    }

    public static void saveUsersHistoryOptionsMenuClick(String accessToken, Integer clickId) {
        new WebServiceSaveUsersHistory().execute(PointsActions.apiURL, "saveUsersHistoryOptionsMenuClick", "clickId", clickId.toString(), "accessToken", accessToken);
    }

    /**
     * The id travels as text and is parsed back to an int inside the task.
     */
    public static void saveNotificationGetAction(Integer notId) {
        new WebServiceSaveNotificationGet().execute(notId.toString());
    }

    /**
     * Cancels a single notification id; unlike cancelNotification, an exception here reaches the
     * caller.
     */
    public static void cancelNotificationById(Context context, int notificationId) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notificationId);
    }

    /**
     * The context is kept statically until the reply arrives, and the flags are saved through it.
     */
    public static void getVisibleOptionsFromServer(Context activity){
        PointsActions.visibleOptionsApplicationContext = activity;
        new WebServiceGetVisibleOptionsHandler().execute(PointsActions.apiURL);
    }

    /**
     * Stays false until getVisibleOptionsFromServer has stored the server's answer.
     */
    public static Boolean getNewLoginVisibility(Context context){
        return readBooleanPreferences("newLoginVisibility", context);
    }

    public static Boolean getOrderCallVisibility(Context context){
        return readBooleanPreferences("orderCallVisibility", context);
    }

    /**
     * Posts the id of a received notification; the URL comes from apiURL rather than from the
     * parameters, and the reply is discarded.
     */
    private static class WebServiceSaveNotificationGet extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
        }


        @Override
        protected String doInBackground(String... param) {
            try {
                URL url = new URL(apiURL);

                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setReadTimeout(10000);
                urlConnection.setConnectTimeout(15000);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestMethod("POST");


                //make JSONObject hold keys and values
                JSONObject jsonParam = new JSONObject();
                jsonParam.put("options", "saveNotificationGet");
                // Reverses the toString done in saveNotificationGetAction; text that is not a
                // number throws and is logged.
                jsonParam.put("notificationId", Integer.parseInt(param[0]));
                jsonParam.put("appVersion", "1.6.0");


                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(jsonParam.toString());

                writer.close();

                // Any status other than 200 is thrown and logged, and the task returns null.
                int responseCode = urlConnection.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedInputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());

                    return JSONAction.streamToString(inputStream);
                } else {
                    throw new Exception("Bad Request");
                }

            } catch (Exception e) {
                Log.d(LoginActivity.class.getSimpleName(), e.toString());
            }
            return null;

        }

        @Override
        protected void onPostExecute(String result) {

        }
    }

    /**
     * Fetches the visibility flags; onPostExecute saves them only when the reply carries status
     * true.
     */
    private static class WebServiceGetVisibleOptionsHandler extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... param) {
            try {
                URL url = new URL(apiURL);

                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setReadTimeout(10000);
                urlConnection.setConnectTimeout(15000);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestMethod("POST");


                //make JSONObject hold keys and values
                JSONObject jsonParam = new JSONObject();
                jsonParam.put("options", "getVisibilityOptions");

                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(jsonParam.toString());

                writer.close();

                int responseCode = urlConnection.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedInputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());

                    return JSONAction.streamToString(inputStream);
                } else {
                    throw new Exception("Bad Request");
                }

            } catch (Exception e) {
                // Every failure returns null, which makes parsing in onPostExecute throw, so the
                // stored flags keep their previous values.
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            JSONObject json;
            try {
                json = new JSONObject(result);
                Boolean validAnswer = json.optBoolean("status", false);

                // Each flag is stored as false when its key is missing from a valid reply.
                if (validAnswer) {
                    PointsActions.saveBooleanPreferences("newLoginVisibility", json.optBoolean("newLoginVisibility", false), PointsActions.visibleOptionsApplicationContext);
                    PointsActions.saveBooleanPreferences("orderCallVisibility", json.optBoolean("orderCallVisibility", false), PointsActions.visibleOptionsApplicationContext);
                }
            } catch (Exception e) {
                Log.d(LoginActivity.class.getSimpleName(), e.toString());
            }
        }
    }

    // Class with extends AsyncTask class

    private static class WebServiceSaveUsersHistory extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
        }


        /**
         * Uses param[0] as the URL and param[1] as the option name, and sends the remaining
         * strings as key and value pairs.
         */
        @Override
        protected String doInBackground(String... param) {
            try {
                URL url = new URL(param[0]);

                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setReadTimeout(10000);
                urlConnection.setConnectTimeout(15000);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestMethod("POST");


                //make JSONObject hold keys and values
                JSONObject jsonParam = new JSONObject();
                jsonParam.put("options", param[1]);
                jsonParam.put("appVersion", "1.6.0");

                // With six parameters endCount is 3, so the loop runs for w 1 and 2 and pairs
                // index 2 with 3 and index 4 with 5; an odd leftover parameter is ignored.
                Integer endCount = param.length/2;
                for (Integer w = 1; w < endCount; w++){
                    jsonParam.put(param[w*2], param[w*2+1]);
                }


                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(jsonParam.toString());

                writer.close();

                int responseCode = urlConnection.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedInputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());

                    return JSONAction.streamToString(inputStream);
                } else {
                    throw new Exception("Bad Request");
                }

            } catch (Exception e) {
                Log.d(LoginActivity.class.getSimpleName(), e.toString());
            }
            return null;

        }

        @Override
        protected void onPostExecute(String result) {

        }
    }

    /**
     * Sends only the option name and app version; onPostExecute does nothing with the reply.
     */
    private static class WebServiceDemoLoginSendEmail extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
        }


        @Override
        protected String doInBackground(String... param) {
            try {
                URL url = new URL(param[0]);

                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setReadTimeout(10000);
                urlConnection.setConnectTimeout(15000);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestMethod("POST");


                //make JSONObject hold keys and values
                JSONObject jsonParam = new JSONObject();
                jsonParam.put("options", "demoLoginSendEmail");
                jsonParam.put("appVersion", "1.6.0");

                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(jsonParam.toString());

                writer.close();

                int responseCode = urlConnection.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedInputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());

                    return JSONAction.streamToString(inputStream);
                } else {
                    throw new Exception("Bad Request");
                }

            } catch (Exception e) {
                Log.d(LoginActivity.class.getSimpleName(), e.toString());
            }
            return null;

        }

        @Override
        protected void onPostExecute(String result) {

        }
    }

    /**
     * Fetches a text from the server and shows it as a dialog on the activity stored in
     * tempActivity.
     */
    private static class WebServiceGetDemoSearchAndOptionsText extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
        }


        @Override
        protected String doInBackground(String... param) {
            try {
                URL url = new URL(param[0]);

                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setReadTimeout(10000);
                urlConnection.setConnectTimeout(15000);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestMethod("POST");


                //make JSONObject hold keys and values
                JSONObject jsonParam = new JSONObject();
                jsonParam.put("options", "getDemoSearchAndOptionsText");
                jsonParam.put("appVersion", "1.6.0");

                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(jsonParam.toString());

                writer.close();

                int responseCode = urlConnection.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedInputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());

                    return JSONAction.streamToString(inputStream);
                } else {
                    throw new Exception("Bad Request");
                }

            } catch (Exception e) {
                Log.d(LoginActivity.class.getSimpleName(), e.toString());
            }
            return null;

        }

        @Override
        protected void onPostExecute(String result) {
            JSONObject json;
            try {
                json = new JSONObject(result);
                try {
                    // A missing "info" key shows an empty message; an error while showing the
                    // dialog is caught on its own.
                    PointsActions.showDialogErrorInfo(json.optString("info"), PointsActions.tempActivity);
                } catch (Exception e) {
                    e.toString();
                }
            } catch (Exception e) {
                Log.d(LoginActivity.class.getSimpleName(), e.toString());
            }
        }
    }

    /**
     * Asks whether the user has an active advert, sending the stored token, and passes the answer
     * to setAdvertIcon.
     */
    private static class WebServiceGetAdvertPointsForOpen extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
        }


        @Override
        protected String doInBackground(String... param) {
            try {
                URL url = new URL(param[0]);

                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setReadTimeout(10000);
                urlConnection.setConnectTimeout(15000);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestMethod("POST");


                //make JSONObject hold keys and values
                JSONObject jsonParam = new JSONObject();
                jsonParam.put("options", "getAdvertPointsForOpen");
                // The token is read when the task runs, so a newer call that starts before this
                // one is sent uses the newer token.
                jsonParam.put("accessToken", PointsActions.ApplicationAccessToken);
                jsonParam.put("appVersion", "1.6.0");

                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(jsonParam.toString());

                writer.close();

                int responseCode = urlConnection.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedInputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());

                    return JSONAction.streamToString(inputStream);
                } else {
                    throw new Exception("Bad Request");
                }

            } catch (Exception e) {
                Log.d(LoginActivity.class.getSimpleName(), e.toString());
            }
            return null;

        }

        @Override
        protected void onPostExecute(String result) {
            JSONObject json;
            try {
                json = new JSONObject(result);
            } catch (Exception e) {
                Log.d(LoginActivity.class.getSimpleName(), e.toString());
                // A null or unparsable reply returns here and leaves the menu as setNavigationMenu
                // drew it.
                return;
            }

            try {
                // A missing key counts as 0, which means not active, so the icon is not changed.
                PointsActions.setAdvertIcon(json.optInt("myAdvertPointsForOpenActive", 0) != 0);
            } catch (Exception e) {

            }
        }
    }
}
