package app.platform.security;

import android.content.Context;

import com.cyvevex.digipass.sdk.utils.notification.client.b_2;
import com.cyvevex.digipass.sdk.utils.notification.client.exceptions.NotificationSDKClientException;

/**
 * Requests a notification token, retrying with a growing delay on errors.
 */
public class NotificationRegistrar extends com.cyvevex.dp4mobile.common.managers.h {
    private final Context context;
    /**
     * Starts at 500 ms and doubles after each failure (500, 1000, 2000...), with no upper bound
     * and no retry limit.
     */
    private int retryDelay = 500;

    @Override
    protected void f() {
        // Success hands the token to the shared manager; failure sleeps, doubles the delay and
        // registers again with this same callback.
        final b_2.a_2 callback = new b_2.a_2() {
            @Override
            public void a(String notificationValue) {
                com.cyvevex.dp4mobile.common.managers.h.g(notificationValue);
            }

            @Override
            public void b(NotificationSDKClientException e) {
                try {
                    // Runs on whichever thread delivers the callback, so that thread is blocked
                    // for the whole delay.
                    Thread.sleep(retryDelay);
                    retryDelay = retryDelay * 2;
                } catch (InterruptedException ex) {
                    // Do nothing
                }

                // Retry...
                b_2.k(context, this);
            }
        };

        // The first registration runs on a new thread so f() returns straight away.
        new Thread() {
            @Override
            public void run() {
                b_2.k(context, callback);
            }
        }.start();
    }

    public static void install(Context context) {
        com.cyvevex.dp4mobile.common.managers.h.c = new NotificationRegistrar(context);
    }

    public NotificationRegistrar(Context context) {
        this.context = context;
    }
}
