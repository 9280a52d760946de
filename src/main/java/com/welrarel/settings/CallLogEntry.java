package com.welrarel.settings;

import android.provider.CallLog;

/**
 * One call of the log. The types are the system call log's, so regular calls keep theirs. Entries
 * of the system call log have negative ids.
 */
public class CallLogEntry {
    public static final int TYPE_ANSWERED = CallLog.Calls.INCOMING_TYPE;
    public static final int TYPE_OUTGOING = CallLog.Calls.OUTGOING_TYPE;
    public static final int TYPE_MISSED = CallLog.Calls.MISSED_TYPE;

    private long id;
    private String name;
    private String number;
    private String phoneType;
    private int type;
    private String timestamp = "0";
    private String duration = "0";
    private boolean checked;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getPhoneType() {
        return phoneType;
    }

    public void setPhoneType(String phoneType) {
        this.phoneType = phoneType;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Milliseconds since the epoch, as text.
     */
    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Milliseconds, as text.
     */
    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getLogData() {
        return number;
    }

    public boolean isChecked() {
        return checked;
    }

    public boolean isSelected() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
