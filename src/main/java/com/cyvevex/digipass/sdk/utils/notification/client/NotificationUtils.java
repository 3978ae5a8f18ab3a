package com.cyvevex.digipass.sdk.utils.notification.client;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

import app.sdk.base.common.core.notification.util.SdkConfig;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.cyvevex.digipass.sdk.utils.notification.client.exceptions.NotificationSDKClientException;

import java.util.HashMap;
import java.util.Map;

/**
 * Static helpers for requesting the push token and reading notification extras from a launch
 * intent.
 */
public class NotificationUtils {

    /**
     * Callback to return the result of a token request.
     */
    public interface NotificationCallback {
        void onSuccess(String payload);

        void onError(NotificationSDKClientException exception);
    }

    /**
     * Checks if the device running API 23 or higher is connected to
     * the internet.
     *
     * @param cm The ConnectivityManager
     */
    @TargetApi(23)
    private static Boolean hasInternetCapability(ConnectivityManager cm) {
        // False is also returned when there is no active network.
        Boolean retVal = false;
        Network net = cm.getActiveNetwork();

        if (net != null) {
            NetworkCapabilities netCapabilities = cm.getNetworkCapabilities(net);
            // Only the INTERNET capability is checked here, not whether the network has been
            // validated.
            retVal = netCapabilities != null && netCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        }
        return retVal;
    }

    /**
     * Callback: Returns the token that has been obtained from Firebase.
     *
     * @param callback The caller callback
     * @param task Result
     */
    private static void handleTokenResult(NotificationCallback callback, Task<String> task) {
        // Unsuccessful, failed or cancelled tasks are all reported with the same code.
        if (!task.isSuccessful()) {
            callback.onError(new NotificationSDKClientException(-5460));
            return;
        }

        String token;
        try {
            token = task.getResult();
        } catch (NullPointerException e) {
            callback.onError(new NotificationSDKClientException(-5461));
            return;
        }

        NotificationPayload payload = new NotificationPayload();
        payload.setPayload(token);
        try {
            // The raw token is never passed on; callers always receive the encoded form.
            callback.onSuccess(payload.encode());
        } catch (NotificationSDKClientException e) {
            // The cause is dropped here and only the error code is kept.
            callback.onError(new NotificationSDKClientException(e.getErrorCode()));
        }
    }

    /**
     * Determines whether Google Play Services is available.
     *
     * @param context Application context.
     * @return true if Google Play Services is available.
     */
    private static boolean isPlayServicesAvailable(final Context context) {
        GoogleApiAvailability googleApi = GoogleApiAvailability.getInstance();
        // Zero is ConnectionResult.SUCCESS; every other status counts as unavailable.
        int result = googleApi.isGooglePlayServicesAvailable(context);

        // 0 means success
        return result == 0;
    }

    /**
     * Determines whether the device is connected to the internet.
     *
     * @param context Application context.
     * @return true if the device is connected to the internet.
     */
    private static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm == null)
            return false;

        boolean retVal;
        // Below API 23 getActiveNetwork does not exist, so the older NetworkInfo check is used.
        if (Build.VERSION.SDK_INT < 23)
            retVal = isActiveNetworkConnected(cm);
        else
            retVal = hasInternetCapability(cm);

        return retVal;
    }

    /**
     * Checks if the internet connection is available.
     *
     * @param cm The ConnectivityManager
     */
    private static boolean isActiveNetworkConnected(ConnectivityManager cm) {
        NetworkInfo net = cm.getActiveNetworkInfo();
        return net != null && net.isConnected();
    }

    /**
     * Retrieves the custom attributes sent with the notification.
     *
     * @param intent The {@link Intent} received through the launched Activity.
     * @return A {@link Map} containing the custom attributes.
     * @throws NotificationSDKClientException if no notification data has been sent.
     */
    public static Map<String, String> getCustomAttributes(final Intent intent) throws NotificationSDKClientException {
        if (intent == null)
            throw new NotificationSDKClientException(-5454);

        // This reads the same extra key that NotificationIntentService writes, and the two must
        // stay in sync.
        Map<String, String> customAttributes = (HashMap<String, String>) intent.getSerializableExtra("com.cyvevex.digipass.sdk.utils.notification.CUSTOM_ATTRIBUTES");
        if (customAttributes == null)
            throw new NotificationSDKClientException(-5455);

        return customAttributes;
    }

    /**
     * Returns true if the notification is in foreground.
     *
     * @param intent The {@link Intent} received through the launched Activity.
     */
    public static boolean isForegroundNotification(final Intent intent) {
        // Returns false when the extra is absent, so intents that do not come from the SDK count
        // as background.
        return intent.getBooleanExtra("com.cyvevex.digipass.sdk.utils.notification.FOREGROUND_NOTIFICATION", false);
    }

    /**
     * Checks whether the provided {@link Intent} contains a VASCO notification.
     *
     * @param intent The {@link Intent} to check.
     * @return true if the given intent contains a VASCO notification.
     * @throws NotificationSDKClientException if an unknown error occurred.
     */
    public static boolean hasVascoPayload(final Intent intent) throws NotificationSDKClientException {
        // A missing intent or payload gives false, while any other exception is wrapped with code
        // -5450.
        try {
            getVascoPayload(intent);
            return true;
        } catch (NotificationSDKClientException e) {
            return false;
        } catch (Exception e) {
            throw new NotificationSDKClientException(-5450, e);
        }
    }

    /**
     * Retrieves the VASCO payload contained in the {@link Intent} received by the app.
     *
     * @param intent THe {@link Intent} received by the app.
     * @return the VASCO payload.
     * @throws NotificationSDKClientException if no notification data has been sent.
     */
    public static String getVascoPayload(final Intent intent) throws NotificationSDKClientException {
        if (intent == null)
            throw new NotificationSDKClientException(-5454);

        // This reads the key written by NotificationIntentService.dispatchNotification.
        String payload = intent.getStringExtra("com.cyvevex.digipass.sdk.utils.notification.VASCO_PAYLOAD");
        if (payload == null)
            throw new NotificationSDKClientException(-5455);

        return payload;
    }

    /**
     * Initialize SDK and check token requirements.
     * Fetches device token from Firebase (if, and only if, Google Play Services is available)
     * and returns it encoded to the callback on success.
     *
     * @param context  Application context.
     * @param callback Callback to return the push notification payload.
     */
    public static void requestToken(final Context context, final NotificationCallback callback) {
        // Checks run in this order: context, network, config init, Play Services, then the token;
        // the first failure is reported and the request stops.
        if (context == null) {
            callback.onError(new NotificationSDKClientException(-5457));
            return;
        }

        if (!isNetworkAvailable(context)) {
            callback.onError(new NotificationSDKClientException(-5456));
            return;
        }

        try {
            // SdkConfig has to be initialised before the notification service calls getInstance on
            // a message.
            SdkConfig.initialize(context);
        } catch (NotificationSDKClientException e) {
            callback.onError(e);
            return;
        }

        if (!isPlayServicesAvailable(context)) {
            callback.onError(new NotificationSDKClientException(-5458));
            return;
        }

        try {
            // The callback runs asynchronously when the task completes; this catch covers only
            // failures that happen while starting the request.
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(
                    task -> NotificationUtils.handleTokenResult(callback, task));

        } catch (Exception e) {
            callback.onError(new NotificationSDKClientException(-5460, e));
        }
    }
}
