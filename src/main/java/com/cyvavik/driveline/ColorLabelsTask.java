/*
 * Requests the color labels with a single OS=Android field, then passes the reply, or null on
 * failure, to the activity's color-labels handler.
 */
package com.cyvavik.driveline;

import org.apache.http.message.BasicNameValuePair;

public class ColorLabelsTask extends ApiTask {
    public ColorLabelsTask(TabbedActivity inActivity) {
        super(inActivity);
    }

    @Override
    protected String buildUrl(String... strings) {
        return "https://server.example/driveline/driveLine/getColorLabels";
    }

    @Override
    protected void addParams(String... strings) {
        this.params.add(new BasicNameValuePair("OS", "Android"));
    }

    @Override
    protected void onPostExecute(TaskResult result) {
        super.onPostExecute(result);
        activity.handleColorLabelsResponse(result);
    }
}
