/*
 * Outcome of a request; each constant carries the display text returned by getLabel.
 */
package com.cyvavik.driveline;

enum RequestStatus {
    SENT("Sent"),
    RETRACTED("Retracted"),
    FAILED("Failed"),
    ERROR("Error");

    private String label;

    RequestStatus(String label){
        this.label = label;
    }

    public String getLabel(){
        return label;
    }
}
