package com.dratavel.edu;

import java.util.List;

/**
 * The reply to the msgs request (10), parsed by Gson.
 */
public class Msgs {
    private List<Notification> msgs;
    private String phoneId;
    private String apiServer;
    private String sendEnabled;     // "true" when this phone may send
    private List<Latest> appCodesWithNewMsgs;
    private boolean licenseEnabled;

    public List<Notification> getMsgs() { return msgs; }
    public String getPhoneId() { return phoneId; }
    public String getApiServer() { return apiServer; }
    public String isSendEnabled() { return sendEnabled; }
    public List<Latest> getAppCodesWithNewMsgs() { return appCodesWithNewMsgs; }
    public boolean isLicenseEnabled() { return licenseEnabled; }
}
