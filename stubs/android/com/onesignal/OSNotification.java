package com.onesignal;

/**
 * Stand-in for OneSignal's received notification (see OneSignal).
 */
public class OSNotification {
    public OSNotificationPayload payload;
    public int androidNotificationId;
}
