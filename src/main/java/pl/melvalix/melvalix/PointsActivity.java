/*
 * Loads the user's points history in one POST request and shows it as a coloured list. onCreate
 * shows the progress dialog and starts WebServicePointsHistoryHandler. Its onPostExecute closes
 * the dialog, passes the reply through checkInLogout, stores the pointsHistory array and calls
 * generatePointsPage, which converts the array into points_history and sets a new
 * PointsHistoryAdapter. Both back and the up arrow end in onBackPressed.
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

/**
 * Points history (getPointsHistory), opened from HomeActivity's history button. HomeActivity
 * closes itself when it opens this screen, so back opens it again.
 */
public class PointsActivity extends AppCompatActivity {

    private String apiURL = PointsActions.apiURL;
    private String AccessToken;
    private ProgressDialog refreshDialog;
    /**
     * Null when the reply has no pointsHistory array; generatePointsPage then builds an empty
     * list.
     */
    JSONArray pointsHistoryArray;
    PointsHistory points_history[];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle("Historia punktów");
        // Both flags are needed for the up arrow to appear, and its clicks arrive in
        // onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_points);

        AccessToken = getIntent().getStringExtra("AccessToken");

        refreshDialog = new ProgressDialog(this);
        refreshDialog.setMessage("Odświeżanie...");
        // The dialog is closed first thing in onPostExecute, whether the reply parses or not.
        try {
            refreshDialog.show();
        } catch (Exception e) {}

        new WebServicePointsHistoryHandler().execute(apiURL);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes this screen, and HomeActivity is then started fresh with
        // the same token.
        super.onBackPressed();
        Intent intent = new Intent(PointsActivity.this, HomeActivity.class);
        intent.putExtra("AccessToken", AccessToken);
        startActivity(intent);
    }

    //Generuj historię punktów
    public void generatePointsPage() {
        // Example: a reply with 4 entries gives 4 slots, and a missing array gives a zero-length
        // list that the adapter shows as empty.
        points_history = new PointsHistory[(pointsHistoryArray != null) ? pointsHistoryArray.length() : 0];
        try {
            for (int idx = 0; idx < points_history.length; idx++) {
                JSONObject object = pointsHistoryArray.getJSONObject(idx);
                PointsHistory history = new PointsHistory();
                // optString gives "" for a missing key, and for a JSON null it gives the text
                // "null", which is why the adapter tests validDate against "null".
                history.addDate = object.optString("addDate");
                history.description = object.optString("description");
                history.point = object.optString("point");
                history.validDate = object.optString("validDate");
                history.color = object.optString("color");
                points_history[idx] = history;
            }
        } catch (Exception e) {
            // A failing entry stops the loop and is logged; slots left unfilled stay null, and
            // getView returns an unfilled row for them.
            Log.d(PointsActivity.class.getSimpleName(), e.toString());
        }

        ListView list = (ListView) findViewById(R.id.pointsListView);
        list.setAdapter(new PointsHistoryAdapter());
    }

    //usuwanie tokena i ekran logowania
    public void checkInLogout(Boolean status, String info, final String url) {
        // Does nothing when status is true. Otherwise both stored keys are removed before the
        // dialog is shown, so they are gone however it is closed.
        if (!status) {
            SharedPreferences.Editor editor = getSharedPreferences("Options", MODE_PRIVATE).edit();
            editor.remove("AccessToken");
            editor.remove("saveLogin");
            editor.commit();

            AlertDialog.Builder dialog = new AlertDialog.Builder(PointsActivity.this);
            dialog.setTitle("");
            dialog.setMessage(info);
            dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    // The superclass closes the screen without reopening HomeActivity.
                    PointsActivity.super.onBackPressed();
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

    //Adapter historii punktów
    class PointsHistoryAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // points_history is assigned in generatePointsPage before this adapter is created.
            return points_history.length;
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
            // A new row is inflated per call, so hiding validDate for one entry never carries over
            // to another row.
            View view = getLayoutInflater().inflate(R.layout.points_list, null);

            TextView addDate = (TextView) view.findViewById(R.id.points_list_addDate);
            TextView description = (TextView) view.findViewById(R.id.points_list_description);
            TextView point = (TextView) view.findViewById(R.id.points_list_point);
            TextView validDate = (TextView) view.findViewById(R.id.points_list_validDate);

            PointsHistory history = points_history[position];
            if (history == null)
                return view;

            addDate.setText(history.addDate);
            description.setText(history.description);
            point.setText(PointsActions.getPointFormat(history.point) + " pkt");
            // An empty valid date leaves the line out.
            if (history.validDate != null && history.validDate.length() > 0 && !history.validDate.equals("null")) {
                validDate.setText("Ważne do: " + history.validDate);
            } else {
                validDate.setVisibility(View.GONE);
            }

            //Kolorowanie
            try {
                // Same colour rule as the coupon list: more than 6 characters, such as "#AABBCC",
                // or else #2B70CB, which is also used when parsing throws.
                if (history.color.length() > 6)
                    view.setBackgroundColor(Color.parseColor(history.color));
                else
                    view.setBackgroundColor(Color.parseColor("#2B70CB"));
            } catch (Exception e) {
                view.setBackgroundColor(Color.parseColor("#2B70CB"));
            }

            return view;
        }
    }

    /**
     * A single request with no follow-up, so onPostExecute dismisses the dialog unconditionally.
     */
    private class WebServicePointsHistoryHandler extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                URL url = new URL(params[0]);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setReadTimeout(10000);
                connection.setConnectTimeout(15000);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestMethod("POST");

                // Same request shape as the coupons screen, with options fixed to
                // getPointsHistory.
                JSONObject jsonParam = new JSONObject();
                jsonParam.put("options", "getPointsHistory");
                jsonParam.put("accessToken", AccessToken);
                jsonParam.put("appVersion", "1.6.0");
                jsonParam.put("pointDivider", true);

                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream(), "UTF-8"));
                writer.write(jsonParam.toString());
                writer.close();

                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    return JSONAction.streamToString(new BufferedInputStream(connection.getInputStream()));
                } else throw new Exception("Bad Request");
            } catch (Exception error) {
                // On failure null is returned, and onPostExecute then only logs the parse error,
                // leaving the list as the layout has it.
                PointsActions.noServerConnect(PointsActivity.this);
                Log.d(PointsActivity.class.getSimpleName(), error.toString());
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                refreshDialog.dismiss();
            } catch (Exception e) {}
            try {
                JSONObject jsonObject = new JSONObject(result);

                //sprawdzenie czy jest zalogowany
                checkInLogout(jsonObject.optBoolean("status", false), jsonObject.optString("info"), jsonObject.optString("url"));

                // optJSONArray returns null for a missing or non-array value, which
                // generatePointsPage treats as zero entries.
                pointsHistoryArray = jsonObject.optJSONArray("pointsHistory");
                generatePointsPage();
            } catch (Exception error) {
                Log.d(PointsActivity.class.getSimpleName(), error.toString());
            }
        }
    }
}
