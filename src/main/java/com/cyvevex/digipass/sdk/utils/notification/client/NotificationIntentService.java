/*
 * Turns a Firebase data message into either a directly started activity or a system notification.
 * onMessageReceived removes the known keys (id, title, subject, payload, heads-up) from the data
 * map and builds a NotificationData from them, with the leftover keys as custom attributes.
 * dispatchNotification then builds an ACTION_VIEW intent that carries the payload. If foreground
 * mode is enabled in SdkConfig and the app is visible, the intent is started at once. Otherwise
 * buildNotification wraps the intent in a PendingIntent on a channel picked by the heads-up flag,
 * and the notification is posted under a fixed tag.
 */
package com.cyvevex.digipass.sdk.utils.notification.client;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import app.sdk.base.common.core.notification.util.NotificationData;
import app.sdk.base.common.core.notification.util.SdkConfig;
import com.cyvevex.digipass.sdk.utils.utilities.CryptoUtil;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.cyvevex.digipass.sdk.utils.notification.client.exceptions.NotificationSDKClientException;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class NotificationIntentService extends FirebaseMessagingService {

    public static final String TAG = NotificationIntentService.class.getName();

    /**
     * Determines if the app is in foreground.
     */
    private boolean isAppInForeground() {
        ActivityManager.RunningAppProcessInfo myProcess = new ActivityManager.RunningAppProcessInfo();
        // getMyMemoryState fills the blank info with this process's state. A visible importance
        // counts as well as a foreground one, so a partly covered activity still counts as in
        // foreground.
        ActivityManager.getMyMemoryState(myProcess);
        return myProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ||
                myProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
    }

    /**
     * Generates a notification id from a random UUID.
     */
    private int generateNotificationId() {
        // The cast keeps the low 32 bits of the UUID's most significant 64, so the id can be any
        // int, negative values included.
        return (int) UUID.randomUUID().getMostSignificantBits();
    }

    /**
     * Returns the notification icon resource identifier.
     */
    private int getNotificationIcon(Context context) {
        int iconId = SdkConfig.getInstance(context).getNotificationIconId();
        // A zero resource id counts as not set, and the SDK default icon is used instead.
        if (iconId != 0)
            return iconId;
        else
            return SdkConfig.getInstance(context).getDefaultIconId();
    }

    /**
     * Builds a notification from the given intent and notification data.
     */
    private Notification buildNotification(Intent intent, Context context, NotificationData notificationData) {
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder;

        // Channels exist only from Android O. Both channels are requested on every build, and
        // createChannel skips any that already exist. For channel id "alerts" the pair is "alerts"
        // and "alerts.high".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //Channels
            final String HIGH_PRIORITY_CHANNEL_ID = notificationData.getChannelId() + ".high";
            createChannel(context, notificationData.getChannelId(), NotificationManager.IMPORTANCE_DEFAULT);
            createChannel(context, HIGH_PRIORITY_CHANNEL_ID, NotificationManager.IMPORTANCE_HIGH);

            String channelId = notificationData.isHeadsUp() ? HIGH_PRIORITY_CHANNEL_ID : notificationData.getChannelId();
            notificationBuilder = new NotificationCompat.Builder(context, channelId);
        } else {
            // Below O there are no channels, so heads-up display depends on the priority set
            // below.
            notificationBuilder = new NotificationCompat.Builder(context);
        }

        // Use all default notification effects (sound, vibration and lights).
        notificationBuilder.setDefaults(Notification.DEFAULT_ALL);

        // On O and later the channel's importance takes over, so this priority only matters on
        // older devices.
        if (notificationData.isHeadsUp()) {
            notificationBuilder.setPriority(Notification.PRIORITY_HIGH);
        } else {
            notificationBuilder.setPriority(Notification.PRIORITY_DEFAULT);
        }

        notificationBuilder
                .setSmallIcon(getNotificationIcon(context))
                .setContentTitle(notificationData.getTitle())
                .setSound(soundUri)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(notificationData.getText()))
                .setContentText(notificationData.getText())
                .setColor(SdkConfig.getInstance(context).getColor())
                .setAutoCancel(true);

        // Set PendingIntent
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // FLAG_IMMUTABLE exists only from API 23, so it is added only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            flags |= PendingIntent.FLAG_IMMUTABLE;
        // The notification id is the request code, so each id keeps its own PendingIntent. With
        // FLAG_UPDATE_CURRENT, a repeated id replaces the extras of the earlier intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationData.getNotificationId(), intent, flags);
        notificationBuilder.setContentIntent(pendingIntent);

        return notificationBuilder.build();
    }

    /**
     * Take the value of a key from a map and delete the entry.
     */
    private String takeValue(Map<String, String> map, String key) {
        // Removing each key that is read leaves only the unrecognised keys in the map, and
        // onMessageReceived passes those on as custom attributes.
        String result = map.get(key);
        map.remove(key);
        return result;
    }

    /**
     * Shows a notification.
     */
    private void showNotification(Context context, int notificationId, Notification notification) {
        ((NotificationManager) context.getSystemService(NOTIFICATION_SERVICE))
                .notify("com.cyvevex.digipass.sdk.utils.notification.client", notificationId, notification);
    }

    /**
     * Dispatch a notification.
     */
    private void dispatchNotification(Context context, NotificationData notificationData) {
        try {
            String intentType = SdkConfig.getInstance(context).getIntentType();

            Intent intent = new Intent();
            intent.setType(intentType);
            // Kept to this app, so that no other app's activity with the same filter gets the payload.
            intent.setPackage(context.getPackageName());
            intent.putExtra("com.cyvevex.digipass.sdk.utils.notification.VASCO_PAYLOAD", notificationData.getVascoPayload());
            // The cast selects putExtra's Serializable overload.
            // NotificationUtils.getCustomAttributes reads the map back with getSerializableExtra.
            intent.putExtra("com.cyvevex.digipass.sdk.utils.notification.CUSTOM_ATTRIBUTES", (HashMap<String, String>) notificationData.getCustomAttributes());
            intent.setAction(Intent.ACTION_VIEW);

            // Check app state and notification mode.
            if (SdkConfig.getInstance(context).isForegroundNotificationEnabled() && isAppInForeground()) {
                // Starting an activity from a service context requires FLAG_ACTIVITY_NEW_TASK.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("com.cyvevex.digipass.sdk.utils.notification.FOREGROUND_NOTIFICATION", true);
                // In foreground mode the activity opens directly and no notification is posted.
                startActivity(intent);
            } else {
                // The false flag travels inside the PendingIntent, so the opened activity can tell
                // a notification tap from a direct start through
                // NotificationUtils.isForegroundNotification.
                intent.putExtra("com.cyvevex.digipass.sdk.utils.notification.FOREGROUND_NOTIFICATION", false);
                Notification notification = buildNotification(intent, context, notificationData);
                showNotification(context, notificationData.getNotificationId(), notification);
            }
        } catch (NotificationSDKClientException e) {
            // A NotificationSDKClientException from the block above drops the message after its
            // code is logged. For code -5450 the cause's message is logged too.
            Log.w(TAG, "NotificationSDKClientException caught with error code:" + e.getErrorCode());
            if (e.getErrorCode() == -5450) {
                Throwable cause = e.getCause();
                if (cause != null)
                    Log.w(TAG, cause.getMessage());
            }
        }
    }

    /**
     * Create a channel if it does not exist yet.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private void createChannel(Context context, String channelId, int importance) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // getNotificationChannel returns null for an unknown id. An existing channel is left
        // untouched, so the name, description and importance from its first creation stay.
        NotificationChannel channel = manager.getNotificationChannel(channelId);

        if (channel == null) {
            String channelName = SdkConfig.getInstance(context).getChannelName();
            channel = new NotificationChannel(channelId, channelName, importance);

            channel.setDescription(SdkConfig.getInstance(context).getChannelDescription());
            // Configure the notification channel.
            channel.enableVibration(true);

            manager.createNotificationChannel(channel);
        }
    }

    /**
     * This function is called when a notification is received.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Read the data payload.
        Map<String, String> data = remoteMessage.getData();
        String requiredNotificationId;
        String title;
        String channel;
        String vascoPayload;
        boolean showAsHeadsUpNotification;
        int notificationId = 0;

        // Each takeValue removes its key, so after these five calls the map holds only the
        // sender's extra keys.
        requiredNotificationId = takeValue(data, "notificationId");
        title = takeValue(data, "title");
        channel = takeValue(data, "subject");
        vascoPayload = takeValue(data, "vascoPayload");
        // Only the exact string "1" turns heads-up on; a missing key or any other value leaves it
        // off.
        showAsHeadsUpNotification = "1".equals(takeValue(data, "headsUp"));

        if (CryptoUtil.isNullOrEmpty(requiredNotificationId))
            notificationId = generateNotificationId();
        else {
            // A non-empty id must be a decimal int for parseInt. Both -1 and a missing or empty id
            // get a random id.
            notificationId = Integer.parseInt(requiredNotificationId);

            // -1 asks for a generated id.
            if (notificationId == -1)
                notificationId = generateNotificationId();
        }

        // A message missing its title, subject or vascoPayload is dropped silently.
        if (title != null && channel != null && vascoPayload != null) {
            NotificationData notificationData = new NotificationData(notificationId, title, channel, vascoPayload,
                    this.getPackageName(), showAsHeadsUpNotification, new HashMap<String, String>(data));
            dispatchNotification(getBaseContext(), notificationData);
        }
    }
}
