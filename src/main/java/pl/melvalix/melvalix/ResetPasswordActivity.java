/*
 * Runs a two-step password reset against one JSON endpoint. Step one posts the login and the new
 * password. On success it swaps the first form for a code form and marks the screen as waiting for
 * an SMS. Step two posts the entered code along with the rules-acceptance flag. When the server
 * confirms it, the OK button starts a login request with the same fields, and a successful login
 * opens HomeActivity. The tasks share the acceptReg and waitToSMS fields, and step two's form only
 * appears after step one succeeds.
 */
package pl.melvalix.melvalix;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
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
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class ResetPasswordActivity extends AppCompatActivity {

    /**
     * Shown and hidden only by the step-one task; the code and login requests run without it.
     */
    private ProgressDialog pd;
    /**
     * Every request here posts to this single URL, and the "options" field in the JSON body
     * selects the server action.
     */
    private String apiURL = PointsActions.apiURL;
    /**
     * Copied from the server's step-one reply; when true, the code step proceeds even with the
     * checkbox unticked.
     */
    private Boolean acceptReg = false;

    /**
     * Set once step one succeeds; while true, onBackPressed asks twice before finishing.
     */
    private Boolean waitToSMS = false;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);
        pd = new ProgressDialog(this);
        // The same view id is later read as a CheckBox, so this text is the checkbox label and
        // part of it becomes a link.
        TextView acceptRegResetPassword = findViewById(R.id.register_acceptRegResetPassword);
        SpannableString ss = new SpannableString(acceptRegResetPassword.getText());
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                // Opens the rules PDF under PointsActions.homeURL in whatever app handles it.
                Uri uri = Uri.parse(PointsActions.homeURL + "/Regulamin_programu_punkty_rabatowe.pdf");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // Replaces the data set by the constructor and adds an explicit MIME type, so only
                // apps declaring application/pdf match.
                intent.setDataAndType(uri, "application/pdf");
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Without the catch, a device with no PDF handler would crash on startActivity.
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No app on the device opens PDF documents.
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Keeps the span's link colour from the default drawing but removes the underline.
                ds.setUnderlineText(false);
            }
        };
        // Offsets are character indices into the label text with an exclusive end, so characters
        // 183 through 192 (ten characters) are clickable; a label shorter than 193 characters
        // makes setSpan throw.
        ss.setSpan(clickableSpan, 183, 193, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        acceptRegResetPassword.setText(ss);
        // Without LinkMovementMethod the ClickableSpan would never receive taps.
        acceptRegResetPassword.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Takes a View so it can serve as a click handler. The button is re-enabled by a one-second
     * timer, not when the request finishes, so a second request can start while the first is still
     * running.
     */
    public void userResetPassword(View v) {
        final Button resetButton = findViewById(R.id.rp_button);
        resetButton.setEnabled(false);
        // A Handler created here binds to the current thread's looper, so the re-enable runs on
        // the UI thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                resetButton.setEnabled(true);
            }
        }, 1000);
        new WebServiceUserPasswordResetHandler().execute(apiURL);
    }

    public void userResetPasswordActivateCode(View v) {
        EditText activateCode = findViewById(R.id.rp_register_activateCode);
        // Counts characters only: "123" shows the dialog and sends nothing, while "1234" or longer
        // goes on to the acceptance check.
        if(activateCode.getText().toString().length() < 4) {
            AlertDialog.Builder adb = new AlertDialog.Builder(ResetPasswordActivity.this);
            adb.setTitle("");
            adb.setMessage("Kod potwierdzający musi mieć co najmniej 4 znaki. Wprowadź go ponownie.");
            adb.setPositiveButton("OK", null);
            adb.create().show();
        } else {
            CheckBox checkBox = findViewById(R.id.register_acceptRegResetPassword);
            Boolean acceptRegChecked = checkBox.isChecked();
            // Either the server already reported acceptance in step one, or the user ticked the
            // box now.
            if(acceptReg || acceptRegChecked) {
                // The request starts before the button is disabled; the button comes back after
                // 2000 ms regardless of the result.
                new WebServiceResetPasswordCodeHandler().execute(apiURL);
                final Button codeButton = findViewById(R.id.rp_button2);
                codeButton.setEnabled(false);
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        codeButton.setEnabled(true);
                    }
                }, 2000);
            } else {
                AlertDialog.Builder adb = new AlertDialog.Builder(ResetPasswordActivity.this);
                adb.setTitle("");
                adb.setMessage("Aby zrestartować hasło należy zaznaczyć, że zapoznałem/am się z regulaminem oraz Polityką Prywatności");
                adb.setPositiveButton("OK", null);
                adb.create().show();
            }
        }
    }

    /**
     * Step one: asks the server to start a reset for the entered login and new password.
     */
    private class WebServiceUserPasswordResetHandler extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            pd.setMessage("Proszę czekać ...");
            pd.show();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                URL urlReq = new URL(params[0]);
                HttpURLConnection urlConnection = (HttpURLConnection) urlReq.openConnection();
                // Read timeout is 10 s and connect timeout 15 s; exceeding either throws into the
                // catch below.
                urlConnection.setReadTimeout(10000 /* milliseconds */);
                urlConnection.setConnectTimeout(15000 /* milliseconds */);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestMethod("POST");
                JSONObject user = new JSONObject();
                user.put("options", "userPasswordReset");
                user.put("login", ((EditText) findViewById(R.id.rp_register_login)).getText().toString());
                user.put("password", ((EditText) findViewById(R.id.rp_register_password)).getText().toString());
                // password2 is filled from the same rp_register_password field as password.
                user.put("password2", ((EditText) findViewById(R.id.rp_register_password)).getText().toString());
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8"));
                writer.write(user.toString());
                // Closing the writer flushes the body; getResponseCode then completes the exchange
                // and blocks until the status arrives.
                writer.close();
                int respCode = urlConnection.getResponseCode();
                if (respCode == HttpURLConnection.HTTP_OK) {
                    return JSONAction.streamToString(new BufferedInputStream(urlConnection.getInputStream()));
                } else {
                    // Routes a non-200 status through the same catch as a network failure.
                    throw new Exception("Bad Request");
                }
            } catch (Exception e) {
                PointsActions.noServerConnect(ResetPasswordActivity.this);
                Log.d(ResetPasswordActivity.class.getSimpleName(), e.toString());
            }
            return null;
        }

        /**
         * A null response leaves the form unchanged with no dialog here. A reply missing status,
         * info or acceptReg makes getBoolean or getString throw, which shows the generic
         * connection dialog.
         */
        protected void onPostExecute(String response) {
            pd.hide();
            try {
                pd.hide();
                if (null != response) {
                    JSONObject jResponse = new JSONObject(response);
                    // The acceptReg argument passed here, not the field, decides the checkbox; the
                    // field is updated only after this call.
                    resetPasswordInfo(jResponse.getBoolean("status"), jResponse.getString("info"), jResponse.getBoolean("acceptReg"));
                    acceptReg = jResponse.getBoolean("acceptReg");
                }
            } catch (Exception e) {
                resetPasswordInfo(false, "Nieznany błąd, sprawdź czy masz połączenie z internetem",false);
                Log.d(LoginActivity.class.getSimpleName(), e.toString());
            }
        }

        /**
         * On success it shows the code form and reveals the checkbox only when the server says the
         * rules are not yet accepted. On failure it shows the server's info text in a dialog.
         */
        public void resetPasswordInfo(Boolean status, String info, Boolean acceptReg) {
            if(status) {
                CheckBox checkBox = findViewById(R.id.register_acceptRegResetPassword);
                if(!acceptReg) {
                    checkBox.setVisibility(View.VISIBLE);
                }
                LinearLayout registerForm1 = findViewById(R.id.rp_registerForm1);
                LinearLayout registerForm2 = findViewById(R.id.rp_registerForm2);
                registerForm1.setVisibility(View.GONE);
                registerForm2.setVisibility(View.VISIBLE);
                waitToSMS = true;
            } else {
                AlertDialog.Builder adb = new AlertDialog.Builder(ResetPasswordActivity.this);
                adb.setTitle("");
                adb.setMessage(info);
                adb.setPositiveButton("OK", null);
                adb.create().show();
            }
        }
    }

    /**
     * Step two: sends the SMS code to finish the reset.
     */
    private class WebServiceResetPasswordCodeHandler extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {}

        @Override
        protected String doInBackground(String... params) {
            try {
                URL urlReq = new URL(params[0]);
                HttpURLConnection urlConnection = (HttpURLConnection) urlReq.openConnection();
                urlConnection.setReadTimeout(10000 /* milliseconds */);
                urlConnection.setConnectTimeout(15000 /* milliseconds */);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestMethod("POST");
                JSONObject user = new JSONObject();
                user.put("options", "userResetPasswordCode");
                user.put("login", ((EditText) findViewById(R.id.rp_register_login)).getText().toString());
                user.put("password", ((EditText) findViewById(R.id.rp_register_password)).getText().toString());
                user.put("activateCode", ((EditText) findViewById(R.id.rp_register_activateCode)).getText().toString());
                user.put("appVersion", "1.6.0");
                CheckBox checkBox = findViewById(R.id.register_acceptRegResetPassword);
                // Sends the checkbox state even when the acceptReg field was what let this step
                // run, so an unticked box sends false.
                user.put("acceptReg", checkBox.isChecked());
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8"));
                writer.write(user.toString());
                writer.close();
                int respCode = urlConnection.getResponseCode();
                if (respCode == HttpURLConnection.HTTP_OK) {
                    return JSONAction.streamToString(new BufferedInputStream(urlConnection.getInputStream()));
                } else {
                    throw new Exception("Bad Request");
                }
            } catch (Exception e) {
                PointsActions.noServerConnect(ResetPasswordActivity.this);
                Log.d(LoginActivity.class.getSimpleName(), e.toString());
            }
            return null;
        }

        /**
         * A null or unparsable response, or one missing status or info, ends in the catch and only
         * sets the loginInfoText message.
         */
        protected void onPostExecute(String response) {
            try {
                JSONObject jResponse = new JSONObject(response);
                resetPasswordInfo(jResponse.getBoolean("status"), jResponse.getString("info"));
            } catch (Exception e) {
                ((TextView) findViewById(R.id.loginInfoText)).setText("Błędne dane logowania");
                Log.d(LoginActivity.class.getSimpleName(), e.toString());
            }
        }

        /**
         * On success, the OK button logs in with the same login and password fields. On failure,
         * the code field is cleared so the user can type it again.
         */
        public void resetPasswordInfo(Boolean status, String info) {
            AlertDialog.Builder adb = new AlertDialog.Builder(ResetPasswordActivity.this);
            adb.setMessage(info);
            if(status) {
                adb.setTitle("OK");
                adb.setPositiveButton("OK", new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        new WebServiceLoginHandler().execute(apiURL);
                    }
                });
            } else {
                ((TextView)findViewById(R.id.rp_register_activateCode)).setText("");
                adb.setTitle("");
                adb.setPositiveButton("OK", null);
            }
            adb.create().show();
        }
    }

    /**
     * Finishes at once unless waitToSMS is set; otherwise it asks a question first.
     */
    @Override
    public void onBackPressed() {
        if(waitToSMS) {
            AlertDialog.Builder adb = new AlertDialog.Builder(ResetPasswordActivity.this);
            adb.setTitle("Pytanie");
            adb.setMessage("Trwa oczekiwanie na SMS z kodem, jeśli zamkniesz to okno przerwiesz proces resetu hasła. Czy chcesz zaczekać na sms?");
            adb.setPositiveButton("Zaczekaj", null);
            // Choosing "Nie" opens a second question. Only that dialog's neutral button finishes
            // the activity, and both positive buttons just close the dialog.
            adb.setNeutralButton("Nie", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    AlertDialog.Builder adb = new AlertDialog.Builder(ResetPasswordActivity.this);
                    adb.setTitle("Pytanie");
                    adb.setMessage("Czy na pewno chcesz przerwać proces resetu hasła?");
                    adb.setPositiveButton("Chce poczekać na smsa aby dokończyć reset hasła", null);
                    adb.setNeutralButton("Chce zrezygnować z resetu hasła", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            backPressConfirm();
                        }
                    });
                    adb.create().show();
                }
            });
            adb.create().show();
        } else {
            backPressConfirm();
        }
    }

    public void backPressConfirm() {
        finish();
    }

    /**
     * Hands the session data from the login reply to HomeActivity, with saveLogin always true.
     */
    public void openDiscountsActivity(String accessToken, String login, Integer points) {
        Intent intent = new Intent(this, HomeActivity.class);
        intent.putExtra("AccessToken", accessToken);
        intent.putExtra("Login", login);
        intent.putExtra("Points", points);
        intent.putExtra("saveLogin", true);
        startActivity(intent);
        // Calling super skips this class's onBackPressed override, so the activity closes without
        // the waitToSMS questions.
        super.onBackPressed();
    }

    /**
     * Logs in with the reset credentials after step two succeeds.
     */
    private class WebServiceLoginHandler extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            getSharedPreferences("Options", Context.MODE_PRIVATE);
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                URL urlReq = new URL(params[0]);
                HttpURLConnection urlConnection = (HttpURLConnection) urlReq.openConnection();
                urlConnection.setReadTimeout(10000 /* milliseconds */);
                urlConnection.setConnectTimeout(15000 /* milliseconds */);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestMethod("POST");
                JSONObject user = new JSONObject();
                user.put("options", "login");
                user.put("login", ((EditText) findViewById(R.id.rp_register_login)).getText().toString());
                user.put("password", ((EditText) findViewById(R.id.rp_register_password)).getText().toString());
                user.put("appVersion", "1.6.0");
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8"));
                writer.write(user.toString());
                writer.close();
                int respCode = urlConnection.getResponseCode();
                if (respCode == HttpURLConnection.HTTP_OK) {
                    return JSONAction.streamToString(new BufferedInputStream(urlConnection.getInputStream()));
                } else {
                    throw new Exception("Bad Request");
                }
            } catch (Exception e) {
                PointsActions.noServerConnect(ResetPasswordActivity.this);
                Log.d(LoginActivity.class.getSimpleName(), e.toString());
            }
            return null;
        }

        protected void onPostExecute(String response) {
            try {
                JSONObject jResponse = new JSONObject(response);
                // The opt methods return defaults instead of throwing, so a reply without status
                // falls through to the blocked check, and a missing Points value becomes 0.
                if (jResponse.optBoolean("status", false)) {
                    openDiscountsActivity(jResponse.optString("AccessToken"), jResponse.optString("Login"), jResponse.optInt("Points", 0));
                } else if (jResponse.optBoolean("blocked", false)) {
                    String blockedInfo = jResponse.optString("blockedInfo");

                    AlertDialog.Builder adb = new AlertDialog.Builder(ResetPasswordActivity.this);
                    adb.setTitle("");
                    adb.setMessage(blockedInfo);
                    adb.setPositiveButton("OK", null);
                    adb.create().show();
                }
            } catch (Exception e) {
                Log.d(LoginActivity.class.getSimpleName(), e.toString());
            }
        }
    }
}
