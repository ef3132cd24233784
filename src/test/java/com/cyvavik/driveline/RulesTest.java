/*
 * Checks TabbedActivity's rules for server replies by calling its handler methods directly on a
 * launched activity and then checking the screen, its fields, or the sounds played. The tests
 * cover which replies count as OK, when the lost-connection and reconnect messages show, when the
 * long beep sounds, the status text colour for a colour number, and how the feature string turns
 * NFC on. The app handle, assertShows and played are inherited from AppTestBase.
 */
package com.cyvavik.driveline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.com.charterapps.driveline.R;

import org.junit.Test;

public class RulesTest extends AppTestBase {
    /**
     * Canned status replies in the shape the handlers parse: a status of 200 plus one
     * DrivelineStatus value.
     */
    private static final String STOPPED = "{\"status\": 200, \"DrivelineStatus\": \"STOPPED\"}";
    private static final String STARTED = "{\"status\": 200, \"DrivelineStatus\": \"STARTED\"}";
    private static final String QUEUING = "{\"status\": 200, \"DrivelineStatus\": \"QUEUING\"}";

    @Test
    public void onlyAStatusOf200IsOk() throws Exception {
        TabbedActivity activity = (TabbedActivity) app.launch();
        // A status sent as the quoted string "200" must pass just as a number would, while a 404
        // status and a body that is not JSON both fail.
        assertTrue(activity.isResponseOk("{\"status\": \"200\"}"));
        assertFalse(activity.isResponseOk("{\"status\": 404}"));
        assertFalse(activity.isResponseOk("Request Timeout"));
        // A null reply must give null here rather than throw.
        assertNull(activity.extractJsonValue(null, "status"));
    }

    @Test
    public void aLostConnectionShowsUntilAGoodStatus() throws Exception {
        TabbedActivity activity = (TabbedActivity) app.launch();
        // A null fid reply is how a lost connection is simulated.
        activity.handleFidResponse(null);
        assertShows("Status: Lost Connection");
        assertShows("Reconnecting...");
        // One good STARTED status must replace both lost-connection messages.
        activity.handleDriveStatus(STARTED);
        assertShows("Ready...");
        assertShows("Status: Started");
        activity.handleQueryResponse(new TaskResult(408, "Request Timeout"));
        assertShows("Reconnecting...");
        // PAUSED is expected to leave driveStatus at 2, and a later OK reply to processing a fid
        // must not change it.
        activity.handleDriveStatus("{\"status\": 200, \"DrivelineStatus\": \"PAUSED\"}");
        assertEquals(2, activity.driveStatus);
        activity.handleProcessFidResponse(new TaskResult(200, "{\"status\": 200}"));
        assertEquals(2, activity.driveStatus);
    }

    @Test
    public void theLongBeepSoundsOnlyOnALaterChangeAwayFromQueuing() throws Exception {
        TabbedActivity activity = (TabbedActivity) app.launch();
        activity.handleDriveStatus(STOPPED);
        // Entering QUEUING from STOPPED must stay silent; the beep is expected only when STARTED
        // follows QUEUING.
        activity.handleDriveStatus(QUEUING);
        assertFalse(played(R.raw.long_beep));
        activity.handleDriveStatus(STARTED);
        assertTrue(played(R.raw.long_beep));
    }

    @Test
    public void statusTextIsWhiteOnDarkColorsAndOffBlackOnLightOnes() throws Exception {
        TabbedActivity activity = (TabbedActivity) app.launch();
        TextView status = activity.findViewById(R.id.drivelineStatus);
        // Colour number 3 is expected to give off-black text and 4 to give white.
        activity.setColorNumber(3);
        activity.updateStatusColor();
        assertEquals(activity.getColor(R.color.offBlack), status.getCurrentTextColor());
        activity.setColorNumber(4);
        activity.updateStatusColor();
        assertEquals(activity.getColor(R.color.white), status.getCurrentTextColor());
    }

    @Test
    public void featuresEnableNfcOnlyWhenNamed() {
        // NFC is matched as a whole name in a list separated by a comma and a space, so "NFCX" and
        // the empty string both leave it off.
        assertTrue(new Features("GPS, NFC").nfcEnabled);
        assertFalse(new Features("NFCX").nfcEnabled);
        assertFalse(new Features("").nfcEnabled);
    }
}
