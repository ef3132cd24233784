/*
 * Login screen. It loads the saved user name, password and color from private shared preferences,
 * fills the fields, and logs in on its own at startup when the saved credentials are valid. Save
 * and Logout store the fields and run LoginTask, which posts to the login or logout URL chosen by
 * the action field and reads a JSON success flag. A successful login puts the task's cookies into
 * CookieHolder, opens TabbedActivity, saves the credentials with the color, plays a chime and
 * closes this screen. Logout replaces the shared cookies with an empty store.
 */
package com.cyvavik.driveline;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.com.charterapps.driveline.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SettingsActivity extends AppCompatActivity {
    /**
     * Loaded from preferences and written back unchanged on save; nothing on this screen changes
     * it.
     */
    private int color;
    private String username;
    private String password;
    /**
     * Either LOGIN or LOGOUT. It must be set before LoginTask runs, because both doInBackground
     * and onPostExecute branch on it.
     */
    private String action;
    Boolean autoLogin = false;

    private SoundPlayer soundPlayer = new SoundPlayer();

    private void setActionLabel(String message){
        TextView view = (TextView) findViewById(R.id.actionLabel);
        view.setText(message);
        Log.w("Dispatch", "Setting action Label to: " + message);
    }

    /**
     * Maps the codes from getCredentialStatus to toasts; VALID and unknown codes show nothing.
     */
    private void showCredentialError(String error) {
        if (error.equals("USERNAME_MISSING")) {
            Toast.makeText(getApplicationContext(),"Username is required", Toast.LENGTH_LONG).show();
        } else if (error.equals("INVALID_USERNAME")) {
            Toast.makeText(getApplicationContext(),"Must use dispatch username", Toast.LENGTH_LONG).show();
        } else if (error.equals("PASSWORD_MISSING")) {
            Toast.makeText(getApplicationContext(),"Password is required", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Non-null while a login request is running, and attemptLogin returns early then, so a second
     * tap does not start another request. onPostExecute and onCancelled reset it to null.
     */
    private LoginTask loginTask = null;
    Boolean loginSuccess;

    private void attemptLogin() {
        Log.w("Dispatch", "point: Inside attemptLogin");
        if (loginTask != null) {
            return;
        }

        EditText usernameText = (EditText) findViewById(R.id.usernameEditText);
        EditText passwordText = (EditText) findViewById(R.id.passwordEditText);


        // The checks read the text boxes rather than the username and password fields, so they
        // test what is on screen, after trimming surrounding spaces.
        String username = usernameText.getText().toString().trim();
        String password = passwordText.getText().toString().trim();

        if (username == null || username.isEmpty()) {
            Toast.makeText(getApplicationContext(),"Username is required", Toast.LENGTH_SHORT).show();
            return;
        }

        // The user name must contain -dispatch or -admin: crew-dispatch passes and crew fails.
        // This is narrower than getCredentialStatus, which accepts dispatch or admin anywhere in
        // the name.
        if (!(username.contains("-dispatch") || username.contains("-admin"))) {
            new AlertDialog.Builder(this)
                    .setTitle("Error")
                    .setMessage("You must use the 'dispatch' login for this application.")
                    .setNegativeButton(android.R.string.ok, null)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
            return;
        }

        if (password == null || password.isEmpty()) {
            Toast.makeText(getApplicationContext(),"Password is required", Toast.LENGTH_SHORT).show();
            return;
        }

        // The task keeps its own final copies of the credentials, so later edits to the text boxes
        // do not change this request.
        loginTask = new LoginTask(username, password);
        setActionLabel("Trying to login");
        loginTask.execute((Void) null);
    }

    private void showInvalidLogin(){
        setActionLabel("Invalid Login or Password");
    }

    private void showLoggedOut(){
        setActionLabel("Logged out");
    }

    private void fillCredentialFields(){
        EditText usernameText = (EditText) findViewById(R.id.usernameEditText);
        EditText passwordText = (EditText) findViewById(R.id.passwordEditText);

        usernameText.setText(username);
        passwordText.setText(password);
    }

    /**
     * Reads the same file and keys as ConfigStore.load, with the same defaults of empty strings
     * and color 0.
     */
    public void loadPreferences(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("com.cyvavik.dispatch", Context.MODE_PRIVATE);
        username = sharedPref.getString("Username", "");
        password = sharedPref.getString("Password", "");
        color = sharedPref.getInt("Color", 0);
    }

    /**
     * commit writes synchronously on the calling thread, so the values are on disk before this
     * method returns.
     */
    public void savePreferences(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("com.cyvavik.dispatch", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putString("Server", "server.example");
        editor.putString("Username", username);
        editor.putString("Password", password);
        editor.putInt("Color", color);
        Log.w("Config", "*** Write color: " + color);
        editor.commit();
    }

    /**
     * The checks run in order and the first failure wins, so an empty user name gives
     * USERNAME_MISSING even when the password is also empty. A name needs dispatch or admin
     * somewhere in it, so a name of just admin passes here.
     */
    public String getCredentialStatus() {
        if (username == null || username.isEmpty()) {
            return "USERNAME_MISSING";
        } else if (username == null || username.isEmpty() || !(username.contains("dispatch") || username.contains("admin"))) {
            return "INVALID_USERNAME";
        } else if (password == null || password.isEmpty()) {
            return "PASSWORD_MISSING";
        } else {
            return "VALID";
        }
    }

    /**
     * Returns true while the active network is connected or still connecting, and false when there
     * is no active network.
     */
    public boolean hasNetworkConnection() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnectedOrConnecting());
    }

    /**
     * Checks the stored fields, not the text boxes, and closes with RESULT_OK only when they are
     * valid; otherwise the tap is ignored and the screen stays open.
     */
    public void onCancel(View clickedButton) {
        String credentialStatus = getCredentialStatus();
        if (!credentialStatus.equals("VALID")) {
            return;
        }

        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Toolbar toolbar = (Toolbar) findViewById(R.id.settings_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Used when the intent carries no triggeredFrom extra, which leads to the unknown branch
        // below.
        TriggerSource triggeredFrom = TriggerSource.UNKNOWN;
        loadPreferences(getBaseContext());
        fillCredentialFields();

        // Without a network, the dialog is shown and the rest of setup is skipped, including
        // auto-login and enabling the buttons.
        if (!hasNetworkConnection()) {
            showNoConnectionDialog();
            return;
        }

        String triggeredFromString = getIntent().getStringExtra("triggeredFrom");
        if (triggeredFromString != null && !triggeredFromString.isEmpty()) {
            // valueOf throws IllegalArgumentException for any text that is not the name of a
            // TriggerSource constant.
            triggeredFrom = TriggerSource.valueOf(triggeredFromString);
        }

        String log = "";

        // Only a startup launch with valid saved credentials turns auto-login on; menu, resume and
        // unknown launches wait for the user to press Save.
        if (triggeredFrom.equals(TriggerSource.STARTUP) && getCredentialStatus().equals("VALID")) {
            autoLogin = true;
            log = "Settings menu triggered by startup";
        } else if (triggeredFrom.equals(TriggerSource.MENU_CLICK)) {
            autoLogin = false;
            log = "Settings menu triggered by Menu on tabbed activity";
        } else if (triggeredFrom.equals(TriggerSource.TABBED_ACTIVITY_ON_RESUME)) {
            autoLogin = false;
            log = "Settings menu triggered by Tabbed activity on resume";
        } else {
            autoLogin = false;
            log = "Settings menu triggered by unknown activity";
        }

        Log.w("Dispatch", log);

        String credentialStatus = getCredentialStatus();

        Log.w("Dispatch", "credStatus: " + credentialStatus);

        // Auto-login sets the action to LOGIN and calls attemptLogin, which checks the text boxes
        // that fillCredentialFields has just filled from preferences.
        if (autoLogin) {
            if (credentialStatus.equals("VALID")) {
                action = "LOGIN";
                attemptLogin();
            } else {
                showCredentialError(credentialStatus);
            }
        }

        Button saveButton = (Button) findViewById(R.id.saveButton);
        Button logoutButton = (Button) findViewById(R.id.logoutButton);
        saveButton.setEnabled(true);
        logoutButton.setEnabled(true);
    }

    /**
     * Clears the boxes and the saved credentials, then posts the empty credentials to the logout
     * URL. The new task replaces loginTask even when a login is still running.
     */
    public void onLogout(View unusedView) {
        EditText usernameText = (EditText) findViewById(R.id.usernameEditText);
        usernameText.setText("");
        EditText passwordText = (EditText) findViewById(R.id.passwordEditText);
        passwordText.setText("");
        username = "";
        password = "";
        action = "LOGOUT";
        savePreferences(getBaseContext());
        setResult(RESULT_OK);

        loginTask = new LoginTask(username, password);
        loginTask.execute((Void) null);
    }

    /**
     * Saves whatever is typed, even text that later fails the checks, before attemptLogin
     * validates it and sends the request.
     */
    public void onSave(View unusedView) {
        EditText usernameText = (EditText) findViewById(R.id.usernameEditText);
        EditText passwordText = (EditText) findViewById(R.id.passwordEditText);

        username = usernameText.getText().toString().trim();
        password = passwordText.getText().toString().trim();
        savePreferences(getBaseContext());
        setResult(RESULT_OK);
        action = "LOGIN";

        attemptLogin();
    }

    /**
     * Shows an alert whose OK button only logs, and sets the action label to No Connection; the
     * activity stays open.
     */
    public void showNoConnectionDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Driveline");
        builder.setMessage("You have no internet connection!");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Log.w("Dispatch", "User started the driveline");
            }
        });
        builder.show();
        ((TextView) findViewById(R.id.actionLabel)).setText("No Connection");
    }

    /**
     * Runs one login or logout request. AsyncTask allows execute only once per instance, so each
     * attempt builds a new task. Its cookie store starts empty, so the cookies it holds come only
     * from this request.
     */
    public class LoginTask extends AsyncTask<Void, Void, Boolean> {
        private final String username;
        private final String password;

        HttpClient client;
        HttpPost post = null;
        HttpContext context;
        /**
         * Inserted between the host and /driveline; it is empty, so the URLs are the host followed
         * directly by /driveline/.
         */
        String contextPath = "";
        ConfigStore config;

        List<NameValuePair> params = new ArrayList<>(2);
        CookieStore cookieStore = new BasicCookieStore();

        LoginTask(String username, String password) {
            this.username = username;
            this.password = password;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            String failMessage = "Background task fail 1";
            try {
                // action picks the Spring Security check or logout URL. With any other value, post
                // stays null, setHeader throws, and the generic failure path returns false.
                if (action.equals("LOGIN")) {
                    post = new HttpPost("https://server.example" + contextPath + "/driveline/j_spring_security_check");
                }
                if (action.equals("LOGOUT")) {
                    post = new HttpPost("https://server.example" + contextPath + "/driveline/j_spring_security_logout");
                }

                post.setHeader("X-Requested-With", "XMLHttpRequest");

                // The credentials are sent for logout too; onLogout passes empty strings for both.
                this.params.add(new BasicNameValuePair("j_username", username));
                this.params.add(new BasicNameValuePair("j_password", password));

                post.setEntity(new UrlEncodedFormEntity(this.params));
                client = new DefaultHttpClient();
                context = new BasicHttpContext();
                context.setAttribute(ClientContext.COOKIE_STORE, cookieStore);

                HttpResponse response = client.execute(post, context);

                BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
                String line = rd.readLine();
                rd.close();

                // The first line must be a JSON object with a boolean success, such as
                // {"success":true}. Any other body or a missing key throws, and the exception is
                // caught below as failure 3.
                JSONTokener token = new JSONTokener(line);
                JSONObject jsonObject = new JSONObject(token);
                loginSuccess = jsonObject.getBoolean("success");

                if (loginSuccess) {
                    Log.w("Dispatch", "Successful login");
                }

                return loginSuccess;
            } catch (ClientProtocolException e) {
                // reported with the default failure message
            } catch (IOException e1) {
                e1.printStackTrace();
                failMessage = "Background task fail 2";
            } catch (Exception e2) {
                e2.printStackTrace();
                failMessage = "Background task fail 3";
            }

            Log.w("Dispatch, AsyncTask", failMessage);

            // Every failure reports false. onPostExecute shows that as an invalid login, while for
            // logout it still shows Logged out.
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Cleared first so that a new attempt can start even after this one failed.
            loginTask = null;
            config = new ConfigStore();
            if (action.equals("LOGIN")) {
                if(success){
                    Intent intent = new Intent(getApplicationContext(), TabbedActivity.class);
                    // The cookies are handed over before TabbedActivity starts, so the ApiTasks it
                    // builds send the session cookie from this login.
                    CookieHolder.setCookieStore(cookieStore);

                    startActivity(intent);

                    // Stores the credentials that were sent, together with the color loaded
                    // earlier, in the same preferences file through ConfigStore.
                    config.saveCredentialsAndColor(getBaseContext(), username, password, color);
                    soundPlayer.load(R.raw.chime);
                    soundPlayer.play(SettingsActivity.this);
                    finish();
                } else {
                    showInvalidLogin();
                }
            }
            if (action.equals("LOGOUT")) {
                // A fresh empty store drops the old session cookies for any ApiTask built
                // afterwards.
                CookieHolder.setCookieStore(new BasicCookieStore());
                showLoggedOut();
            }
        }

        @Override
        protected void onCancelled() {
            Intent intent = new Intent(getApplicationContext(), TabbedActivity.class);
            startActivity(intent);
            loginTask = null;
        }
    }
}
