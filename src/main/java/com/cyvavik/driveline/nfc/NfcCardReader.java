package com.cyvavik.driveline.nfc;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.Tag;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Reads a Driveline card. Its first NDEF message holds two well-known Text records: the NFID,
 * then the CA key. The card UID is the tag's id, in upper-case hex.
 */
public class NfcCardReader {
    private static final int NFID_RECORD = 0;
    private static final int CA_KEY_RECORD = 1;

    public static boolean isValidCard(NdefMessage[] messages) {
        return isTextRecord(messages, NFID_RECORD) && isTextRecord(messages, CA_KEY_RECORD);
    }

    public static String readNfid(NdefMessage[] messages) {
        return readText(messages, NFID_RECORD);
    }

    public static String readCaKey(NdefMessage[] messages) {
        return readText(messages, CA_KEY_RECORD);
    }

    public static String readCardUid(Tag tag) {
        if (tag == null || tag.getId() == null) {
            return null;
        }
        StringBuilder uid = new StringBuilder();
        for (byte b : tag.getId()) {
            uid.append(String.format("%02X", b));
        }
        return uid.toString();
    }

    private static boolean isTextRecord(NdefMessage[] messages, int index) {
        if (messages == null || messages.length == 0 || messages[0].getRecords().length <= index) {
            return false;
        }
        NdefRecord record = messages[0].getRecords()[index];
        return record.getTnf() == NdefRecord.TNF_WELL_KNOWN
                && Arrays.equals(record.getType(), NdefRecord.RTD_TEXT)
                && record.getPayload().length > 0;
    }

    // A Text record's payload: a status byte (bit 7 set for UTF-16, bits 0-5 the language code's
    // length), the language code, then the text.
    private static String readText(NdefMessage[] messages, int index) {
        if (!isTextRecord(messages, index)) {
            return null;
        }
        byte[] payload = messages[0].getRecords()[index].getPayload();
        int start = 1 + (payload[0] & 0x3F);
        if (start > payload.length) {
            return null;
        }
        return new String(payload, start, payload.length - start,
                (payload[0] & 0x80) == 0 ? StandardCharsets.UTF_8 : StandardCharsets.UTF_16);
    }
}
