package com.dratavel.edu;

import java.io.Serializable;

/**
 * The site a pre-registered phone belongs to (Gson, kept in site.ser).
 */
public class Type5Site implements Serializable {
    private static final long serialVersionUID = 1L;

    private long siteId;
    private String siteName;
    private String appCode;
    private String appPrefix;

    public long getSiteId() { return siteId; }
    public String getSiteName() { return siteName; }
    public String getAppCode() { return appCode; }
    public String getAppPrefix() { return appPrefix; }
}
