/*
 * Covers logging in through SettingsActivity against the stub: field checks on Save, logging in
 * again after a 401 with stored credentials, logout, cancel, and the no-connection display. Tests
 * that do not call logIn launch the app themselves and wait a second for the first poll to open
 * settings.
 */
package com.cyvavik.driveline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.com.charterapps.driveline.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTestBase {
    /**
     * Loads the stored config fresh from the application context, to check what Save or Logout
     * persisted.
     */
    private ConfigStore stored() {
        ConfigStore stored = new ConfigStore();
        stored.load(RuntimeEnvironment.getApplication());
        return stored;
    }

    @Test
    public void saveChecksEachFieldThenLogsIn() throws Exception {
        app.launch();
        app.waitSeconds(1);
        assertTrue(app.current() instanceof SettingsActivity);
        app.tap("Save");
        // An empty username is caught first, by toast, before the username itself is judged.
        assertEquals("Username is required", ShadowToast.getTextOfLatestToast());
        app.type("Username", "demo");
        app.tap("Save");
        // The username "demo" is refused with a dialog, which OK closes before typing again.
        assertShows("You must use the 'dispatch' login for this application.");
        app.tap("OK");
        app.type("Username", "demo-dispatch");
        app.tap("Save");
        assertEquals("Password is required", ShadowToast.getTextOfLatestToast());
        app.type("Password", "wrong");
        app.tap("Save");
        assertShows("Invalid Login or Password");
        app.type("Password", "demo-pass");
        app.tap("Save");
        assertTrue(app.current() instanceof TabbedActivity);
        assertEquals("demo-dispatch", stored().getUsername());
        assertTrue(played(R.raw.chime));
    }

    @Test
    public void a401LogsInAgainWithStoredCredentials() throws Exception {
        logIn();
        TabbedActivity before = (TabbedActivity) app.current();
        // A fresh stub replaces the old one; within ten seconds the app must end on a new
        // TabbedActivity, logged in from stored credentials rather than left in settings.
        stopStub();
        startStub();
        app.waitSeconds(10);
        assertTrue(app.current() instanceof TabbedActivity);
        // The tabbed activity must have been replaced, not kept.
        assertNotSame(before, app.current());
        app.waitSeconds(1);
        assertShows("Status: Queuing");
    }

    @Test
    public void logoutClearsCredentialsAndCancelThenStays() throws Exception {
        logIn();
        app.menu("Settings");
        app.tap("Logout");
        assertShows("Logged out");
        // The empty username prints as its hint, a colon and a space, then nothing.
        assertShows("Username: \n");
        assertEquals("", stored().getUsername());
        // With credentials cleared, Cancel must leave the app in settings.
        app.tap("Cancel");
        assertTrue(app.current() instanceof SettingsActivity);
    }

    @Test
    public void cancelLeavesSettingsWithValidCredentials() throws Exception {
        logIn();
        app.menu("Settings");
        assertTrue(app.current() instanceof SettingsActivity);
        app.tap("Cancel");
        assertTrue(app.current() instanceof TabbedActivity);
    }

    @Test
    public void noConnectionShowsInSettingsAndOnThePoller() throws Exception {
        app.launch();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.waitSeconds(1);
        assertShows("Status: No Internet");
        assertShows("[Start] (disabled)");
        assertShows("[Send] (disabled)");
        app.menu("Settings");
        assertShows("You have no internet connection!");
        assertShows("No Connection");
    }
}
