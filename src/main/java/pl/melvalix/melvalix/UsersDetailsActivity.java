/*
 * Shows and edits a signed-in user's post code and marketing consent, talking to the API at
 * PointsActions.apiURL. onCreate reads an access token and a mode from the launching intent, shows
 * either the post-code group or the consent controls, then starts a background POST that fetches
 * the current values. The fetched zip and consent flag go into the fields ZIP and AcceptMarketing
 * and from there into the views. Saving runs the other way: saveUserOptions copies the views back
 * into those same fields and a second task posts them. Both responses pass through checkInLogout,
 * which clears the stored login and prompts the user when the server reports status false.
 */
package pl.melvalix.melvalix;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class UsersDetailsActivity extends AppCompatActivity {
    /**
     * Sent as accessToken in every request; taken from the "AccessToken" intent extra.
     */
    private String AccessToken;
    /**
     * Picks which controls are visible; any value other than "options" or "marketing" leaves the
     * layout's own visibility as it is.
     */
    private String Type;
    private String apiURL = PointsActions.apiURL;
    /**
     * Shared between the views and the background tasks: filled from the fetch response,
     * overwritten from the views just before a save, then read by the save task's worker thread.
     */
    private Boolean AcceptMarketing = false;
    private String ZIP;
    /**
     * Built in code so it can be the change dialog's content; the one instance is reused on every
     * opening and cleared by changeUserZIP.
     */
    private EditText postCode;
    private AlertDialog.Builder dialogBuilder;
    /**
     * Created once in onCreate and shown again each time the post code is changed.
     */
    private AlertDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        AccessToken = intent.getStringExtra("AccessToken");
        Type = intent.getStringExtra("Type");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_users_details);
        LinearLayout ChangeZIPGroup = (LinearLayout) findViewById(R.id.PostCodeGroupChange);
        CheckBox acceptMarketing = (CheckBox) findViewById(R.id.userOptions_acceptMarketing);
        TextView acceptMarketingText = (TextView) findViewById(R.id.userOptions_acceptMarketingText);
        TextView marketingText = (TextView) findViewById(R.id.userOptionsMarketingText);
        Button saveButton = (Button) findViewById(R.id.saveUserOptionsButton);

        // Options mode: only the post-code group is visible; consent controls and the save button
        // are hidden.
        if (Type.equals("options")) {
            getSupportActionBar().setTitle("Dane użytkownika");
            ChangeZIPGroup.setVisibility(View.VISIBLE);
            acceptMarketing.setVisibility(View.GONE);
            acceptMarketingText.setVisibility(View.GONE);
            marketingText.setVisibility(View.GONE);
            saveButton.setVisibility(View.GONE);
        }

        // Marketing mode: the reverse, showing the consent checkbox, its texts and the save
        // button.
        if (Type.equals("marketing")) {
            getSupportActionBar().setTitle("Wyrażone zgody");
            ChangeZIPGroup.setVisibility(View.GONE);
            acceptMarketing.setVisibility(View.VISIBLE);
            acceptMarketingText.setVisibility(View.VISIBLE);
            marketingText.setVisibility(View.VISIBLE);
            saveButton.setVisibility(View.VISIBLE);
        }

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        postCode = new EditText(this);
        postCode.setHint("xx-xxx");
        // Phone input type brings up a numeric keypad rather than the full keyboard.
        postCode.setInputType(InputType.TYPE_CLASS_PHONE);
        postCode.setGravity(Gravity.CENTER);
        postCode.addTextChangedListener(new TextWatcher() {

            // Inserts the dash automatically after the first two digits of the post code
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String text = postCode.getText().toString();

                // Calling setText here fires this listener again, but by then the text is three
                // characters long and holds a dash, so it does not recurse. Typing "12" becomes
                // "12-" with the cursor moved to the end; deleting the dash (count 0) keeps "12".
                if (text.length() == 2 && text.indexOf('-') < 0 && count > 0) {
                    postCode.setText(text + '-');
                    postCode.setSelection(postCode.getText().length());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle("Zmiana kodu pocztowego");
        dialogBuilder.setMessage("Wprowadź nowy kod pocztowy");

        // The order matters: changePostCode writes the new code into the zip TextView first, and
        // saveUserOptions then reads it back from that view. The current checkbox state is sent
        // along with it. The root view is passed only because saveUserOptions takes a View.
        dialogBuilder.setPositiveButton("Zapisz", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                changePostCode(postCode.getText().toString());
                saveUserOptions(getWindow().getDecorView().getRootView());
            }
        });

        dialogBuilder.setView(postCode);
        // A null listener just closes the dialog; the zip view keeps its old text.
        dialogBuilder.setNeutralButton("Anuluj", null);

        dialog = dialogBuilder.create();

        // Link inside the consent dialog that opens the privacy policy PDF from
        // PointsActions.homeURL through ACTION_VIEW, so whichever app handles PDFs on the device
        // shows it.
        ClickableSpan clickableSpan_pp = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                Uri uri = Uri.parse(PointsActions.homeURL + "/Polityka_prywatnosci_programu_punkty_rabatowe.pdf");
                Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
                pdfIntent.setDataAndType(uri, "application/pdf");
                pdfIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(pdfIntent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Keeps the span's default link colour but drops the underline.
                ds.setUnderlineText(false);
            }
        };

        TextView userOptions_acceptMarketingText = (TextView) findViewById(R.id.userOptions_acceptMarketingText);
        // Wraps the layout's text so a span can be attached; the range set below must lie inside
        // this string's length or setSpan throws.
        SpannableString ss = new SpannableString(userOptions_acceptMarketingText.getText());

        // Opens a dialog with the full consent text from R.string.marketingAccept, itself holding
        // the privacy policy link.
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                // Text view built fresh on each click, so the span is set on a new SpannableString
                // every time.
                TextView privacyText = new TextView(getBaseContext());
                privacyText.setTextColor(Color.BLACK);

                SpannableString privacyString = new SpannableString(getString(R.string.marketingAccept));

                // Character range of the privacy policy link inside the consent text
                privacyString.setSpan(clickableSpan_pp, 728, 748, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                privacyText.setText(privacyString);

                // Without LinkMovementMethod, taps on the span would never reach its onClick.
                privacyText.setMovementMethod(LinkMovementMethod.getInstance());

                AlertDialog.Builder builder = new AlertDialog.Builder(UsersDetailsActivity.this);

                builder.setTitle("Zgoda marketingowa");
                // Padding values are in pixels, not dp.
                privacyText.setPadding(30, 10, 30, 10);
                builder.setView(privacyText);
                builder.setPositiveButton("Zamknij", null);
                builder.create().show();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        };

        // Character range of the link that opens the full marketing consent
        ss.setSpan(clickableSpan, 204, 213, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        userOptions_acceptMarketingText.setText(ss);
        // Required here as well, for the same reason, so the consent link responds to taps.
        userOptions_acceptMarketingText.setMovementMethod(LinkMovementMethod.getInstance());

        // Started last, after every view exists, because onPostExecute writes into the checkbox
        // and zip views.
        new WebServiceGetUserOptions().execute(apiURL);
    }

    /**
     * Only changes the displayed text; the server sees the new code only when saveUserOptions
     * reads this view and posts it.
     */
    private void changePostCode(final String postCode) {
        TextView userZipTextView = (TextView)findViewById(R.id.user_details_zip);

        userZipTextView.setText(postCode);
    }

    /**
     * On success the OK button leaves the screen through the superclass back handling; on failure
     * OK only closes the dialog. The title is empty in both cases, so only the message shows.
     */
    public void showChangeOptionsInfo(Boolean status, String info) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);

        if (status) {
            alertBuilder.setTitle("");
            alertBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    UsersDetailsActivity.super.onBackPressed();
                }
            });
        } else {
            alertBuilder.setTitle("");
            alertBuilder.setPositiveButton("OK", null);
        }

        alertBuilder.setMessage(info);
        alertBuilder.create().show();
    }

    private class WebServiceGetUserOptions extends AsyncTask<String, Void, String> {
        /**
         * Shown in onPreExecute and dismissed in both branches of onPostExecute, so a failed parse
         * still removes it.
         */
        private ProgressDialog waitForUserOptions = new ProgressDialog(UsersDetailsActivity.this);

        @Override
        protected void onPreExecute() {
            this.waitForUserOptions.setMessage("Odświeżanie");
            this.waitForUserOptions.show();
        }

        @Override
        protected String doInBackground(String... uri) {
            // Stays null on any failure, so onPostExecute parses null, throws and lands in its
            // catch block.
            String response = null;

            try {
                HttpURLConnection client = (HttpURLConnection) new URL(uri[0]).openConnection();
                // Timeouts are in milliseconds: 10 s to read, 15 s to connect.
                client.setReadTimeout(10000);
                client.setConnectTimeout(15000);
                // Needed so the JSON body can be written; the request is sent as a POST.
                client.setDoOutput(true);
                client.setRequestProperty("Content-Type", "application/json");
                client.setRequestMethod("POST");

                JSONObject dataToSend = new JSONObject();
                dataToSend.put("options", "getUserOptions");
                dataToSend.put("accessToken", AccessToken);
                dataToSend.put("appVersion", "1.6.0");


                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(client.getOutputStream(), "UTF-8"));
                writer.write(dataToSend.toString());
                writer.close();

                // Any status other than 200 takes the same path as a network failure.
                if(client.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new Exception("Bad Request");
                }

                response = JSONAction.streamToString(new BufferedInputStream(client.getInputStream()));
            } catch (Exception e) {
                // Every failure in this block, network or status, is reported here, and response
                // stays null.
                PointsActions.noServerConnect(UsersDetailsActivity.this);
                Log.d(LoginActivity.class.getSimpleName(), e.toString());
            }
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                JSONObject jsonResponse = new JSONObject(result);
                // optString already returns an empty string when "url" is missing, so the inner
                // catch only keeps this default.
                String newVersionURL = "";

                try {
                    newVersionURL = jsonResponse.optString("url");
                } catch (Exception e) {
                }

                // Runs before the fields are read; when status is false the logout prompt appears,
                // but the fields and views are still filled in from the same response.
                checkInLogout(jsonResponse.optBoolean("status", false), jsonResponse.optString("info"), newVersionURL);

                ZIP = jsonResponse.optString("zip");
                // Missing "acceptMarketing" counts as not accepted; a missing "zip" becomes an
                // empty string.
                AcceptMarketing = jsonResponse.optBoolean("acceptMarketing", false);

                generateOptionsPage();
                this.waitForUserOptions.dismiss();
            } catch (Exception e) {
                this.waitForUserOptions.dismiss();
                Log.d(LoginActivity.class.getSimpleName(), e.toString());
            }
        }
    }

    /**
     * Fills both views whatever the mode, so hidden controls still hold the fetched values for a
     * later save.
     */
    public void generateOptionsPage() {
        CheckBox acceptMarketing = (CheckBox) findViewById(R.id.userOptions_acceptMarketing);
        TextView userZipTextView = (TextView)findViewById(R.id.user_details_zip);

        acceptMarketing.setChecked(this.AcceptMarketing);
        userZipTextView.setText(this.ZIP);
    }

    /**
     * Clears the previous entry, opens the dialog and gives the field focus before asking for the
     * keyboard.
     */
    public void changeUserZIP(View view) {
        postCode.setText("");

        dialog.show();
        postCode.requestFocus();
        showKeyboard(UsersDetailsActivity.this);
    }

    /**
     * Asks the input method manager to toggle the soft keyboard; any exception is swallowed, so at
     * worst no keyboard appears.
     */
    public static void showKeyboard(Activity activity) {
        try {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);

            View view = activity.getCurrentFocus();

            if (view == null) {
                view = new View(activity);
            }

            // toggleSoftInput flips the current state: if the keyboard is already showing, this
            // call hides it.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        } catch (Exception e) {}
    }

    /**
     * Copies both views into the fields before starting the task, so the worker thread reads a
     * snapshot. Both values are always sent, whichever mode is on screen.
     */
    public void saveUserOptions(View view) {
        CheckBox acceptMarketingCheckbox = (CheckBox) findViewById(R.id.userOptions_acceptMarketing);
        TextView userZipTextView = (TextView)findViewById(R.id.user_details_zip);

        this.AcceptMarketing = acceptMarketingCheckbox.isChecked();
        this.ZIP = userZipTextView.getText().toString();

        new WebServiceSaveUserOptions().execute(apiURL);
    }

    private class WebServiceSaveUserOptions extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {}

        @Override
        protected String doInBackground(String... uri) {
            String response = null;

            try {
                URL url = new URL(uri[0]);
                HttpURLConnection client = (HttpURLConnection) url.openConnection();
                client.setReadTimeout(10000);
                client.setConnectTimeout(15000);
                client.setDoOutput(true);
                client.setRequestProperty("Content-Type", "application/json");
                client.setRequestMethod("POST");

                JSONObject dataToSend = new JSONObject();
                dataToSend.put("options", "saveUserOptions");
                dataToSend.put("accessToken", AccessToken);
                dataToSend.put("appVersion", "1.6.0");
                // Sent alongside the user's post code, so one request updates both settings.
                dataToSend.put("acceptMarketing", AcceptMarketing);
                dataToSend.put("userZIP", ZIP);

                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(client.getOutputStream(), "UTF-8"));
                writer.write(dataToSend.toString());
                writer.close();

                if(client.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new Exception("Bad Request");
                }

                response = JSONAction.streamToString(new BufferedInputStream(client.getInputStream()));
            } catch (Exception e) {
                PointsActions.noServerConnect(UsersDetailsActivity.this);
                Log.d(LoginActivity.class.getSimpleName(), e.toString());
            }
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                JSONObject jsonResponse = new JSONObject(result);
                String newVersionURL = "";

                try {
                    newVersionURL = jsonResponse.optString("url");
                } catch (Exception e) {
                }

                checkInLogout(jsonResponse.optBoolean("status", false), jsonResponse.optString("info"), newVersionURL);

                // saveStatus chooses the OK behaviour. When status was also false, two dialogs
                // open, each showing the same info text.
                showChangeOptionsInfo(jsonResponse.optBoolean("saveStatus", false), jsonResponse.optString("info"));
            } catch (Exception e) {
                Log.d(LoginActivity.class.getSimpleName(), e.toString());
            }
        }
    }

    /**
     * Acts only when status is false: it removes the stored token and saved-login flag, then shows
     * the server's message with an OK button that leaves the screen.
     */
    public void checkInLogout(final Boolean status, String info, final String url) {
        if (!status) {
            SharedPreferences myPreferences = getSharedPreferences("Options", MODE_PRIVATE);
            SharedPreferences.Editor myEditor = myPreferences.edit();
            myEditor.remove("AccessToken");
            myEditor.remove("saveLogin");
            // commit writes synchronously, so the keys are gone before the dialog appears.
            myEditor.commit();

            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
            alertBuilder.setTitle("");
            alertBuilder.setMessage(info);
            alertBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    UsersDetailsActivity.super.onBackPressed();
                }
            });

            // A download button is added only for a URL longer than five characters; the empty
            // default ("" has length 0) gets none.
            if (url.length() > 5) {
                alertBuilder.setNegativeButton("Pobierz", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                        browserIntent.setData(Uri.parse(url));
                        startActivity(browserIntent);
                    }
                });
            }
            alertBuilder.create().show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Maps the action bar's up arrow to back navigation; the item still goes on to the
        // superclass handler.
        if(id == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }
}
