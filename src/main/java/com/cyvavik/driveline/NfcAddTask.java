/*
 * Posts an NFC card's data to the nfcAdd endpoint, then passes the reply, or null on failure, to
 * the activity's nfid handler.
 */
package com.cyvavik.driveline;

import org.apache.http.message.BasicNameValuePair;

public class NfcAddTask extends ApiTask {
    public NfcAddTask(TabbedActivity inActivity){
        super(inActivity);
    }

    @Override
    protected String buildUrl(String... strings) {
        return "https://server.example/driveline/driveLine/nfcAdd";
    }

    @Override
    protected void addParams(String... strings) {
        // Arguments 1 to 4 are the card uid, fid, key and color. With fewer than five arguments,
        // this throws inside doInBackground's try block, which logs the error and returns null.
        String cardUid = strings[1];
        String nfid = strings[2];
        String caKey = strings[3];
        String color = strings[4];

        this.params.add(new BasicNameValuePair("cardUid", cardUid));
        this.params.add(new BasicNameValuePair("nfcFid", nfid));
        this.params.add(new BasicNameValuePair("caKey", caKey));
        this.params.add(new BasicNameValuePair("color", color));
    }

    @Override
    protected void onPostExecute(TaskResult result) {
        super.onPostExecute(result);
        activity.handleNfidResponse(result);
    }
}
