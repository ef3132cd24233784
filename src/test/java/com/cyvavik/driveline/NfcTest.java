/*
 * Covers the NFC scanner page: it is the third pager page only with NFC hardware and the NFC
 * feature, it takes tags only while it shows, it sends each card's NFID and lists the result, it
 * lists unreadable cards as invalid, and it retracts a sent card after YES. Cards are fed through
 * AppRunner.scan.
 */
package com.cyvavik.driveline;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.com.charterapps.driveline.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowNfcAdapter;

public class NfcTest extends AppTestBase {
    /**
     * NFID, CA key and UID in hex; the stub answers Sent for this card once, then already sent.
     */
    private static final String[] GOOD_CARD = {"55501", "CA-1001", "04A1B2C3D4E5F6"};

    private void openNfcPage() throws Exception {
        logIn();
        app.page(2);
        assertShows("-- page 3 of 3 --");
    }

    @Test
    public void nfcPageIsAddedAtPositionTwoAndOpens() throws Exception {
        openNfcPage();
        ViewPager pager = app.current().findViewById(R.id.viewPagerContainer);
        assertTrue(((FragmentStatePagerAdapter) pager.getAdapter()).getItem(2) instanceof TabbedActivity.NfcScannerFragment);
        app.scan(GOOD_CARD);
        assertShows("Received: 55501");
    }

    @Test
    public void withoutAnAdapterOrTheFeatureThePagerKeepsTwoPages() throws Exception {
        // With no NFC hardware the pager has two pages; after restoring hardware, a stub with an
        // empty FEATURE_STRING must keep it at two after the next poll.
        ShadowNfcAdapter.setNfcHardwareExists(false);
        logIn();
        assertShows("-- page 1 of 2 --");
        ShadowNfcAdapter.setNfcHardwareExists(true);
        stopStub();
        startStub("FEATURE_STRING=");
        app.waitSeconds(10);
        assertShows("-- page 1 of 2 --");
    }

    @Test
    public void aScannedCardIsSentAndListedAsTheStubAnswers() throws Exception {
        openNfcPage();
        app.scan(GOOD_CARD);
        // Rows read label, status, note; the newest row is listed first.
        assertShows("Received: 55501\n55501\nSent\nSent for Red\n");
        assertTrue(played(R.raw.chime));
        app.scan(new String[] {"55502", "CA-9", "04A1B2C3D4E5F6"});
        assertShows("Failed: 55502\n55502\nFailed\nCA key is not accepted\n");
        assertTrue(played(R.raw.quad_beep));
        app.scan(GOOD_CARD);
        assertShows("55501\nFailed\nCard was already sent\n");
        ((TabbedActivity) app.current()).handleNfidResponse(new TaskResult(200, "{\"status\":200,\"NFID\":\"55504\"}"));
        assertShows("55504\nError\n55501\nFailed\n");
    }

    @Test
    public void tagsReachTheAppOnlyWhileTheNfcPageShows() throws Exception {
        openNfcPage();
        // On page 1 the tag is dropped, so nothing is listed when page 3 shows again.
        app.page(0);
        app.scan(GOOD_CARD);
        assertShows("-- page 1 of 3 --");
        app.page(2);
        assertFalse(app.screen().contains("55501"));
        app.scan(GOOD_CARD);
        assertShows("Received: 55501");
    }

    @Test
    public void aBlankTagOrACardMissingDataIsListedInvalid() throws Exception {
        openNfcPage();
        app.scan(null);
        assertShows("ERROR: Can not read card\nINVALID\nError\nCan not read card\n");
        // An empty CA key lists the card invalid with Card Missing Data, above the blank tag's
        // row.
        app.scan(new String[] {"55503", "", "04A1B2C3D4E5F6"});
        assertShows("ERROR: Card Missing Data\nINVALID\nError\nCard Missing Data\nINVALID\nError\nCan not read card\n");
    }

    @Test
    public void aSentCardIsRetractedAfterYesAndOthersOfferNoRetract() throws Exception {
        openNfcPage();
        app.scan(GOOD_CARD);
        app.scan(null);
        // Tapping the invalid row must open no dialog; only the sent row offers a retract.
        app.tap("INVALID");
        assertFalse(app.screen().contains("-- dialog --"));
        app.tap("55501");
        assertShows("Do you wish to retract: 55501?");
        app.tap("YES");
        assertShows("Retracted: 55501");
        assertShows("55501\nRetracted\nRFID has been retracted\n");
    }
}
