/*
 * Requests a push notification token on a background thread and passes each token received to
 * sendNotificationsFor(). On an error, the callback sleeps, doubles its delay and requests again
 * with itself as the callback, so retries continue until a token arrives.
 */
package app.platform.security;

import android.content.Context;

import com.cyvevex.digipass.sdk.utils.notification.client.NotificationUtils;
import com.cyvevex.digipass.sdk.utils.notification.client.exceptions.NotificationSDKClientException;
import com.cyvevex.dp4mobile.common.managers.AbstractNotificationManager;

/**
 * Requests a notification token, retrying with a growing delay on errors.
 */
public class NotificationRegistrar extends AbstractNotificationManager {
    private final Context context;
    /**
     * Shared by all retries and never reset, so the waits run 500, 1000, 2000 ms and so on.
     */
    private int retryDelay = 500;

    @Override
    protected void processNotification() {
        final NotificationUtils.NotificationCallback callback = new NotificationUtils.NotificationCallback() {
            @Override
            public void onSuccess(String notificationValue) {
                AbstractNotificationManager.sendNotificationsFor(notificationValue);
            }

            @Override
            public void onError(NotificationSDKClientException e) {
                try {
                    // An interrupt skips the doubling, but the retry still happens at once.
                    Thread.sleep(retryDelay);
                    retryDelay = retryDelay * 2;
                } catch (InterruptedException ex) {
                    // Do nothing
                }

                // Retry...
                NotificationUtils.requestToken(context, this);
            }
        };

        // The first registration runs on a new thread so processNotification() returns straight away.
        new Thread() {
            @Override
            public void run() {
                NotificationUtils.requestToken(context, callback);
            }
        }.start();
    }

    public static void install(Context context) {
        AbstractNotificationManager.instance = new NotificationRegistrar(context);
    }

    public NotificationRegistrar(Context context) {
        this.context = context;
    }
}
