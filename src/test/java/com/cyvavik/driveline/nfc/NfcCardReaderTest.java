/*
 * Tests the static helpers of NfcCardReader on NDEF messages built by hand and on a mock tag, with
 * Robolectric supplying the Android NFC classes. A valid card here is a single message whose two
 * records are both text: the first gives the NFID and the second the CA key. The card UID comes
 * from the tag id instead.
 */
package com.cyvavik.driveline.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.Tag;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class NfcCardReaderTest {
    /**
     * Wraps the records in a one-message array, the shape the reader methods take.
     */
    private static NdefMessage[] card(NdefRecord... records) {
        return new NdefMessage[] {new NdefMessage(records)};
    }

    @Test
    public void readsUtf8AndUtf16TextRecordsSkippingTheLanguage() {
        // Java's UTF_16 charset writes a big-endian byte order mark before the text, so the reader
        // has to cope with a payload that starts with that mark.
        byte[] utf16 = "CA-7".getBytes(StandardCharsets.UTF_16);
        byte[] payload = new byte[3 + utf16.length];
        // NDEF text status byte: the top bit marks UTF-16, and the low six bits hold the language
        // code length, so 0x82 means UTF-16 with the 2-byte code "en".
        payload[0] = (byte) 0x82;
        payload[1] = 'e';
        payload[2] = 'n';
        System.arraycopy(utf16, 0, payload, 3, utf16.length);
        // createTextRecord encodes UTF-8, and its language "en-GB" is five bytes long, so the two
        // records have different encodings and language lengths.
        NdefMessage[] card = card(NdefRecord.createTextRecord("en-GB", "12345"),
                new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, new byte[0], payload));
        assertTrue(NfcCardReader.isValidCard(card));
        assertEquals("12345", NfcCardReader.readNfid(card));
        assertEquals("CA-7", NfcCardReader.readCaKey(card));
    }

    @Test
    public void aCardWithoutTwoTextRecordsIsInvalid() {
        NdefMessage[] oneRecord = card(NdefRecord.createTextRecord("en", "12345"));
        assertFalse(NfcCardReader.isValidCard(oneRecord));
        assertNull(NfcCardReader.readCaKey(oneRecord));
        // The second record is a URI rather than text, so the card is invalid and no CA key can be
        // read.
        NdefMessage[] uriSecond = card(NdefRecord.createTextRecord("en", "12345"), NdefRecord.createUri("https://x.example"));
        assertFalse(NfcCardReader.isValidCard(uriSecond));
        assertNull(NfcCardReader.readCaKey(uriSecond));
        // An empty message array must be rejected rather than throw.
        assertFalse(NfcCardReader.isValidCard(new NdefMessage[0]));
    }

    @Test
    public void cardUidIsTheTagIdInUpperCaseHex() {
        // The id bytes 04, A1 and 0B become "04A10B": each byte turns into two upper-case hex
        // digits, and the leading zeros of 04 and 0B are kept.
        Tag tag = Tag.createMockTag(new byte[] {0x04, (byte) 0xA1, 0x0B}, new int[0], new Bundle[0], 0);
        assertEquals("04A10B", NfcCardReader.readCardUid(tag));
        assertNull(NfcCardReader.readCardUid(null));
    }
}
