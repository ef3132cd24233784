/*
 * Pairs an HTTP status code with the first line of the response body; for status 200 and body ok,
 * toString gives (200)ok.
 */
package com.cyvavik.driveline;

public class TaskResult {
    private int statusCode;
    private String body;

    public TaskResult(int status, String jsonBody){
        statusCode = status;
        body = jsonBody;
    }

    public String getBody() {
        return body;
    }

    public int getStatusCode(){
        return statusCode;
    }

    @Override
    public String toString(){
        return "(" + this.statusCode + ")" + this.body;
    }
}
