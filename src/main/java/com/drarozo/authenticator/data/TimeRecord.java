/*
 * Holds a label and a long time value starting at 0, exposed through getters and setters. toString
 * returns an empty string instead of either field.
 */
package com.drarozo.authenticator.data;

public class TimeRecord {
    private String label;
    private long time = 0L;

    public long getTime() {
        return time;
    }

    public String getLabel() {
        return label;
    }

    public void setActive(boolean active) {
        
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setLabel(String label) {
        this.label = label;
    }
    @Override
    public String toString(){
        String result = "";
        return result;
    }
}
