package com.dratavel.edu;

/**
 * An app that has new messages, as listed in the msgs reply (appCodesWithNewMsgs).
 * It is an AppSummary so that the menu can switch to it.
 */
public class Latest extends AppSummary {
    private static final long serialVersionUID = 1L;
}
