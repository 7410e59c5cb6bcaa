/*
 * Plain bean with a no-argument constructor and a getter and setter per field, so Gson can fill it
 * and Java serialization can store it; all six strings stay null until set.
 */
package com.dratavel.edu;

import java.io.Serializable;

/**
 * One app (school) the phone knows: parsed by Gson from the server and kept in apps.ser.
 */
public class AppSummary implements Serializable {
    /**
     * Fixed at 1 so stored data still reads after compatible class changes; changing it makes
     * older files fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    private String appCode;
    private String appName;
    private String prefix;
    private String webServer;
    private String appId;
    private String serverRoot;

    public AppSummary() {
    }

    public String getAppCode() { return appCode; }
    public void setAppCode(String appCode) { this.appCode = appCode; }

    public String getAppName() { return appName; }
    public void setAppName(String appName) { this.appName = appName; }

    public String getPrefix() { return prefix; }
    public void setPrefix(String prefix) { this.prefix = prefix; }

    public String getWebServer() { return webServer; }
    public void setWebServer(String webServer) { this.webServer = webServer; }

    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }

    public String getServerRoot() { return serverRoot; }
    public void setServerRoot(String serverRoot) { this.serverRoot = serverRoot; }
}
