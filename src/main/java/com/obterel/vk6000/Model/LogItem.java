/*
 * Pairs a log message with its time text; both are plain strings supplied by the caller and can be
 * replaced later through the setters.
 */
package com.obterel.vk6000.Model;

public class LogItem {
    private String logString;
    private String logTime;



    public LogItem(String logString, String logTime) {
        super();
        this.logString = logString;
        this.logTime = logTime;
    }

    public String getLogString() {
        return logString;
    }
    public void setLogString(String logString) {
        this.logString = logString;
    }


    public String getLogTime() {
        return logTime;
    }
    public void setLogTime(String logTime) {
        this.logTime = logTime;
    }

}
