/*
 * Posts with no form fields to a driveline path given as argument 1; for example, argument x gives
 * .../driveLine/x. It then hands the reply, or null on failure, to the activity's process-fid
 * handler.
 */
package com.cyvavik.driveline;

public class DriveLinePathTask extends ApiTask {
    public DriveLinePathTask(TabbedActivity inActivity) {
        super(inActivity);
    }

    @Override
    protected String buildUrl(String... strings) {
        return "https://server.example/driveline/driveLine/" + strings[1];
    }

    @Override
    protected void onPostExecute(TaskResult result) {
        super.onPostExecute(result);
        activity.handleProcessFidResponse(result);
    }

    @Override
    protected void addParams(String... strings) {}
}
