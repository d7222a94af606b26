package com.onesignal;

import org.json.JSONObject;

/**
 * Stand-in for OneSignal's notification payload (see OneSignal).
 */
public class OSNotificationPayload {
    public String notificationID;
    public String title;
    public String body;
    public JSONObject additionalData;
}
