/*
 * Checks the main screen through AppRunner against the stub: the stored color painting both pages,
 * status polling, start and stop confirmation, the fid keypad, retract and the color picker. Each
 * test logs in first. Changes on the stub's side are made by running DriveLinePathTask's
 * background step directly, then waiting long enough for a poll to pick them up.
 */
package com.cyvavik.driveline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.com.charterapps.driveline.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class DrivelineTest extends AppTestBase {
    /**
     * The current activity cast to TabbedActivity, valid only while the app is on its tabbed
     * screen, as after logIn.
     */
    private TabbedActivity activity() {
        return (TabbedActivity) app.current();
    }

    /**
     * Reads which drawable resource made the page's background, to compare with R.drawable ids.
     */
    private int backgroundOf(View page) {
        return shadowOf(page.getBackground()).getCreatedFromResId();
    }

    @Test
    public void startAsksLabelsAndFeaturesAndPaintsTheStoredColor() throws Exception {
        // Color 2 is saved before launch; the assertions require the app to paint it as
        // blue_gradient on the first and picker pages.
        ConfigStore stored = new ConfigStore();
        stored.setColor(2);
        stored.saveColor(RuntimeEnvironment.getApplication());
        logIn();
        assertShows("-- page 1 of 3 --");
        assertEquals(R.drawable.blue_gradient, backgroundOf(TabbedActivity.DrivelineFragment.rootView));
        app.page(1);
        assertShows("[Red Route]");
        assertShows("[Brown Route]");
        assertEquals(R.drawable.blue_gradient, backgroundOf(TabbedActivity.ColorPickerFragment.rootView));
    }

    @Test
    public void pollingShowsStateTimeAndButtonText() throws Exception {
        logIn();
        app.waitSeconds(1);
        assertShows("Status: Queuing");
        assertFalse(played(R.raw.long_beep));
        // Calls the task's background step synchronously to post a control message to the stub,
        // with no UI; waiting ten seconds lets a poll show it.
        new DriveLinePathTask(activity()).doInBackground("CONTROL_MSG", "stop");
        app.waitSeconds(10);
        assertShows("Status: Stopped");
        assertEquals(View.VISIBLE, activity().findViewById(R.id.drivelineTimeXXXX).getVisibility());
        // The time view must read as hh:mm:ss digits, e.g. "00:00:10".
        assertTrue(((TextView) activity().findViewById(R.id.drivelineTimeXXXX)).getText().toString()
                .matches("\\d\\d:\\d\\d:\\d\\d"));
        // The long beep must sound only after the change to Stopped, not while Queuing.
        assertTrue(played(R.raw.long_beep));
        new DriveLinePathTask(activity()).doInBackground("CONTROL_MSG", "start");
        app.waitSeconds(10);
        assertShows("Status: Started");
        assertShows("[Stop]");
        assertEquals(View.INVISIBLE, activity().findViewById(R.id.drivelineTimeXXXX).getVisibility());
    }

    @Test
    public void startAndStopOnlyAfterYes() throws Exception {
        logIn();
        app.waitSeconds(1);
        app.tap("Start");
        assertShows("Start the Driveline?");
        // NO must send nothing: after ten seconds the status is still Queuing.
        app.tap("NO");
        app.waitSeconds(10);
        assertShows("Status: Queuing");
        app.tap("Start");
        app.tap("YES");
        assertShows("Status: Started");
        app.tap("Stop");
        assertShows("Stop the Driveline?");
        app.tap("YES");
        assertShows("Status: Stopped");
        assertShows("[Start]");
    }

    @Test
    public void keypadTakesFiveDigitsAndSends() throws Exception {
        logIn();
        // Six taps keep five digits: the sixth is ignored.
        for (String digit : new String[] {"1", "2", "3", "4", "5", "6"}) {
            app.tap(digit);
        }
        assertEquals("12345", ((TextView) activity().findViewById(R.id.vidEdittext)).getText().toString());
        app.tap("Del");
        app.tap("Send");
        assertShows("Received: 1234");
        assertEquals("", ((TextView) activity().findViewById(R.id.vidEdittext)).getText().toString());
        assertTrue(played(R.raw.chime));
        // Called directly to get a six-digit fid past the keypad; settle then lets the error show.
        activity().sendFid("123456");
        app.settle();
        assertShows("Error: a fid is one to five digits");
        assertTrue(played(R.raw.quad_beep));
    }

    @Test
    public void retractTakesBackTheLastReceivedFid() throws Exception {
        logIn();
        app.tap("7");
        app.tap("Send");
        app.tap("Retract");
        assertShows("Do you wish to retract: 7?");
        app.tap("YES");
        assertShows("Retracted: 7");
        app.tap("Retract");
        // After a successful retract, tapping Retract again must open no dialog.
        assertFalse(app.screen().contains("-- dialog --"));
        // Retracting the same fid directly must give the not-received error and the quad beep.
        activity().retractFid("7");
        app.settle();
        assertShows("Error: 7 was not received");
        assertTrue(played(R.raw.quad_beep));
    }

    @Test
    public void pickingAColorStoresAndRepaintsAndCancelGoesBack() throws Exception {
        logIn();
        app.page(1);
        // Picking Green must store color 1, return to page 1 and repaint it with green_gradient.
        app.tap("Green Route");
        assertShows("-- page 1 of 3 --");
        ConfigStore stored = new ConfigStore();
        stored.load(activity());
        assertEquals(1, stored.getColor());
        assertEquals(R.drawable.green_gradient, backgroundOf(TabbedActivity.DrivelineFragment.rootView));
        assertEquals("Green", activity().colorName);
        app.page(1);
        // Cancel on the picker returns to page 1 without picking.
        app.tap("Cancel");
        assertShows("-- page 1 of 3 --");
    }
}
