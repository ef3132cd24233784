/*
 * Posts with no form fields to the status endpoint, then passes the reply, or null on failure, to
 * the activity's query handler.
 */
package com.cyvavik.driveline;

public class StatusTask extends ApiTask {

    public StatusTask(TabbedActivity inActivity){
        super(inActivity);
    }

    @Override
    protected String buildUrl(String... strings) {
        return "https://server.example/driveline/driveLine/status";
    }

    @Override
    protected void addParams(String... strings) {

    }

    @Override
    protected void onPostExecute(TaskResult result) {
        super.onPostExecute(result);
        activity.handleQueryResponse(result);
    }
}
