/*
 * Posts a fid and a color code to the add endpoint through the shared ApiTask request path, then
 * passes the reply, or null on failure, to the activity's fid handler.
 */
package com.cyvavik.driveline;

import org.apache.http.message.BasicNameValuePair;

public class AddTask extends ApiTask {
    public AddTask(TabbedActivity inActivity){
        super(inActivity);
    }

    @Override
    protected String buildUrl(String... strings) {
        return "https://server.example/driveline/driveLine/add";
    }

    @Override
    protected void addParams(String... strings) {
        // Arguments are read by position: index 1 is the fid and index 2 the color code, and index
        // 0 is not read here.
        String fid = strings[1];
        String colorCode = strings[2];

        this.params.add(new BasicNameValuePair("fid", fid));
        this.params.add(new BasicNameValuePair("color", colorCode));
    }

    @Override
    protected void onPostExecute(TaskResult result) {
        super.onPostExecute(result);
        activity.handleFidResponse(result);
    }
}
