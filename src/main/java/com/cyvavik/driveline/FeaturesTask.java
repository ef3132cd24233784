/*
 * Requests the feature list with a single OS=Android field, then passes the reply, or null on
 * failure, to the activity's features handler.
 */
package com.cyvavik.driveline;

import org.apache.http.message.BasicNameValuePair;

public class FeaturesTask extends ApiTask {

    public FeaturesTask(TabbedActivity inActivity) {
        super(inActivity);
    }

    @Override
    protected String buildUrl(String... strings) {
        return "https://server.example/driveline/driveLine/getFeatures";
    }

    @Override
    protected void addParams(String... strings) {
        this.params.add(new BasicNameValuePair("OS", "Android"));
    }

    @Override
    protected void onPostExecute(TaskResult result) {
        super.onPostExecute(result);
        activity.handleFeaturesResponse(result);
    }
}
