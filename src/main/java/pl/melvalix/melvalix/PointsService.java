/*
 * Background service that asks the server about new adverts and sets an app badge when one is
 * available. onCreate goes foreground with a minimal notification on Android O and later and
 * builds the timer; each onStartCommand replaces the scheduled task with a fresh MyTimerTask that
 * ticks every minute. A tick re-reads the token from the "Options" preferences and, within the
 * limits it checks, starts WebServiceCheckNotificationsHandler, whose POST result decides the
 * badge. LastCheckTime is carried between ticks to space requests out.
 */
package pl.melvalix.melvalix;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class PointsService extends Service {

    /**
     * One timer thread for the service's lifetime: created in onCreate, cancelled in onDestroy.
     */
    private Timer timer;
    private TimerTask timerTask;
    private Toast toast;

    private String AccessToken;

    /**
     * Millisecond time of the last request started; written only by the timer task.
     */
    private Long LastCheckTime = Long.valueOf(0);

    public String CHANNEL_ID = "PR_1";

    private void showToast(String text) {
        toast.setText(text);
        toast.show();
    }

    private void writeToLogs(String msg) {
        Log.d("HelloServices", msg);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The id is the last four digits of the clock plus one, 1 to 10000 (a foreground
        // notification may not use 0). For example, millis ending in 4321 gives 4322.
        final int NOTIF_ID = (int) (System.currentTimeMillis() % 10000) + 1;

        // Only on API 26 and later: the channel is created and the service is promoted to the
        // foreground with a minimum-priority notification that opens LoginActivity when tapped.
        // FLAG_IMMUTABLE is required for PendingIntents on API 31 and later. On older versions the
        // service runs without a notification.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            PointsActions.createNotificationChannel(getApplicationContext(), PointsActions.CHANNEL_ID, false, "Punkty rabatowe", "Usługa sprawdzająca powiadomienia");
            Intent notificationIntent = new Intent(this, LoginActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
            Notification notification = new NotificationCompat.Builder(this, PointsActions.CHANNEL_ID)
                    .setSmallIcon(R.mipmap.pr_icon)
                    .setContentTitle("Punkty rabatowe")
                    .setContentText("Usługa sprawdzająca powiadomienia")
                    .setChannelId(PointsActions.CHANNEL_ID)
                    .setPriority(NotificationCompat.PRIORITY_MIN)
                    .setNumber(0)
                    .setContentIntent(pendingIntent)
                    .build();
            startForeground(NOTIF_ID, notification);
        }

        writeToLogs("Called onCreate() method.");
        timer = new Timer();
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The token read here is refreshed on every tick, so a login or logout after start is
        // still seen.
        SharedPreferences options = getSharedPreferences("Options", MODE_PRIVATE);
        AccessToken = options.getString("AccessToken", "");
        writeToLogs("Called onStartCommand() methond");
        // A cancelled TimerTask can't be scheduled again, so the old one is cancelled and a new
        // one made; repeated start commands therefore never stack tasks. The first tick comes one
        // minute after start.
        clearTimerSchedule();
        initTask();
        timer.scheduleAtFixedRate(timerTask, DateUtils.MINUTE_IN_MILLIS, DateUtils.MINUTE_IN_MILLIS);
        // The base implementation normally returns START_STICKY, so the system recreates the
        // service after killing it.
        return super.onStartCommand(intent, flags, startId);
    }

    private void clearTimerSchedule() {
        if (timerTask != null) {
            timerTask.cancel();
            // purge drops the cancelled task from the timer's queue.
            timer.purge();
        }
    }

    private void initTask() {
        timerTask = new MyTimerTask();
    }

    @Override
    public void onDestroy() {
        writeToLogs("Called onDestroy() method");
        clearTimerSchedule();
        // Ends the timer thread; the timer can't be scheduled again afterwards.
        timer.cancel();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can't bind; the service is only started.
        return null;
    }

    private class MyTimerTask extends TimerTask {
        @Override
        public void run() {
            SharedPreferences options = getSharedPreferences("Options", MODE_PRIVATE);
            AccessToken = options.getString("AccessToken", "");

            Date date = new Date();
            Long longDate = date.getTime();
            // Hour in the device's local time zone, 0 to 23.
            Integer hourOfDay = date.getHours();
            // A request is sent only if the token is longer than 10 characters (which excludes ""
            // and "DEMO"), at least one hour has passed, and the local hour is 9 to
            // 19. With ticks every minute, that is at most one request per hour. LastCheckTime
            // starts at 0, so the first qualifying tick sends.
            if ((AccessToken.length() > 10) && (longDate - LastCheckTime > DateUtils.HOUR_IN_MILLIS) && (hourOfDay > 8 && hourOfDay < 20)) {
                // Stamped before the request, so even a failed request waits an hour before the
                // next try.
                LastCheckTime = longDate;
                new WebServiceCheckNotificationsHandler().execute(PointsActions.apiURL);
            }
        }
    }

    private class WebServiceCheckNotificationsHandler extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... urls) {
            String result = null;

            try {
                URL url = new URL(urls[0]);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                // Waits up to 15 s to connect and 10 s for each read.
                urlConnection.setReadTimeout(10000 /* milliseconds */);
                urlConnection.setConnectTimeout(15000 /* milliseconds */);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestMethod("POST");

                JSONObject jsonParam = new JSONObject();
                jsonParam.put("options", "checkNotifications");
                jsonParam.put("accessToken", AccessToken);

                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8"));
                writer.write(jsonParam.toString());
                writer.close();

                // Non-200 responses are thrown and end in a logged null; parsing null in
                // onPostExecute then throws into its empty catch.
                int responseCode = urlConnection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {

                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                    result = JSONAction.streamToString(in);
                } else {
                    throw new Exception("Bad Request");
                }

                return result;

            } catch (Exception e) {
                Log.d(PointsService.class.getSimpleName(), e.toString());
                return null;
            }

        }
        @Override
        protected void onPostExecute(String jsonString) {
            try {
                JSONObject jsonResponse = new JSONObject(jsonString);
                // optBoolean gives false for missing fields, so the badge is set only when both
                // flags are true, and always to 1, not to a count.
                Boolean status = jsonResponse.optBoolean("status");
                Boolean newAdvertAvailable = jsonResponse.optBoolean("newAdvertAvailable");

                if(status && newAdvertAvailable)
                {
                    PointsActions.setBadges(getApplicationContext(), 1);
                }
            } catch (Exception e){
            }
        }

    }
}
