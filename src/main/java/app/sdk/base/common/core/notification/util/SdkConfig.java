package app.sdk.base.common.core.notification.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.cyvevex.digipass.sdk.utils.notification.client.exceptions.NotificationSDKClientException;

/**
 * The host app's notification settings, read from the meta-data of the application element of
 * its manifest (names below after "com.cyvevex.digipass.sdk.utils.notification."):
 * INTENT_TYPE (the type of the ACTION_VIEW intent that hands a notification to the app; required),
 * NOTIFICATION_ICON (a drawable; the app's icon when absent), NOTIFICATION_COLOR (a colour),
 * CHANNEL_NAME (the app's label when absent), CHANNEL_DESCRIPTION, and FOREGROUND_NOTIFICATION
 * (true to start the activity at once, without a notification, while the app is in the
 * foreground).
 */
public final class SdkConfig {
    private static final String PREFIX = "com.cyvevex.digipass.sdk.utils.notification.";

    private static SdkConfig instance;

    private final String intentType;
    private final int notificationIconId;
    private final int defaultIconId;
    private final int color;
    private final String channelName;
    private final String channelDescription;
    private final boolean foregroundNotificationEnabled;

    private SdkConfig(Context context) throws PackageManager.NameNotFoundException {
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo info = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        // metaData is null when the manifest declares none. The empty Bundle lets every read below
        // fall back to its default instead of throwing.
        Bundle metaData = (info.metaData != null) ? info.metaData : new Bundle();

        this.intentType = metaData.getString(PREFIX + "INTENT_TYPE");
        // 0 marks that no icon is set, since 0 is never a valid resource id.
        this.notificationIconId = metaData.getInt(PREFIX + "NOTIFICATION_ICON", 0);
        this.defaultIconId = info.icon;
        this.color = metaData.getInt(PREFIX + "NOTIFICATION_COLOR", 0);
        // The app label is loaded even when CHANNEL_NAME is set, because it is passed as the
        // default argument.
        this.channelName = metaData.getString(PREFIX + "CHANNEL_NAME", info.loadLabel(packageManager).toString());
        this.channelDescription = metaData.getString(PREFIX + "CHANNEL_DESCRIPTION");
        this.foregroundNotificationEnabled = metaData.getBoolean(PREFIX + "FOREGROUND_NOTIFICATION", false);
    }

    /**
     * Reads the settings and checks that they name an intent type.
     *
     * @throws NotificationSDKClientException -5450 when the settings cannot be read, -5459 when no
     *                                        intent type is set.
     */
    public static void initialize(Context context) throws NotificationSDKClientException {
        SdkConfig config;
        try {
            config = new SdkConfig(context);
        } catch (PackageManager.NameNotFoundException e) {
            throw new NotificationSDKClientException(-5450, e);
        }
        // This call only checks the value and its result is dropped. It throws -5459 when no
        // intent type is set, and then instance is not replaced.
        config.getIntentType();
        instance = config;
    }

    /**
     * Returns the settings, reading them on first use (a message can arrive in a process where
     * no token was requested).
     */
    public static synchronized SdkConfig getInstance(Context context) {
        if (instance == null) {
            try {
                // Runs under the class lock, so concurrent first calls build only one instance.
                // Unlike initialize, this path does not check for an intent type.
                instance = new SdkConfig(context);
            } catch (PackageManager.NameNotFoundException e) {
                // The app's own package is always installed.
                throw new IllegalStateException(e);
            }
        }
        return instance;
    }

    /**
     * The type of the intent that hands a notification to the app.
     *
     * @throws NotificationSDKClientException -5459 when the app sets none.
     */
    public String getIntentType() throws NotificationSDKClientException {
        // A missing key and an empty string both count as unset.
        if (intentType == null || intentType.length() == 0)
            throw new NotificationSDKClientException(-5459);
        return intentType;
    }

    /** The notification's small icon, or 0 when the app sets none. */
    public int getNotificationIconId() {
        return notificationIconId;
    }

    /** The app's icon. */
    public int getDefaultIconId() {
        return defaultIconId;
    }

    /** The notification's accent colour (0 when none is set). */
    public int getColor() {
        return color;
    }

    /** The name of the notification channels. */
    public String getChannelName() {
        return channelName;
    }

    /** The description of the notification channels. */
    public String getChannelDescription() {
        return channelDescription;
    }

    /** Whether a message received in the foreground starts the activity without a notification. */
    public boolean isForegroundNotificationEnabled() {
        return foregroundNotificationEnabled;
    }
}
