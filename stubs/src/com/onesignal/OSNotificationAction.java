// Stand-in for the OneSignal push SDK's OSNotificationAction (not served): how a push was opened.
package com.onesignal;

public class OSNotificationAction {
    public enum ActionType { Opened, ActionTaken }

    private final ActionType mType;
    private final String mActionId;     // the button's id, null for a tap on the push itself

    OSNotificationAction(ActionType type, String actionId) {
        mType = type;
        mActionId = actionId;
    }

    public ActionType getType() { return mType; }

    public String getActionId() { return mActionId; }
}
