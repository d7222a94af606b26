package com.onesignal;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.UUID;

/**
 * Stand-in for the OneSignal 3.x push SDK, which can't be had here (its POM asks for unserved
 * version ranges) and whose push service is outside. init() keeps the two handlers where whoever
 * delivers a push (a test, a run) reaches them, and the subscription's player id is made once per
 * install and kept in the default preferences.
 */
public class OneSignal {

    public enum OSInFocusDisplayOption {
        Notification
    }

    public interface NotificationReceivedHandler {
        void notificationReceived(OSNotification notification);
    }

    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    private static final String PLAYER_ID_PREFERENCES_KEY = "onesignal_player_id";

    /**
     * Set by init(); a delivered push goes to these.
     */
    public static NotificationReceivedHandler notificationReceivedHandler;
    public static NotificationOpenedHandler notificationOpenedHandler;

    private static String playerId;

    public static Builder startInit(Context context) {
        return new Builder(context);
    }

    public static PermissionSubscriptionState getPermissionSubscriptionState() {
        return new PermissionSubscriptionState();
    }

    public static class Builder {
        private final Context context;
        private NotificationReceivedHandler receivedHandler;
        private NotificationOpenedHandler openedHandler;

        private Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        public Builder autoPromptLocation(boolean enable) {
            return this;
        }

        public Builder disableGmsMissingPrompt(boolean disable) {
            return this;
        }

        public Builder inFocusDisplaying(OSInFocusDisplayOption displayOption) {
            return this;
        }

        public Builder unsubscribeWhenNotificationsAreDisabled(boolean unsubscribe) {
            return this;
        }

        public Builder setNotificationReceivedHandler(NotificationReceivedHandler handler) {
            receivedHandler = handler;
            return this;
        }

        public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler) {
            openedHandler = handler;
            return this;
        }

        public void init() {
            notificationReceivedHandler = receivedHandler;
            notificationOpenedHandler = openedHandler;
            playerId = PreferenceManager.getDefaultSharedPreferences(context).getString(PLAYER_ID_PREFERENCES_KEY, "");
            if (TextUtils.isEmpty(playerId)) {
                playerId = UUID.randomUUID().toString();
                PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PLAYER_ID_PREFERENCES_KEY, playerId).apply();
            }
        }
    }

    public static class PermissionSubscriptionState {
        public SubscriptionState getSubscriptionStatus() {
            return new SubscriptionState();
        }
    }

    public static class SubscriptionState {
        /**
         * Null until init() has run.
         */
        public String getUserId() {
            return playerId;
        }
    }
}
