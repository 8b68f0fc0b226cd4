/*
 * Shows the app's start screen, signs the user in against a JSON web service, and hands the
 * session to CouponsActivity. onCreate either jumps straight to CouponsActivity with a stored
 * access token or shows the start buttons, and asks the server in the background which login mode
 * to use. showLoginPage, hideLoginPage and hideAll switch one set of views between the start, form
 * and blank states, and keep inLogin in step so onBackPressed and onResume know which state is on
 * screen. A login POST may answer with a PIN request, which opens a dialog whose input a second
 * task resends with the same credentials; success in either task ends in openDiscountsActivity.
 */
package pl.melvalix.melvalix;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * The AsyncTask inner classes post JSON to the API and handle the reply on the UI thread; the flag
 * fields below are shared between them and the lifecycle methods.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * Copied from PointsActions.apiURL when the activity object is built; the two login tasks
     * receive it as their URL argument.
     */
    private String apiURL = PointsActions.apiURL;
    /**
     * createThis is true only between onCreate and the first onResume. inLogin is true while the
     * login form or the blank screen is showing. newLoginVisibility holds the value the last show
     * or hide call read from PointsActions.getNewLoginVisibility, and is sent as newLoginMode.
     */
    Boolean createThis = false, inLogin = false, newLoginVisibility = false;

    /**
     * The PIN typed in the authorisation dialog; it is written when the dialog is confirmed and
     * read by WebServiceLoginWithPINHandler as loginPIN.
     */
    private String PIN_Text = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        PointsActions.generateDeviceId(this);
        PointsActions.getVisibleOptionsFromServer( this);


        TextView textViewFormattingForRegulationsInfo = findViewById(R.id.regulationsInfoText);
        // Wraps the layout's text so a click target can be attached to part of it.
        SpannableString ss = new SpannableString(textViewFormattingForRegulationsInfo.getText());
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                // The rules PDF opens in whatever app handles application/pdf. With no such app,
                // nothing opens.
                Uri page = Uri.parse(PointsActions.homeURL + "/Regulamin_programu_punkty_rabatowe.pdf");
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(page, "application/pdf");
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
                // Keeps the link colour from the paint but drops the default underline.
                ds.setUnderlineText(false);
            }
        };

        // The characters from index 24 up to, but not including, 33 (nine characters) become the
        // link; if the layout text changes, these offsets must move with it.
        ss.setSpan(clickableSpan, 24, 33, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textViewFormattingForRegulationsInfo.setText(ss);
        // Without LinkMovementMethod the TextView does not pass touches on to the ClickableSpan.
        textViewFormattingForRegulationsInfo.setMovementMethod(LinkMovementMethod.getInstance());

        // Auto-login path. When saveLogin is stored as true, the saved AccessToken is sent on with
        // an empty login and empty points; an absent token gives the empty string. The checkbox is
        // ticked first because openDiscountsActivity copies its state into the saveLogin extra.
        SharedPreferences pref = getSharedPreferences("Options", MODE_PRIVATE);
        boolean saveLoginOption = pref.getBoolean("saveLogin", false);
            if (saveLoginOption) {
                ((CheckBox)findViewById(R.id.saveLoginData)).setChecked(true);
                String AccessToken = pref.getString("AccessToken", "");
                openDiscountsActivity(AccessToken, "", "");
                // hideAll runs after startActivity, leaving a blank screen with inLogin set behind
                // CouponsActivity.
                hideAll();
            } else {
                hideLoginPage();
            }

        // Runs on the auto-login path too; when the reply arrives, it updates the stored options
        // and the start buttons.
        new WebServiceGetVisibleOptionsAndShowHideButtonHandler().execute(apiURL);

        // Lets the first onResume, which follows right after onCreate, tell itself apart from
        // later returns.
        createThis = true;
    }

    @Override
    public void onResume() {
        super.onResume();

        SharedPreferences pref = getSharedPreferences("Options", MODE_PRIVATE);
        boolean saveLoginOption = pref.getBoolean("saveLogin", false);
        // On a later return with a saved login, the activity is left by going back. If the form or
        // blank screen is up (inLogin true), the first onBackPressed only runs hideLoginPage, so
        // the second call is the one that reaches super.onBackPressed. Any exception from the
        // second call is swallowed.
        if (!createThis) {
            if (saveLoginOption) {
                onBackPressed();
                try {
                    onBackPressed();
                } catch (Exception e) {

                }

            }
        } else {
            // The first resume after onCreate resets the screen to the start buttons and clears
            // createThis, so the branch above applies from then on.
            hideLoginPage();
            createThis = false;
        }
    }

    @Override
    public void onBackPressed() {
        // Back while the form or blank state is showing returns to the start buttons instead of
        // closing the activity.
        if (inLogin) {
            hideLoginPage();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Takes a View so it can serve as a click handler; the task reads the login and password
     * fields itself.
     */
    public void loginToDiscounts(View view) {
        new WebServiceLoginHandler().execute(apiURL);
    }

    /**
     * Builds and shows a numeric PIN dialog titled with the server's info text. Confirming stores
     * the input in PIN_Text and starts WebServiceLoginWithPINHandler. Input under 4 characters
     * instead shows an error whose OK reopens this same dialog with the same info. Example: "123"
     * has length 3, so the error appears and no request is sent.
     */
    private void addPINWindows(String info) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Autoryzacja");

        final EditText input = new EditText(this);
        TextView infoText = new TextView(this);
        infoText.setText(info);
        infoText.setPadding(40,40, 40,40);
        infoText.setGravity(Gravity.CENTER);
        infoText.setTextSize(18);
        infoText.setTypeface(null, Typeface.BOLD);
        infoText.setTextColor(Color.parseColor("#008577"));
        // Number-only keyboard; length is the only check made before sending.
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        builder.setCustomTitle(infoText);
        builder.setView(input);

        builder.setPositiveButton("POTWIERDŹ", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The input is kept in the shared field rather than passed to the task, which
                // reads it during its background work.
                PIN_Text = input.getText().toString();
                if (PIN_Text.length() < 4) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                    builder.setTitle("");
                    builder.setMessage("Kod potwierdzający musi mieć co najmniej 4 znaki. Wprowadź go ponownie.");
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Opens a fresh dialog with the original info text, so the earlier
                            // input is not kept.
                            addPINWindows(info);

                        }
                    });
                    builder.create().show();

                } else {
                    new WebServiceLoginWithPINHandler().execute(apiURL);
                }

            }
        });
        // Cancel closes the dialog without a request, and the form stays as it was.
        builder.setNeutralButton("Anuluj", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * Starts CouponsActivity in Advert mode with the token, login and points, plus the saveLogin
     * checkbox state at this moment. inLogin is cleared so back handling treats the screen as the
     * start state.
     */
    public void openDiscountsActivity(String AccessToken, String Login, String Points) {
        inLogin = false;
        CheckBox loginCheckBox = (CheckBox) findViewById(R.id.saveLoginData);
        boolean loginState = loginCheckBox.isChecked();

        Intent loginIntent = new Intent(this, CouponsActivity.class);
        loginIntent.putExtra("Mode", "Advert");
        loginIntent.putExtra("AccessToken", AccessToken);
        loginIntent.putExtra("Login", Login);
        loginIntent.putExtra("Points", Points);

        loginIntent.putExtra("saveLogin", loginState);

        startActivity(loginIntent);
    }

    /**
     * Does the same launch as openDiscountsActivity after PointsActions.demoLoginSendEmail, but
     * with DEMO as token and login, empty points, and saveLogin set true regardless of the
     * checkbox.
     */
    public void openDiscountsDemoActivity(View view) { //Demowanie
        PointsActions.demoLoginSendEmail();
        String AccessToken = "DEMO", Login = "DEMO", Points = "";
        inLogin = false;

        boolean loginState = true;

        Intent loginIntent = new Intent(this, CouponsActivity.class);
        loginIntent.putExtra("Mode", "Advert");
        loginIntent.putExtra("AccessToken", AccessToken);
        loginIntent.putExtra("Login", Login);
        loginIntent.putExtra("Points", Points);

        loginIntent.putExtra("saveLogin", loginState);

        startActivity(loginIntent);
    }

    public void registerUser(View view) {
        Intent registerIntent = new Intent(this, RegisterActivity.class);
        startActivity(registerIntent);
    }

    public void resetUserPassword(View view) {
        Intent resetPassword = new Intent(this, ResetPasswordActivity.class);
        startActivity(resetPassword);
    }

    public void license(View view) {
        Intent licenseIntent = new Intent(this, LicensesActivity.class);
        startActivity(licenseIntent);
    }

    /**
     * Turns the start screen into the login form, laid out by PointsActions.getNewLoginVisibility.
     * In that mode the login field gets focus, the keyboard opens and the regulations text shows.
     * Otherwise the reset-password button, advert text and second row appear instead. Sets inLogin
     * so that back returns to the start screen.
     */
    public void showLoginPage(View view) {
        newLoginVisibility = PointsActions.getNewLoginVisibility(this);

        Button registerButton, loginButton, demoButton, registerDemo;
        Button resetUserPassword;
        LinearLayout linearLayout, linear2, linear3;
        TextView advertText, loginInfo, copyrightText, textView30, loginLayoutViewText, regulationsInfoText;
        Button login_license;

        registerButton = (Button) findViewById(R.id.registerButton);
        loginButton = (Button) findViewById(R.id.loginButtonStart);
        demoButton = (Button) findViewById(R.id.demoButton);
        registerDemo = (Button) findViewById(R.id.registerButton);
        resetUserPassword = (Button) findViewById(R.id.resetUserPassword);
        linearLayout = (LinearLayout) findViewById(R.id.loginLinear1);
        linear2 = (LinearLayout) findViewById(R.id.loginLinear2);
        linear3 = (LinearLayout) findViewById(R.id.loginLinear3);
        advertText = (TextView) findViewById(R.id.textView22);
        loginInfo = (TextView) findViewById(R.id.loginInfoText);
        login_license = (Button) findViewById(R.id.login_license);
        copyrightText = (TextView) findViewById(R.id.textView2);
        textView30 = (TextView) findViewById(R.id.textView30);
        loginLayoutViewText = (TextView) findViewById(R.id.loginLabelViewText);
        regulationsInfoText = (TextView) findViewById(R.id.regulationsInfoText);

        // Visibility
        copyrightText.setVisibility(View.VISIBLE);
        try {

            // Example: in the new login mode the start button gets layout weight 50, otherwise 5.
            // Any failure here is ignored so the visibility changes below still run.
            float weightForm = newLoginVisibility ? 50 : 5;

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, weightForm);
            loginButton.setLayoutParams(params);
        } catch (Exception ex){

        }
        textView30.setVisibility(View.VISIBLE);
        // The start button is hidden in the form; its weight only matters once hideLoginPage shows
        // it again.
        loginButton.setVisibility(View.GONE);
        linearLayout.setVisibility(View.VISIBLE);

        linear3.setVisibility(View.VISIBLE);
        loginInfo.setVisibility(View.VISIBLE);

        login_license.setVisibility(View.VISIBLE);
        demoButton.setVisibility(View.GONE);
        // The field label changes wording between the new and old login modes.
        loginLayoutViewText.setText(newLoginVisibility ? "Numer tel." : "Login (tel.)");

        if (!newLoginVisibility) {
            registerButton.setVisibility(View.GONE);
            registerDemo.setVisibility(View.VISIBLE);
            resetUserPassword.setVisibility(View.VISIBLE);
            advertText.setVisibility(View.VISIBLE);
            linear2.setVisibility(View.VISIBLE);
            regulationsInfoText.setVisibility(View.GONE);
        } else {
            // Focus goes to the login field before showKeyboard, so the keyboard targets it.
            EditText loginText = (EditText) findViewById(R.id.loginText);
            loginText.requestFocus();
            showKeyboard(LoginActivity.this);

            regulationsInfoText.setVisibility(View.VISIBLE);
        }
        inLogin = true;
    }

    /**
     * Restores the start state: start and register buttons shown, form rows and info texts gone,
     * and the demo button shown only when the new login mode is off. Clears inLogin.
     */
    public void hideLoginPage() {
        newLoginVisibility = PointsActions.getNewLoginVisibility(this);
        Button registerButton, loginButton, demoButton, registerDemo;
        Button resetUserPassword;
        LinearLayout linearLayout, linear2, linear3;
        TextView advertText, loginInfo, copyrightText, textView30, regulationsInfoText;
        Button login_license;

        registerButton = (Button) findViewById(R.id.registerButton);
        loginButton = (Button) findViewById(R.id.loginButtonStart);
        resetUserPassword = (Button) findViewById(R.id.resetUserPassword);
        demoButton = (Button) findViewById(R.id.demoButton);
        registerDemo = (Button) findViewById(R.id.registerButton);
        linearLayout = (LinearLayout) findViewById(R.id.loginLinear1);
        linear2 = (LinearLayout) findViewById(R.id.loginLinear2);
        linear3 = (LinearLayout) findViewById(R.id.loginLinear3);
        advertText = (TextView) findViewById(R.id.textView22);
        loginInfo = (TextView) findViewById(R.id.loginInfoText);
        login_license = (Button) findViewById(R.id.login_license);
        copyrightText = (TextView) findViewById(R.id.textView2);
        textView30 = (TextView) findViewById(R.id.textView30);
        regulationsInfoText = (TextView) findViewById(R.id.regulationsInfoText);

        // Visibility
        login_license.setVisibility(View.VISIBLE);
        copyrightText.setVisibility(View.VISIBLE);
        textView30.setVisibility(View.VISIBLE);

        registerButton.setVisibility(View.VISIBLE);
        loginButton.setVisibility(View.VISIBLE);
        linearLayout.setVisibility(View.GONE);
        linear2.setVisibility(View.GONE);
        linear3.setVisibility(View.GONE);
        advertText.setVisibility(View.GONE);
        loginInfo.setVisibility(View.GONE);
        registerDemo.setVisibility(View.GONE);
        resetUserPassword.setVisibility(View.GONE);
        regulationsInfoText.setVisibility(View.GONE);
        if (newLoginVisibility) {
            demoButton.setVisibility(View.GONE);
        } else {
            demoButton.setVisibility(View.VISIBLE);
        }
        inLogin = false;
    }

    /**
     * Forces the soft keyboard open with toggleSoftInput. A null InputMethodManager skips the
     * toggle, and every exception is caught, so callers never see one.
     */
    public static void showKeyboard(Activity activity) {
        try {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            //Find the currently focused view, so we can grab the correct window token from it.
            View view = activity.getCurrentFocus();
            //If no view currently has focus, create a new one, just so we can grab a window token from it
            if (view == null) {
                view = new View(activity);
            }
            if (imm != null)
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        } catch (Exception e) {
        }
    }

    /**
     * Hides every start and form view, leaving a blank screen while auto-login moves on.
     */
    public void hideAll() {
        Button registerButton, loginButton, demoButton, registerDemo, resetUserPassword;
        LinearLayout linearLayout, linear2, linear3;
        TextView advertText, loginInfo, copyrightText, textView30, regulationsInfoText;
        Button login_license;


        registerButton = (Button) findViewById(R.id.registerButton);
        loginButton = (Button) findViewById(R.id.loginButtonStart);
        demoButton = (Button) findViewById(R.id.demoButton);
        registerDemo = (Button) findViewById(R.id.registerButton);
        resetUserPassword = (Button) findViewById(R.id.resetUserPassword);
        linearLayout = (LinearLayout) findViewById(R.id.loginLinear1);
        linear2 = (LinearLayout) findViewById(R.id.loginLinear2);
        linear3 = (LinearLayout) findViewById(R.id.loginLinear3);
        advertText = (TextView) findViewById(R.id.textView22);
        loginInfo = (TextView) findViewById(R.id.loginInfoText);
        regulationsInfoText = (TextView) findViewById(R.id.regulationsInfoText);
        login_license = (Button) findViewById(R.id.login_license);
        copyrightText = (TextView) findViewById(R.id.textView2);
        textView30 = (TextView) findViewById(R.id.textView30);

        // Visibility
        login_license.setVisibility(View.GONE);
        copyrightText.setVisibility(View.GONE);
        textView30.setVisibility(View.GONE);

        registerButton.setVisibility(View.GONE);
        loginButton.setVisibility(View.GONE);
        linearLayout.setVisibility(View.GONE);
        linear2.setVisibility(View.GONE);
        linear3.setVisibility(View.GONE);
        advertText.setVisibility(View.GONE);
        loginInfo.setVisibility(View.GONE);
        registerDemo.setVisibility(View.GONE);
        resetUserPassword.setVisibility(View.GONE);
        demoButton.setVisibility(View.GONE);
        regulationsInfoText.setVisibility(View.GONE);
        // With inLogin true, the next back press calls hideLoginPage rather than leaving.
        inLogin = true;
    }

    //WebService - logowanie
    private class WebServiceLoginHandler extends AsyncTask<String, Void, String> {

        /**
         * Sends the user's login and password once. The progress bar is looked up here, when the
         * task object is built on the UI thread before execute.
         */
        ProgressBar loginProgressBar = (ProgressBar) findViewById(R.id.loginProgressBar);

        @Override
        protected void onPreExecute() {
            // Shows progress and clears any earlier failure text before the request.
            loginProgressBar.setVisibility(View.VISIBLE);
            TextView infoText = (TextView) findViewById(R.id.loginInfoText);
            infoText.setText("");
        }

        /**
         * POSTs a JSON login request with the login and password field text, the device id and a
         * fixed appVersion, and returns the raw reply. If the connection, the write or the status
         * check fails, it returns null after calling PointsActions.noServerConnect.
         */
        @Override
        protected String doInBackground(String... urls) {

            try {
//              API Connect
                URL url = new URL(urls[0]);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // The read timeout is 10 s and the connect timeout 15 s; when either runs out,
                // control lands in the catch below.
                conn.setReadTimeout(10000); // milliseconds
                conn.setConnectTimeout(15000); // milliseconds
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestMethod("POST");

// Data Building
                JSONObject jsonRequest = new JSONObject();
                jsonRequest.put("options", "login");
                // Tells the server which login form the user saw, using the value last read by
                // showLoginPage or hideLoginPage.
                jsonRequest.put("newLoginMode", newLoginVisibility);
                jsonRequest.put("pointDivider", true);

                EditText loginText = (EditText) findViewById(R.id.loginText);
                jsonRequest.put("login", loginText.getText().toString());
                EditText passwordText = (EditText) findViewById(R.id.passwordText);
                jsonRequest.put("password", passwordText.getText().toString());
                String devicesId =  PointsActions.getDeviceId(LoginActivity.this);
                jsonRequest.put("devicesId", devicesId);
                jsonRequest.put("appVersion", "1.6.0");

                //Json send
                OutputStream os = conn.getOutputStream();
                // The body is encoded as UTF-8 to match the JSON content type header.
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(jsonRequest.toString());
                // Closing the writer flushes the body before getResponseCode sends the request and
                // waits for the reply.
                writer.close();

                // Any status other than 200 is handled the same way as a network failure.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new Exception("Bad Request");
                }

                return JSONAction.streamToString(new BufferedInputStream(conn.getInputStream()));
            } catch (Exception e) {
                PointsActions.noServerConnect(LoginActivity.this);
                Log.d(LoginActivity.class.getSimpleName(), e.toString());
                return null;
            }
        }


        /**
         * Routes the reply. Status true with pinRequired opens the PIN dialog. Status true without
         * it opens CouponsActivity with AccessToken, Login and Points. Status false shows the
         * login error and, if blocked, a dialog with blockedInfo. A null or non-JSON result throws
         * in the JSONObject constructor and ends in the catch, which shows the same login error.
         */
        @Override
        protected void onPostExecute(String result) {
            // Set to INVISIBLE, so the bar keeps its layout space.
            loginProgressBar.setVisibility(View.INVISIBLE);
            try {
                JSONObject jsonMsg = new JSONObject(result);
                boolean statusData = jsonMsg.optBoolean("status", false);
                if (statusData) {
                    boolean pinRequired = jsonMsg.optBoolean("pinRequired", false);
                    if (pinRequired) {
                        addPINWindows(jsonMsg.optString("info"));
                    } else {
                        String AccessToken = jsonMsg.optString("AccessToken");
                        String Login = jsonMsg.optString("Login");
                        // Only Points has an explicit default, but optString also yields an empty
                        // string for a missing AccessToken or Login.
                        String Points = jsonMsg.optString("Points", "");

                        openDiscountsActivity(AccessToken, Login, Points);
                    }
                } else {
                    TextView loginInfo = (TextView) findViewById(R.id.loginInfoText);
                    loginInfo.setText("Błędne dane logowania");
                    // The blocked dialog appears on top of the inline error text.
                    boolean blocked = jsonMsg.optBoolean("blocked", false);
                    if (blocked) {
                        String message = jsonMsg.optString("blockedInfo");
                        AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                        builder.setTitle("");
                        builder.setMessage(message);
                        builder.setPositiveButton("OK", null);
                        builder.create().show();
                    }
                }
            } catch (Exception e) {
                TextView loginInfo = (TextView) findViewById(R.id.loginInfoText);
                loginInfo.setText("Błędne dane logowania");
                Log.d(LoginActivity.class.getSimpleName(), e.toString());
            }
        }
    }

    //WebService - logowanie z kodem PIN
    private class WebServiceLoginWithPINHandler extends AsyncTask<String, Void, String> {

        /**
         * Repeats the login request with loginPIN added. The login and password fields are read
         * again, so they must still hold what the first attempt sent.
         */
        ProgressBar loginProgressBar = (ProgressBar) findViewById(R.id.loginProgressBar);

        @Override
        protected void onPreExecute() {
            loginProgressBar.setVisibility(View.VISIBLE);
            TextView infoText = (TextView) findViewById(R.id.loginInfoText);
            infoText.setText("");
        }

        @Override
        protected String doInBackground(String... urls) {

            try {
//              API Connect
                URL url = new URL(urls[0]);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(10000); // milliseconds
                conn.setConnectTimeout(15000); // milliseconds
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestMethod("POST");

// Data Building
                JSONObject jsonRequest = new JSONObject();
                jsonRequest.put("options", "login");
                jsonRequest.put("newLoginMode", newLoginVisibility);
                jsonRequest.put("pointDivider", true);

                EditText loginText = (EditText) findViewById(R.id.loginText);
                jsonRequest.put("login", loginText.getText().toString());
                EditText passwordText = (EditText) findViewById(R.id.passwordText);
                jsonRequest.put("password", passwordText.getText().toString());

                String devicesId =  PointsActions.getDeviceId(LoginActivity.this);
                jsonRequest.put("devicesId", devicesId);
                jsonRequest.put("appVersion", "1.6.0");
                // PIN_Text was set by the dialog's confirm handler just before execute.
                jsonRequest.put("loginPIN", PIN_Text);

                //Json send
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(jsonRequest.toString());
                writer.close();

                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new Exception("Bad Request");
                }

                return JSONAction.streamToString(new BufferedInputStream(conn.getInputStream()));
            } catch (Exception e) {
                PointsActions.noServerConnect(LoginActivity.this);
                Log.d(LoginActivity.class.getSimpleName(), e.toString());
                return null;
            }
        }


        @Override
        protected void onPostExecute(String result) {
            loginProgressBar.setVisibility(View.INVISIBLE);
            try {
                JSONObject jsonMsg = new JSONObject(result);
                boolean statusData = jsonMsg.optBoolean("status", false);
                if (statusData) {
                    boolean pinRequired = jsonMsg.optBoolean("pinRequired", false);
                    // A further pinRequired reply reopens the dialog with the new info text, so
                    // the user can retry without a fresh password login.
                    if (pinRequired) {
                        addPINWindows(jsonMsg.optString("info"));
                    } else {
                        String AccessToken = jsonMsg.optString("AccessToken");
                        String Login = jsonMsg.optString("Login");
                        String Points = jsonMsg.optString("Points", "");

                        openDiscountsActivity(AccessToken, Login, Points);
                    }
                } else {
                    TextView loginInfo = (TextView) findViewById(R.id.loginInfoText);
                    loginInfo.setText("Błędne dane logowania");
                    boolean blocked = jsonMsg.optBoolean("blocked", false);
                    if (blocked) {
                        String message = jsonMsg.optString("blockedInfo");
                        AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                        builder.setTitle("");
                        builder.setMessage(message);
                        builder.setPositiveButton("OK", null);
                        builder.create().show();
                    }
                }
            } catch (Exception e) {
                TextView loginInfo = (TextView) findViewById(R.id.loginInfoText);
                loginInfo.setText("Błędne dane logowania");
                Log.d(LoginActivity.class.getSimpleName(), e.toString());
            }
        }
    }

    //WebService - opcje widoczności przycisków
    private class WebServiceGetVisibleOptionsAndShowHideButtonHandler extends AsyncTask<String, Void, String> {


        /**
         * Asks the server for visibility options, stores newLoginVisibility and
         * orderCallVisibility through PointsActions.saveBooleanPreferences, and relabels the start
         * screen to match. There is nothing to prepare before the request.
         */
        @Override
        protected void onPreExecute() {
        }

        /**
         * The urls argument is ignored; the URL comes straight from PointsActions.apiURL. Every
         * failure, including a non-200 status, returns null without any message to the user.
         */
        @Override
        protected String doInBackground(String... urls) {

            try {
//              API Connect
                URL url = new URL(PointsActions.apiURL);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(10000); // milliseconds
                conn.setConnectTimeout(15000); // milliseconds
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestMethod("POST");

// Data Building
                JSONObject jsonRequest = new JSONObject();
                jsonRequest.put("options", "getVisibilityOptions");

                //Json send
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(jsonRequest.toString());
                writer.close();

                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new Exception("Bad Request");
                }

                return JSONAction.streamToString(new BufferedInputStream(conn.getInputStream()));

            } catch (Exception e) {
                return null;
            }
        }


        @Override
        protected void onPostExecute(String result) {
            try {
                // A null result throws here and is only logged, leaving stored options and buttons
                // unchanged; status false leaves them unchanged too.
                JSONObject jsonMsg = new JSONObject(result);
                boolean statusData = jsonMsg.optBoolean("status", false);
                if (statusData) {
                    // A missing key is stored as false.
                    PointsActions.saveBooleanPreferences("newLoginVisibility", jsonMsg.optBoolean("newLoginVisibility", false), LoginActivity.this);
                    PointsActions.saveBooleanPreferences("orderCallVisibility", jsonMsg.optBoolean("orderCallVisibility", false), LoginActivity.this);

                    Button demoButton,       loginButton;
                    demoButton = (Button) findViewById(R.id.demoButton);
                    loginButton = (Button) findViewById(R.id.loginButtonStart);

                        // Example: newLoginVisibility true hides the demo button and labels the
                        // start button URUCHOM; false or absent shows the demo button and labels
                        // it ZALOGUJ SIĘ.
                        boolean visibilityLogin = jsonMsg.optBoolean("newLoginVisibility", false);

                        if (visibilityLogin) {
                            demoButton.setVisibility(View.GONE);
                            loginButton.setText("URUCHOM");
                        } else {
                            demoButton.setVisibility(View.VISIBLE);
                            loginButton.setText("ZALOGUJ SIĘ");
                        }
                }
            } catch (Exception e) {
                Log.d(LoginActivity.class.getSimpleName(), e.toString());
            }
        }
    }
}
