/*
 * Holds the user name, password and color kept in the app's private shared preferences file, and
 * writes them back. load fills the fields from that file, defaulting to empty strings and color 0.
 * The save methods take their values as arguments, except saveColor, which writes the color field,
 * so setColor has to come first. SettingsActivity reads and writes the same file and keys
 * directly.
 */
package com.cyvavik.driveline;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class ConfigStore {
    private String username;
    private String password;
    private int color;

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void load(Context context) {
        SharedPreferences sharedPrefs = context.getSharedPreferences("com.cyvavik.dispatch", Context.MODE_PRIVATE);

        this.username = sharedPrefs.getString("Username", "");
        this.password = sharedPrefs.getString("Password", "");
        this.color = sharedPrefs.getInt("Color", 0);
    }

    /**
     * Writes the fixed server name along with the credentials and leaves the stored color as it
     * was.
     */
    public void saveCredentials(Context context, String username, String password){
        SharedPreferences sharedPref = context.getSharedPreferences("com.cyvavik.dispatch", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putString("Server", "server.example");
        editor.putString("Username", username);
        editor.putString("Password", password);
        // apply writes to disk in the background, while the in-memory preferences see the change
        // at once.
        editor.apply();
    }

    /**
     * Used by the login task after a successful login, so the credentials that worked are stored
     * together with the color.
     */
    public void saveCredentialsAndColor(Context context, String username, String password, int color) {
        SharedPreferences sharedPref = context.getSharedPreferences("com.cyvavik.dispatch", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        Log.w("Dispatch", "Writing color in configuration writeConfigData: " + color);
        editor.putString("Server", "server.example");
        editor.putString("Username", username);
        editor.putString("Password", password);
        editor.putInt("Color", color);
        editor.apply();
    }

    public String getPassword() {
        return password;
    }

    public void saveColor(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("com.cyvavik.dispatch", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putInt("Color", color);
        editor.commit();
        editor.apply();
        Log.w("Dispatch", "Writing color in configuration writeConfigurationColor: " + color);
    }

    public String getUsername() {
        return username;
    }
}
