/*
 * Serves both a contact form and a coupon complaint form, chosen by the CouponsId extra: "0" means
 * contact, and any other value names the coupon being complained about. onCreate reads the token,
 * login and coupon id from the Intent, turns part of the consent label into a link to the
 * regulations PDF, and sets the titles and texts for contact mode. reportComplaint checks the text
 * and the consent checkbox, asks for confirmation and calls sendComplaint, which posts JSON from a
 * background task. The task's reply goes to checkInLogout, which clears stored credentials when
 * the status is false, and then to showSendComplaintInfo, which closes the screen with a result.
 */
package pl.melvalix.melvalix;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class ComplaintActivity extends AppCompatActivity {

    /**
     * Coupon id from the Intent; it is compared with "0" without a null check, so the activity
     * needs this extra to be present.
     */
    private String CouponsId;
    private String UserLogin;
    private String AccessToken;
    /**
     * Endpoint copied from PointsActions when the activity is created; every send goes to this
     * address.
     */
    private String apiURL = PointsActions.apiURL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_complaint);

        /* pobranie przekazywanych parametrów*/
        Intent intentThis = getIntent();
        AccessToken = intentThis.getStringExtra("AccessToken");
        UserLogin = intentThis.getStringExtra("UserLogin");
        CouponsId = intentThis.getStringExtra("CouponsId");

        /* --------------- Ustawienia dla akceptacji regulaminu ---------------------*/
        TextView contact_acceptReg = (TextView) findViewById(R.id.contact_acceptReg);
        SpannableString string_acceptReg = new SpannableString(contact_acceptReg.getText());

        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Opens the regulations PDF under PointsActions.homeURL in any app that can view
                // PDFs.
                Uri path = Uri.parse(PointsActions.homeURL + "/Regulamin_programu_punkty_rabatowe.pdf");
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(path, "application/pdf");
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No app on the device opens PDF documents.
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Keeps the link colour from the base span but removes the underline.
                ds.setUnderlineText(false);
            }
        };

        // The same label and offsets as the regulations CheckBox of RegisterActivity.
        string_acceptReg.setSpan(clickableSpan, 183, 183+10, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        contact_acceptReg.setText(string_acceptReg);
        contact_acceptReg.setMovementMethod(LinkMovementMethod.getInstance());
        /* --------------------------------------------------------------------------*/

        if (CouponsId.equals("0")){ /* jeśli 0 to funkcja kontaktu */
            getSupportActionBar().setTitle("Kontakt");
        }else{ /* jeśli nie to reklamacja */
            getSupportActionBar().setTitle("Reklamacja kuponu");
        }
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // In contact mode the complaint texts of the layout are replaced; in complaint mode the
        // layout keeps its own texts.
        if (CouponsId.equals("0")){ /* kontakt */
            TextView complaint_title, complaint_info, complaint_header;

            complaint_title = (TextView) findViewById(R.id.complaint_title);
            complaint_info = (TextView) findViewById(R.id.complaint_info);
            complaint_header = (TextView) findViewById(R.id.complaint_header);

            complaint_title.setText("Formularz kontaktowy");
            complaint_info.setText("Jeśli masz jakieś pytania lub uwagi wpisz je poniżej lub wyślij na adres kontakt@sklep.example lub zadzwoń tel. 123456789");
            complaint_header.setText("Treść");
        }
        /* wpsianie loginu usera do pola z który zwraca nam się zamówienie */
        TextView complaint_user_login = (TextView) findViewById(R.id.complaint_user_login);
        // The login shown here is an editable field, and the task later sends its content as
        // complaintPhone.
        complaint_user_login.setText(UserLogin);

    }

    /**
     * Both branches run the same steps in the same order: the text must not be empty, then consent
     * must be given, then a confirmation dialog whose TAK button calls sendComplaint. Only the
     * wording differs between them. Only the length is checked, so a single space counts as valid
     * text.
     */
    public void reportComplaint(View view){ /* coś się wysyła do serwera lub tylko kontakt*/

        EditText complaint_textTmp = (EditText) findViewById(R.id.complaint_text);

        if (CouponsId.equals("0")){ /* jeśli 0 to funkcja kontaktu */

            if (complaint_textTmp.getText().length() < 1){
                Toast.makeText(this,"Treść wiadomości " +
                        "musi zawierać co najmniej 1 znak", Toast.LENGTH_LONG).show();
            }else{
                final EditText complaint_user_login =
                        (EditText) findViewById(R.id.complaint_user_login);
                final EditText complaint_text =
                        (EditText) findViewById(R.id.complaint_text);

                /* -- potwierdzenie akcpetacji regulaminu i polityki prywatności -- */
                boolean acceptReg = ((CheckBox) findViewById(R.id.contact_acceptReg)).isChecked();
                if (!acceptReg) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("");
                    builder.setMessage("Aby wysłać wiadomość należy zaznaczyć, że zapoznałem/am się z regulaminem oraz Polityką Prywatności");
                    builder.setPositiveButton("OK", null);
                    builder.create().show();

                } else {
                    /* ------------------------------------------------------------------------*/
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Wysłanie wiadomości");
                    builder.setMessage("Czy potwierdzasz chęć wysłania wiadomości?");

                    // ANULUJ has a null listener, so it only closes the dialog and nothing is
                    // sent.
                    builder.setNeutralButton("ANULUJ", null);

                    builder.setPositiveButton(" TAK", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface arg0, int arg1) {
                            // Reads both fields at the moment TAK is tapped and hands their text
                            // to sendComplaint.
                            sendComplaint(complaint_user_login.getText().toString(),
                                    complaint_text.getText().toString());

                        }
                    });


                    AlertDialog dialog = builder.create();
                    dialog.show();
                    // The dialog buttons exist only after show(), so the styling has to come after
                    // it; getButton called earlier would return null.
                    Button btnPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    Button btnNeutral = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                    btnPositive.setTextColor(getResources().getColor(R.color.colorPrimary));
                    btnNeutral.setTextColor(getResources().getColor(R.color.colorAccent));
                    btnPositive.setTextSize(40);
                    btnNeutral.setTextSize(10);
                }
            }
        }else{
            if (complaint_textTmp.getText().length() < 1){ /* jeśli nie 0 to funkcja reklamacji */
                Toast.makeText(this,"Treść reklamacji " +
                        "musi zawierać co najmniej 1 znak", Toast.LENGTH_LONG).show();
            }else{
                final EditText complaint_user_login =
                        (EditText) findViewById(R.id.complaint_user_login);
                final EditText complaint_text =
                        (EditText) findViewById(R.id.complaint_text);

                /* -- potwierdzenie akcpetacji regulaminu i polityki prywatności -- */
                boolean acceptReg = ((CheckBox) findViewById(R.id.contact_acceptReg)).isChecked();
                if (!acceptReg) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("");
                    builder.setMessage("Aby wysłać reklamację należy zaznaczyć, że zapoznałem/am się z regulaminem oraz Polityką Prywatności");
                    builder.setPositiveButton("OK", null);
                    builder.create().show();

                } else {
            /* ------------------------------------------------------------------------*/
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Zgłoszenie reklamacji");
                    builder.setMessage("Czy potwierdzasz chęć wysłania reklamacji?");

                    builder.setNeutralButton("ANULUJ", null);

                    builder.setPositiveButton(" TAK", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface arg0, int arg1) {
                            sendComplaint(complaint_user_login.getText().toString(),
                                    complaint_text.getText().toString());

                        }
                    });


                    AlertDialog dialog = builder.create();
                    dialog.show();
                    Button btnPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    Button btnNeutral = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                    btnPositive.setTextColor(getResources().getColor(R.color.colorPrimary));
                    btnNeutral.setTextColor(getResources().getColor(R.color.colorAccent));
                    btnPositive.setTextSize(40);
                    btnNeutral.setTextSize(10);
                }
            }
        }
    }

    /**
     * Starts one asynchronous POST to apiURL with the given login and text; each confirmation
     * starts a new task.
     */
    public void sendComplaint(String complaint_user_login, String complaint_text){
        // A new AsyncTask is built on every call, because one instance can be executed only once.
        WebServiceSendComplaintHandler wsh = new WebServiceSendComplaintHandler();
        wsh.execute(apiURL, complaint_user_login, complaint_text);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow turned on in onCreate acts as a back press; the call still goes on to the
        // superclass.
        if (id == android.R.id.home){
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Both branches set the same title, so sendStatus does not change what is shown. Pressing OK
     * returns RESULT_OK with result set to myCouponsReturn to the caller and finishes, whether or
     * not the send succeeded.
     */
    public void showSendComplaintInfo(Boolean sendStatus,String info){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        if (sendStatus){
            builder.setTitle("");
        }else{
            builder.setTitle("");
        }
        builder.setMessage(info);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                Intent intent = new Intent();
                intent.putExtra("result", "myCouponsReturn");
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        builder.create().show();

    }

    public void checkInLogout(Boolean status, final String info, String url){
        // Runs only when the status is false or missing from the reply, since optBoolean defaults
        // to false; AccessToken and saveLogin are then removed from the Options preferences.
        if (status != true) {

            SharedPreferences optionsTmp = getSharedPreferences("Options", Context.MODE_PRIVATE);
            SharedPreferences.Editor sharedPreferencesEditor = optionsTmp.edit();
            sharedPreferencesEditor.remove("AccessToken");
            sharedPreferencesEditor.remove("saveLogin");
            // commit writes synchronously, so the removal is stored before the dialog appears.
            sharedPreferencesEditor.commit();

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("");
            builder.setMessage(info);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    ComplaintActivity.super.onBackPressed();
                }
            });
            // A url longer than 5 characters adds a Pobierz button that opens it; an empty url,
            // which is what optString gives when the key is missing, adds no button.
            if (url.length() > 5){
                builder.setNegativeButton("Pobierz", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                    }
                });
            }
            builder.create().show();
        }

    }

    /**
     * Sends the request on a background thread and handles the reply on the UI thread, reading the
     * activity's AccessToken and CouponsId fields directly.
     */
    private class WebServiceSendComplaintHandler extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... uri) {

            try {
                // uri holds, in order, the endpoint, the login field text and the message text, as
                // passed by sendComplaint.
                URL url = new URL(uri[0]);
                HttpURLConnection urlConnection = (HttpURLConnection) url
                        .openConnection();
                // Allows 15 s to connect and 10 s for each read; going over either limit throws
                // into the catch below.
                urlConnection.setReadTimeout(10000);
                urlConnection.setConnectTimeout(15000);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestMethod("POST");

                String complaintPhone = uri[1];
                String complaint_Text = uri[2];

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("options", "sendComplaint");
                jsonObject.put("accessToken", AccessToken);
                jsonObject.put("couponsId", CouponsId);
                jsonObject.put("complaintPhone", complaintPhone);
                jsonObject.put("complaintText", complaint_Text);
                jsonObject.put("appVersion", "1.6.0");
                // The consent state is read from the checkbox when the request is built, not when
                // TAK was pressed.
                jsonObject.put("acceptReg",
                        ((CheckBox) findViewById(R.id.contact_acceptReg)).isChecked());

                OutputStreamWriter out = new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8");
                BufferedWriter bufferedWriter = new BufferedWriter(out);
                bufferedWriter.write(jsonObject.toString());
                bufferedWriter.close();
                urlConnection.getResponseCode();
                // Only HTTP 200 yields a body; any other code becomes an exception so that it
                // takes the same path as a network error.
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream in = new BufferedInputStream(urlConnection
                            .getInputStream());
                    String response = JSONAction.streamToString(in);

                    return response;

                } else {
                    throw new Exception("Bad Request");
                }
            } catch (Exception e) {
                // On any failure the user is told there is no server connection, and null is
                // returned.
                PointsActions.noServerConnect(ComplaintActivity.this);
                Log.d(LoginActivity.class.getSimpleName(), e.toString());
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(String response) {
            try {
                // A null response from the background step fails here and is only logged, so no
                // result dialog is shown.
                JSONObject responseJSON = new JSONObject(response);
                String newVersionURL = "";
                try{
                    // optString returns an empty string when url is missing, which makes
                    // checkInLogout leave out the download button.
                    newVersionURL = responseJSON.optString("url");
                }catch (Exception  e){

                }

                // checkInLogout runs first and acts only on a false status; showSendComplaintInfo
                // then runs in every case with the same info text.
                checkInLogout(responseJSON.optBoolean("status", false),
                        responseJSON.optString("info"),
                        newVersionURL
                );

                showSendComplaintInfo(responseJSON.optBoolean("sendStatus", false),
                        responseJSON.optString("info")
                );

            } catch (Exception e) {
                Log.d(LoginActivity.class.getSimpleName(), e.toString());
            }

        }

    }
}
