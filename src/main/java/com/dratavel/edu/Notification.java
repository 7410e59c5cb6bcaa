package com.dratavel.edu;

import java.io.Serializable;

/**
 * One message: parsed by Gson from the msgs reply and kept in notifications.ser.
 * status 2 means hidden (deleted by the user); endDate is "dd-MM-yy".
 */
public class Notification implements Serializable {
    private static final long serialVersionUID = 1L;

    private long msgId;
    private int status;
    private String title;
    private String message;     // HTML
    private String date;
    private String time;
    private String endDate;

    public long getMsgId() { return msgId; }
    public void setMsgId(long msgId) { this.msgId = msgId; }

    public int getStatus() { return status; }
    public void setStatus(int status) { this.status = status; }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }

    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }

    public String getDate() { return date; }
    public void setDate(String date) { this.date = date; }

    public String getTime() { return time; }
    public void setTime(String time) { this.time = time; }

    public String getEndDate() { return endDate; }
    public void setEndDate(String endDate) { this.endDate = endDate; }
}
