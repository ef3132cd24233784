/*
 * Base for the app's background POST requests. doInBackground asks a subclass for the URL and then
 * for the form fields, and sends them with an X-Requested-With header and short timeouts. It wraps
 * the status code and the first body line in a TaskResult. Cookies come from CookieHolder when the
 * task is built and are written back after a response, so each task shares the session set up at
 * login. Subclasses override onPostExecute to pass the result to a TabbedActivity handler on the
 * UI thread; for failures other than a socket timeout, that result is null.
 */
package com.cyvavik.driveline;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public abstract class ApiTask extends AsyncTask<String, Void, TaskResult> {
    protected TabbedActivity activity = null;

    HttpClient client;
    HttpPost post = null;
    HttpContext context;
    /**
     * Form fields filled by addParams; the initial capacity of 2 only sizes the list, and more
     * fields still fit.
     */
    List<NameValuePair> params = new ArrayList<>(2);
    /**
     * Read once when the task is constructed, so a task built before CookieHolder changes sends
     * the earlier store.
     */
    CookieStore cookieStore = CookieHolder.getCookieStore();

    ApiTask(TabbedActivity inActivity) {
        activity = inActivity;
    }

    @Override
    public TaskResult doInBackground(String... strings) {
        String failMessage = "Background task fail 1, Protocol exception";
        try {
            String url = buildUrl(strings);
            post = new HttpPost(url);
            post.setHeader("X-Requested-With", "XMLHttpRequest");

            // addParams has to run before setEntity, because the form entity encodes the list as
            // it stands at that moment.
            addParams(strings);

            post.setEntity(new UrlEncodedFormEntity(this.params));
            HttpParams httpParameters = new BasicHttpParams();
            // A connection must open within 3500 ms and each read must arrive within 3000 ms; a
            // slow read raises SocketTimeoutException.
            int timeoutConnection = 3500;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);

            int timeoutSocket = 3000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

            client = new DefaultHttpClient(httpParameters);
            context = new BasicHttpContext();
            context.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
            HttpResponse response = client.execute(post, context);

            HttpEntity entity = response.getEntity();
            int statusCode = response.getStatusLine().getStatusCode();

            BufferedReader rd = new BufferedReader(new InputStreamReader(entity.getContent()));
            // Only the first line of the body is kept, and any further lines are dropped.
            String line = rd.readLine();

            entity.consumeContent();
            TaskResult result = new TaskResult(statusCode, line);
            CookieHolder.setCookieStore(cookieStore);
            return result;
        } catch (ClientProtocolException e) {
            // reported with the default failure message
        } catch (SocketTimeoutException e2){
            // Unlike the other failures, a timeout yields a result: status 408 with body "Request
            // Timeout", so handlers can tell it apart from null. This catch and the
            // ClientProtocolException one sit before the IOException catch because both exception
            // types are IOException subclasses.
            e2.printStackTrace();
            Log.w("Dispatch, AsyncTask","Background task fail, Socket timeout exception");
            return new TaskResult(HttpStatus.SC_REQUEST_TIMEOUT, "Request Timeout");
        } catch (IOException e1) {
            e1.printStackTrace();
            failMessage = "Background task fail 2, IO exception";
        } catch (Exception e2) {
            e2.printStackTrace();
            failMessage = "Background task fail 3";
        }

        // Protocol, I/O and all other errors end here: the message is logged and null is returned.
        Log.w("Dispatch, AsyncTask", failMessage);

        return null;
    }

    /**
     * Does nothing; each subclass calls it and then forwards the result to its own activity
     * handler.
     */
    @Override
    protected void onPostExecute(TaskResult result) {

    }

    protected abstract String buildUrl(String... strings);

    protected abstract void addParams(String... strings);
}
