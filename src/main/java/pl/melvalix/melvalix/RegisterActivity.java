/*
 * Runs a two-step sign-up for the points program. The filled-in form is posted to the server, and
 * the server replies by SMS with a code that the user posts back, after which the app logs in and
 * opens CouponsActivity. Each step is an AsyncTask that posts JSON to apiURL and starts the next
 * step on success. Success of WebServiceRegisterHandler swaps registerForm1 for registerForm2 and
 * sets waitToSMS, which makes onBackPressed ask before leaving. WebServiceRegisterCodeHandler then
 * chains into WebServiceLoginHandler.
 */
package pl.melvalix.melvalix;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class RegisterActivity extends AppCompatActivity {
    /**
     * Copied once when the activity is created. Every request below posts to this one endpoint,
     * and the "options" value in the JSON body tells the operations apart.
     */
    private String apiURL	  = PointsActions.apiURL;
    /**
     * Shared progress dialog. It is shown only while the registration request runs and is hidden
     * in that task's onPostExecute.
     */
    private ProgressDialog pd;
    /**
     * Set to true only when the server accepts the registration form. From then on the back button
     * asks for confirmation instead of closing at once.
     */
    private Boolean waitToSMS = false;

    /**
     * Sets up the postcode mask and turns fixed character ranges of two consent texts into
     * tappable links. Nothing is sent to the server here.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        final EditText postCode = (EditText) findViewById(R.id.register_ZIP);
        pd = new ProgressDialog(this);

        postCode.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String postcodeText = postCode.getText().toString();
                // Adds the dash after the first two typed digits, so "12" becomes "12-", and deleting
                // the dash (count 0) keeps "12". setText fires this callback again, but the new text
                // already holds a dash, so it does not loop.
                if ( ( postcodeText.length()==2 ) && ( postcodeText.indexOf('-') < 0 ) && ( count > 0 ) ){
                    postCode.setText(postcodeText + "-");
                    postCode.setSelection(postCode.getText().length());
                }
            }
        });

        TextView acceptRegText = (TextView) findViewById(R.id.register_acceptReg);
        SpannableString ss=new SpannableString(acceptRegText.getText());

        // Opens the regulations PDF under PointsActions.homeURL in whatever installed app handles
        // "application/pdf".
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                Uri uri = Uri.parse(PointsActions.homeURL + "/Regulamin_programu_punkty_rabatowe.pdf");
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, "application/pdf");
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // If no app can show the PDF, the exception is swallowed and the tap does nothing.
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No app on the device opens PDF documents.
                }
            }
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Only the underline is dropped. super.updateDrawState still applies the default
                // link styling, and the span stays clickable.
                ds.setUnderlineText(false);
            }
        };

        // Same kind of PDF-opening span, for the privacy policy document. It is attached only
        // inside the marketing-consent dialog built below, not to any text in the layout.
        ClickableSpan clickableSpan_pp = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                Uri uri = Uri.parse(PointsActions.homeURL + "/Polityka_prywatnosci_programu_punkty_rabatowe.pdf");
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, "application/pdf");
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        };

        // The span starts at character 183 of the layout text and covers 10 characters. If the
        // string resource changes, these offsets must be moved with it, and a text shorter than
        // 193 characters makes setSpan throw.
        ss.setSpan(clickableSpan 	 , 183, 183+10, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);  // Linkowanie regulaminu

        acceptRegText.setText(ss);
        // LinkMovementMethod is what delivers taps to the ClickableSpan. Without it the span is
        // drawn but never receives clicks.
        acceptRegText.setMovementMethod(LinkMovementMethod.getInstance());

        TextView acceptMarketingText = (TextView) findViewById(R.id.register_acceptMarketingText);
        SpannableString ss2=new SpannableString(acceptMarketingText.getText());

        // Tapping this range opens a dialog with the full marketing-consent text from
        // R.string.marketingAccept, rather than a PDF.
        ClickableSpan clickableMarketingAccept = new ClickableSpan() {              // Zgoda marketingowa
            @Override
            public void onClick(View textView) {
            TextView messageText = new TextView(getBaseContext());
            messageText.setTextColor(Color.BLACK);
            SpannableString ssMarketing=new SpannableString(getString(R.string.marketingAccept));
            // Characters 727 to 747 of that string link to the privacy policy. The range has to
            // stay inside the string, otherwise setSpan throws when the dialog is opened.
            ssMarketing.setSpan(clickableSpan_pp 	 , 727, 748, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);  // Linkowanie do polityki prywatności
            messageText.setText(ssMarketing);
            messageText.setMovementMethod(LinkMovementMethod.getInstance());
            AlertDialog.Builder builder = new AlertDialog.Builder(RegisterActivity.this);
            builder.setTitle("Zgoda marketingowa");
            // Padding is given in pixels: 30 left and right, 10 top and bottom.
            messageText.setPadding(30,10,30,10);
            builder.setView(messageText);
            // With a null listener the button only dismisses the dialog.
            builder.setPositiveButton("Zamknij", null);
            builder.create().show();
            }
            @Override
            public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
            }
        };

        // Nine characters starting at offset 204 of the marketing checkbox text become the link to
        // that dialog.
        ss2.setSpan(clickableMarketingAccept 	 , 204, 204+9, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);  // Linkowanie msg

        acceptMarketingText.setText(ss2);
        acceptMarketingText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Button handler for the first form. Only the regulations checkbox is checked here. Login,
     * password, postcode and referral phone are read later by the task and judged by the server.
     */
    public void userRegister(View view){
        Boolean acceptRegulations = ((CheckBox)findViewById(R.id.register_acceptReg)).isChecked();
        Boolean acceptMarketing = ((CheckBox)findViewById(R.id.register_acceptMarketing)).isChecked();
        // Marketing consent is optional, so only an unchecked regulations box stops the request
        // and shows this hint.
        if(acceptRegulations!=false){
            final Button registerButton = (Button) findViewById(R.id.button);
            registerButton.setEnabled(false);
            // The button is re-enabled after 2000 ms whether or not the request has finished, so
            // this only stops quick double taps.
            new Handler().postDelayed(new Runnable() {                   // Blokada kliknięcia przez 2s.
                public void run() {
                    registerButton.setEnabled(true);
                }
            }, 2000);
            WebServiceRegisterHandler servCall = new WebServiceRegisterHandler();
            // apiURL arrives as params[0] in doInBackground.
            servCall.execute(apiURL);
        }else{
            AlertDialog.Builder builder = new AlertDialog.Builder(RegisterActivity.this);
            builder.setTitle("");
            builder.setMessage("Aby zarejestrować nowe konto należy zaznaczyć, że zapoznałem/am się z regulaminem oraz Polityką Prywatności");
            builder.setPositiveButton("OK", null);
            builder.create().show();
        }
    }

    @Override
    public void onBackPressed() {
        // Before the SMS step, back just finishes. During it the user must choose the neutral
        // button in two dialogs in a row before backPressConfirm closes the activity. Any positive
        // button only dismisses its dialog and leaves the code form open.
        if(waitToSMS){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Pytanie");
            builder.setMessage("Trwa oczekiwanie na SMS z kodem, jeśli zamkniesz to okno przerwiesz proces rejestracji. Czy chcesz zaczekać na sms?");
            builder.setPositiveButton("Zaczekaj", null);
            builder.setNeutralButton("Przerwij", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(RegisterActivity.this);
                    builder.setTitle("Pytanie");
                    builder.setMessage("Czy na pewno chcesz przerwać proces tworzenia konta?");
                    builder.setPositiveButton("Chce poczekać na smsa aby dokończyć rejestrację", null);
                    builder.setNeutralButton("Chce zrezygnować z tworzenia konta", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            backPressConfirm();
                        }
                    });
                    builder.create().show();
                }
            });
            builder.create().show();
        }else{
            finish();
        }
    }

    /**
     * Closes the activity without the SMS-wait checks in onBackPressed. It is the last step of
     * that two-dialog path.
     */
    public void backPressConfirm(){
        finish();
    }

    /**
     * Button handler for the code form. A code such as "123" is refused with a dialog, while
     * "1234" or longer is sent. The task reads the field again when it runs, together with the
     * login from the first form.
     */
    public void userRegisterActivateCode(View view){
        EditText verifyCodeText = (EditText) findViewById(R.id.register_activateCode);
        String verifyCode       = verifyCodeText.getText().toString();

        if(verifyCode.length() < 4){
            AlertDialog.Builder builder = new AlertDialog.Builder(RegisterActivity.this);
            builder.setTitle("");
            builder.setMessage("Kod potwierdzający musi mieć co najmniej 4 znaki. Wprowadź go ponownie.");
            builder.setPositiveButton("OK", null);
            builder.create().show();
        }else{
            WebServiceRegisterCodeHandler servCall = new WebServiceRegisterCodeHandler();
            servCall.execute(apiURL);
        }
    }


    /**
     * Opens CouponsActivity with the session data from the login response. "Mode" is always
     * "Advert" and "saveLogin" is always true.
     */
    public void openDiscountsActivity(String AccessToken, String Login, Integer Points){
        Intent intent = new Intent(this, CouponsActivity.class);
        intent.putExtra("AccessToken",AccessToken);
        intent.putExtra("Mode","Advert");
        intent.putExtra("Login", Login);
        intent.putExtra("Points", Points);
        intent.putExtra("saveLogin", true);
        this.startActivity(intent);
        // Calls the superclass back handling instead of this class's override. The activity
        // therefore closes without the SMS-wait dialogs, even though waitToSMS is still true.
        super.onBackPressed();
    }

    /**
     * Final step. Logs in with the login and password typed in the first form, once the SMS code
     * has been accepted.
     */
    private class WebServiceLoginHandler extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                URL url = new URL(params[0]);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                // Waits up to 15 s to connect and 10 s for each read before failing into the
                // catch.
                urlConnection.setReadTimeout(10000);
                urlConnection.setConnectTimeout(15000);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type","application/json");
                urlConnection.setRequestMethod("POST");

                //Creating Json object
                final JSONObject vars = new JSONObject();

                vars.put("options"			, "login");
                vars.put("login"			, ((EditText) findViewById(R.id.register_login)).getText().toString());
                vars.put("password"			, ((EditText) findViewById(R.id.register_password)).getText().toString());
                vars.put("appVersion"		, "1.6.0");

                //Connect
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(urlConnection.getOutputStream(),"UTF-8"));
                writer.write(vars.toString());
                // Closing the writer flushes the JSON body. getResponseCode below then waits for
                // the server's reply.
                writer.close();

                if(urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK){
                    InputStream responseStream = new BufferedInputStream(urlConnection.getInputStream());
                    String response = JSONAction.streamToString(responseStream);
                    return response;
                }else{
                    throw new Exception("Bad Request");
                }

            }
            catch (Exception e) {
                PointsActions.noServerConnect(RegisterActivity.this);
                Log.d(LoginActivity.class.getSimpleName(), e.toString());
            }
            return null;
        }

        @Override
        protected void onPostExecute(String response) {
            try {
                JSONObject jsonObj = new JSONObject(response);

                Boolean status 		 = jsonObj.optBoolean("status"		, false);

                if(status){
                    String AccessToken 	 = jsonObj.optString("AccessToken"	, ""   );
                    String Login		 = jsonObj.optString("Login"		, ""   );
                    // Missing fields fall back to an empty token or login and zero points.
                    Integer Points		 = jsonObj.optInt("Points"			, 0    );

                    openDiscountsActivity(AccessToken, Login, Points);
                }else{
                    Boolean blocked		 = jsonObj.optBoolean("blocked"		, false);
                    if(blocked){
                        String blockedInfo = jsonObj.optString("blockedInfo", "");
                        AlertDialog.Builder builder = new AlertDialog.Builder(RegisterActivity.this);
                        builder.setTitle("");
                        builder.setMessage(blockedInfo);
                        builder.setPositiveButton("OK", null);
                        builder.create().show();
                    }
                }
            }catch (Exception e){
                Log.d(LoginActivity.class.getSimpleName(), e.toString());
            }
        }
    }

    /**
     * Middle step. Sends the login together with the SMS code and, if the server accepts them,
     * starts WebServiceLoginHandler.
     */
    private class WebServiceRegisterCodeHandler extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                URL url = new URL(params[0]);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setReadTimeout(10000);
                urlConnection.setConnectTimeout(15000);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type","application/json");
                urlConnection.setRequestMethod("POST");

                //Creating Json object
                final JSONObject vars = new JSONObject();

                vars.put("options"			, "userRegisterCode");
                vars.put("login"			, ((EditText) findViewById(R.id.register_login)).getText().toString());
                vars.put("activateCode"		, ((EditText) findViewById(R.id.register_activateCode)).getText().toString());
                vars.put("appVersion"		, "1.6.0");

                //Connect
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(urlConnection.getOutputStream(),"UTF-8"));
                writer.write(vars.toString());
                writer.close();

                if(urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK){
                    InputStream responseStream = new BufferedInputStream(urlConnection.getInputStream());
                    String response = JSONAction.streamToString(responseStream);
                    return response;
                }else{
                    throw new Exception("Bad Request");
                }

            }
            catch (Exception e) {
                PointsActions.noServerConnect(RegisterActivity.this);
                Log.d(LoginActivity.class.getSimpleName(), e.toString());
            }
            return null;
        }

        @Override
        protected void onPostExecute(String response) {
            try {
                JSONObject jsonObj = new JSONObject(response);
                registerInfo(jsonObj.getBoolean("status"), jsonObj.getString("info"));
            }catch (Exception e){
                TextView loginInfoText = (TextView) findViewById(R.id.loginInfoText);
                loginInfoText.setText("Błędne dane logowania");
                Log.d(LoginActivity.class.getSimpleName(), e.toString());
            }
        }

        /**
         * On success, chains straight into the login request. Otherwise shows the server's "info"
         * message and keeps the code form open for another try.
         */
        public void registerInfo(Boolean register_status, String register_info){
            if(register_status){
                WebServiceLoginHandler servCall = new WebServiceLoginHandler();
                servCall.execute(apiURL);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(RegisterActivity.this);
                builder.setMessage(register_info);
                builder.setTitle("");
                builder.setPositiveButton("OK", null);
                builder.create().show();
            }
        }
    }

    /**
     * First step. Posts the registration form, with the progress dialog shown for the whole
     * request.
     */
    private class WebServiceRegisterHandler extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            pd.setMessage("Trwa tworzenie konta ...");
            pd.show();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                URL url = new URL(params[0]);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setReadTimeout(10000);
                urlConnection.setConnectTimeout(15000);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type","application/json");
                urlConnection.setRequestMethod("POST");

                //Creating Json object
                final JSONObject vars = new JSONObject();

                vars.put("options"			, "userRegister");
                // Each value is read from its view when the task runs, so the request carries the
                // form as it stands at that moment.
                vars.put("login"			, ((EditText) findViewById(R.id.register_login)).getText().toString());
                vars.put("password"			, ((EditText) findViewById(R.id.register_password)).getText().toString());
                vars.put("password2"		, ((EditText) findViewById(R.id.register_password)).getText().toString());
                vars.put("ZIP"				, ((EditText) findViewById(R.id.register_ZIP)).getText().toString());
                vars.put("refPhone"			, ((EditText) findViewById(R.id.register_refPhone)).getText().toString());
                // Checkbox states are stored in the JSON as booleans, not strings.
                vars.put("acceptRegulations", ((CheckBox) findViewById(R.id.register_acceptReg)).isChecked());
                vars.put("acceptMarketing"	, ((CheckBox) findViewById(R.id.register_acceptMarketing)).isChecked());
                vars.put("appVersion"		, "1.6.0");

                //Connect
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(urlConnection.getOutputStream(),"UTF-8"));
                writer.write(vars.toString());
                writer.close();

                if(urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK){
                    InputStream responseStream = new BufferedInputStream(urlConnection.getInputStream());
                    String response = JSONAction.streamToString(responseStream);
                    return response;
                }else{
                    throw new Exception("Bad Request");
                }

            }
            catch (Exception e) {
                PointsActions.noServerConnect(RegisterActivity.this);
                Log.d(LoginActivity.class.getSimpleName(), e.toString());
            }
            return null;
        }

        @Override
        protected void onPostExecute(String response) {
            pd.hide();
            try {
                pd.hide();
                // On a failed request doInBackground returns null after noServerConnect has run.
                // In that case nothing is parsed and only the dialog is hidden.
                if(response!=null) {
                    JSONObject jsonObj = new JSONObject(response);
                    registerInfo(jsonObj.getBoolean("status"), jsonObj.getString("info"));
                }
            }catch (Exception e){
                TextView loginInfoText = (TextView) findViewById(R.id.loginInfoText);
                loginInfoText.setText("Błędne dane logowania");
                Log.d(LoginActivity.class.getSimpleName(), e.toString());
            }
        }

        /**
         * On success, hides the first form, shows the code form and sets waitToSMS, so leaving now
         * needs confirmation. On failure, shows the server's "info" text and keeps the first form
         * for correction.
         */
        public void registerInfo(Boolean register_status, String register_info){
            if(register_status){
                LinearLayout registerLayout1 = (LinearLayout) findViewById(R.id.registerForm1);
                LinearLayout registerLayout2 = (LinearLayout) findViewById(R.id.registerForm2);

                registerLayout1.setVisibility(View.GONE);
                registerLayout2.setVisibility(View.VISIBLE);
                waitToSMS = true;
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(RegisterActivity.this);
                builder.setTitle("");
                builder.setMessage(register_info);
                builder.setPositiveButton("OK", null);
                builder.create().show();
            }
        }
    }
}
