package com.cyvavik.driveline;

/**
 * Retracts a scanned NFC fid; it posts the fid and color as RetractTask does.
 */
public class NfcRetractTask extends RetractTask {

    public NfcRetractTask(TabbedActivity inActivity) {
        super(inActivity);
    }

    @Override
    protected String buildUrl(String... strings) {
        return "https://server.example/driveline/driveLine/nfcRetract";
    }

    @Override
    protected void onPostExecute(TaskResult result) {
        activity.handleRetractNfcResponse(result);
    }
}
