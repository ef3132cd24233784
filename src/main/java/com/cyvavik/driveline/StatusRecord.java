/*
 * Holds one driver's label, color code, request status and note. Label and color are fixed when
 * the record is built, while status and note have setters, so the same record can be updated in
 * place.
 */
package com.cyvavik.driveline;

public class StatusRecord {
    private String label;
    private int colorCode;
    private RequestStatus status = null;
    private String note;

    public StatusRecord (String driverLabel, int color, RequestStatus status, String note) {
        this.label = driverLabel;
        this.colorCode = color;
        this.status = status;
        this.note = note;
    }

    public int getColorCode() {
        return colorCode;
    }

    public void setStatus(RequestStatus status) {
        this.status = status;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getNote() {
        return note;
    }
    public RequestStatus getStatus() {
        return status;
    }

    public String getLabel() {
        return label;
    }
}
