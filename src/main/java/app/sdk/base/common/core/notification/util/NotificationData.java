package app.sdk.base.common.core.notification.util;

import java.util.HashMap;

/**
 * One received notification: its id, its title and text (the message's subject), the SDK payload
 * handed to the app, the channel it is posted on (the app's package name; ".high" is added for
 * heads-up ones), whether it shows as heads-up, and the message's other data as custom attributes.
 */
public class NotificationData {
    private final int notificationId;
    private final String title;
    private final String text;
    private final String vascoPayload;
    /**
     * The ".high" ending and headsUp are set separately and are not checked against each other
     * here.
     */
    private final String channelId;
    private final boolean headsUp;
    /**
     * The map is kept as passed, not copied, and getCustomAttributes returns that same map. A
     * change made through either reference shows in both.
     */
    private final HashMap<String, String> customAttributes;

    public NotificationData(int notificationId, String title, String text, String vascoPayload, String channelId,
                            boolean headsUp, HashMap<String, String> customAttributes) {
        this.notificationId = notificationId;
        this.title = title;
        this.text = text;
        this.vascoPayload = vascoPayload;
        this.channelId = channelId;
        this.headsUp = headsUp;
        this.customAttributes = customAttributes;
    }

    public int getNotificationId() {
        return notificationId;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getVascoPayload() {
        return vascoPayload;
    }

    public String getChannelId() {
        return channelId;
    }

    public boolean isHeadsUp() {
        return headsUp;
    }

    public HashMap<String, String> getCustomAttributes() {
        return customAttributes;
    }
}
