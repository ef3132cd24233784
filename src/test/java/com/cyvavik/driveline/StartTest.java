/*
 * Launches the app and checks that its start screen has two pages, with Start and Send on the
 * first and Red and Cancel on the second, and that the Settings and Help menu items open their own
 * activities.
 */
package com.cyvavik.driveline;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends AppTestBase {
    @Test
    public void launcherShowsTheDrivelineAndColorPages() throws Exception {
        assertTrue(app.launch() instanceof TabbedActivity);
        assertShows("-- page 1 of 2 --");
        assertShows("[Start]");
        assertShows("[Send]");
        app.page(1);
        assertShows("[Red]");
        assertShows("[Cancel]");
    }

    @Test
    public void menuOpensSettingsAndHelp() throws Exception {
        app.launch();
        app.menu("Settings");
        assertTrue(app.current() instanceof SettingsActivity);
        app.launch();
        app.menu("Help");
        assertTrue(app.current() instanceof HelpActivity);
        assertShows("Colour page");
    }
}
