/*
 * Turns incoming push payloads into notifications tied to an activated account, keeps them in the
 * persisted storage data, and checks whether a stored notification can still be acted on.
 * createNotification finds the account whose crypto label matches the payload's serial. It then
 * derives either a secure-channel action through an SDK session or a transaction-signing action
 * id, fills the matching form's template, stores the result, and may pass the form configuration's
 * name to the current app state. hasPendingNotification checks the top stored notification against
 * accounts and forms again and clears the whole stack when it no longer matches. Static fields
 * hold the enabled flag, the last notification and the subclass instance.
 */
package com.cyvevex.dp4mobile.common.managers;

import app.sdk.SdkBridge;
import app.sdk.result.DeviceInfo;
import app.sdk.result.SignatureResult;
import com.cyvevex.digipass.sdk.utils.utilities.CryptoUtil;
import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.managers.task.NotificationRetryTask;
import com.cyvevex.dp4mobile.common.models.NotificationModel;
import com.cyvevex.dp4mobile.common.models.NotificationsStack;
import com.cyvevex.dp4mobile.common.models.action.SecureTransaction;
import com.cyvevex.dp4mobile.common.models.action.TransactionDataSigning;
import com.cyvevex.dp4mobile.common.models.config.form.Form;
import com.cyvevex.dp4mobile.common.models.transaction.TransactionData;
import com.cyvevex.dp4mobile.common.models.view.SessionRules;
import com.cyvevex.dp4mobile.common.utils.StringUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class AbstractNotificationManager {
    /**
     * Reset to false at the start of every createNotification call; only setEnabled sets it to
     * true. isPending reports a pending notification only while this flag is true.
     */
    protected static boolean enabled;

    /**
     * Written and read only through its accessors; createNotification does not set it.
     */
    private static NotificationModel lastNotification;

    /**
     * Assigned by a subclass; until then getInstance throws.
     */
    protected static AbstractNotificationManager instance;

    public static void storeNotification(final NotificationModel notification) throws ControllerException {
        // addOrReplace is followed by save, so the stack is persisted immediately after each
        // change.
        AbstractStorageManager.getInstance().getData().getNotifications().addOrReplace(notification);
        AbstractStorageManager.getInstance().save();
    }

    public static AbstractNotificationManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("AbstractNotificationManager not initialized");
        }

        return instance;
    }

    public static NotificationModel getLastNotification() {
        return lastNotification;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static boolean hasPendingNotification() throws ControllerException {
        // Only the top of the stack is checked; null means nothing is stored.
        NotificationModel notification = AbstractStorageManager.getInstance().getData().getNotifications().peek();

        if (notification == null) return false;

        try {
            String notificationSerial = notification.getSerial();
            String matchingTDSAction = notification.getTdsActionId();
            String matchingSTAction = notification.getSecureChannelActionId();

            // A notification needs a serial and at least one action id; otherwise the whole stack
            // is cleared.
            if (!CryptoUtil.isNullOrEmpty(notificationSerial) &&
                    (!CryptoUtil.isNullOrEmpty(matchingTDSAction) || !CryptoUtil.isNullOrEmpty(matchingSTAction))) {
                boolean activationMatch = false;

                // The serial must match an initialized account's crypto label, ignoring case, as
                // in createNotification.
                for (TransactionData account : AbstractStorageManager.getInstance().getData().getItems()) {
                    if (account.isInitialized()) {
                        if (notificationSerial.compareToIgnoreCase(
                                AbstractStorageManager.createCryptoInfo(account).getLabel()) == 0) {

                            activationMatch = true;
                            break;
                        }
                    }
                }

                if (activationMatch) {
                    boolean actionMatch = false;

                    // The action id must still name a configured form of the matching kind,
                    // compared case-sensitively by id.
                    for (final Form form : AppContext.getInstance().getFormConfiguration().getItems()) {
                        if ((form instanceof TransactionDataSigning &&
                                ((TransactionDataSigning) form).getId().compareTo(matchingTDSAction) == 0) ||
                                (form instanceof SecureTransaction &&
                                        ((SecureTransaction) form).getId().compareTo(matchingSTAction) == 0)) {
                            actionMatch = true;
                            break;
                        }
                    }

                    if (actionMatch) {
                        return true;
                    } else {
                        clearNotification();
                        return false;
                    }
                } else {
                    clearNotification();
                    return false;
                }
            } else {
                clearNotification();
                return false;
            }
        } catch (final ControllerException ce) {
            // A ControllerException from any lookup also clears the stack, and the method then
            // reports no pending notification.
            clearNotification();
        }

        return false;
    }

    /**
     * Starts a NotificationRetryTask with the given serial for every account that has finished
     * post-activation. An account is skipped when its stored notification id equals that serial
     * exactly, case-sensitively; accounts without a notification id are always included.
     */
    public static void sendNotificationsFor(final String notificationSerial) {
        for (TransactionData account : AbstractStorageManager.getInstance().getData().getItems()) {
            if (account.isPostActivationDone()) {
                String dpSerial = account.getNotificationId();
                if (!CryptoUtil.isNullOrEmpty(dpSerial)) {
                    if (notificationSerial.compareTo(dpSerial) == 0) {
                        continue;
                    }
                }

                new NotificationRetryTask(account, notificationSerial, 500).execute(
                        NotificationRetryTask.class.getName(),
                        null,
                        null);
            }
        }
    }

    /**
     * Replaces the entire stack with an empty one, not just the top entry, and saves.
     */
    public static void clearNotification() throws ControllerException {
        AbstractStorageManager.getInstance().getData().setNotifications(new NotificationsStack());
        AbstractStorageManager.getInstance().save();
    }

    /**
     * Each map key K replaces the placeholder %_K_%, because %% in the format string produces a
     * literal percent sign; for example, key "Amount" targets "%_Amount_%". A null or empty map
     * leaves the template unchanged. Replacements follow the map's iteration order.
     */
    private static String replacePlaceholders(final String template,
                                              final Map<String, String> fields) {

        String text = template;
        if (fields != null && fields.size() > 0) {
            for (Iterator<Map.Entry<String, String>> it = fields.entrySet().iterator();
                 it.hasNext(); ) {

                final Map.Entry<String, String> entry = it.next();
                final String key = entry.getKey();
                final String value = entry.getValue();

                text = StringUtils.replaceAllNullSafe(text, String.format("%%_%s_%%", key), value);
            }
        }

        return text;
    }

    public static void setEnabled(boolean enabled) {
        AbstractNotificationManager.enabled = enabled;
    }

    public static void setLastNotification(NotificationModel notification) {
        AbstractNotificationManager.lastNotification = notification;
    }

    public static boolean hasNotifications() {
        // Counts stored entries without the checks that hasPendingNotification performs.
        return AbstractStorageManager.getInstance().getData().getNotifications().getNotificationsStack().size() > 0;
    }

    public static boolean isPending() throws ControllerException {
        boolean retVal = false;

        // The pending check runs first and may clear storage even when notifications are disabled.
        if (AbstractNotificationManager.hasPendingNotification()) {
            retVal = AbstractNotificationManager.isEnabled();
        }

        return retVal;
    }

    /**
     * Processes notifications only when the form configuration opens at startup and an activated
     * local instance exists. Any exception is swallowed, including the one thrown by an
     * uninitialized getInstance.
     */
    static void refreshIfNeeded() {
        try {
            boolean notificationsEnabled = AppContext.getInstance().getFormConfiguration().isOpenAtStartup();
            boolean allDataItemsReady = SessionRules.hasLocalActivatedInstance();

            if (notificationsEnabled && allDataItemsReady) {
                getInstance().processNotification();
            }
        } catch (final Exception e) {
            // Ignore
        }
    }

    public static NotificationModel createNotification(final String pushPayload,
                                                       final Map<String, String> fields,
                                                       boolean enableIfConfigured,
                                                       boolean excludeNotificationDialog)
            throws ControllerException {
        // Payloads shorter than 15 characters are rejected before the fixed offsets below are
        // used: the serial comes from characters 2 to 11, and the action id from index 14 onward.
        if (CryptoUtil.isNullOrEmpty(pushPayload) || pushPayload.length() < 15)
            return null;

        // Disabled first; a null return leaves it disabled.
        setEnabled(false);

        List<TransactionData> accounts = AbstractStorageManager.getInstance().getData().getItems();

        // With no accounts in memory, accounts are loaded once and then read again.
        if (accounts.size() == 0) {
            AppController.getInstance().loadAccounts(false);

            accounts = AbstractStorageManager.getInstance().getData().getItems();
        }

        boolean isOTPNotification = false;

        // A zero return code from the SDK marks an OTP notification, whose serial is the
        // activation info name; any other code uses the fixed offsets. Example:
        // "xx0123456789yyACT1" gives serial "0123456789" and action id "ACT1".
        final DeviceInfo info = SdkBridge.getDeviceInfo(pushPayload);

        if (info.getReturnCode() == 0) {
            isOTPNotification = true;
        }

        final String notificationSerial;
        if (isOTPNotification) {
            notificationSerial = info.getActivationInfo().name;
        } else {
            notificationSerial = pushPayload.substring(2, 12);
        }

        TransactionData matchingAccount = null;

        for (TransactionData account : accounts) {
            if (account.isInitialized()) {
                if (notificationSerial.compareToIgnoreCase(
                        AbstractStorageManager.createCryptoInfo(account).getLabel()) == 0) {

                    matchingAccount = account;
                    break;
                }

            }
        }

        // If no initialized account has that label, nothing is stored and null is returned.
        if (matchingAccount == null) {
            return null;
        }

        final String userID = matchingAccount.getUserId();

        String tdsActionId = null;

        String secureChannelActionId = null;
        String challengeKey = null;

        if (isOTPNotification) {
            try {
                // The session's data field is hex text. Decoded, it is a ';'-separated string
                // whose second and third fields are the secure-channel action id and the challenge
                // key.
                final SignatureResult result = SdkBridge.createSession(
                        matchingAccount.getStaticVector(),
                        matchingAccount.getDynamicVector(),
                        info.getActivationInfo(),
                        AbstractKeyManager.getInstance().getKeyForAccount(matchingAccount)
                );

                if (result.getReturnCode() == 0) {
                    final String hexDtf = result.getDataField();
                    String dtf = new String((CryptoUtil.hexToBytes(hexDtf)));
                    final String[] splitDtf = dtf.split(";");
                    secureChannelActionId = splitDtf[1];
                    challengeKey = splitDtf[2];
                } else {
                    // A non-zero code is thrown only to reach the catch below.
                    throw new ControllerException("");
                }
            } catch (final Exception e) {
                // Any failure in the OTP path, including too few fields, falls back to a
                // transaction-signing notification using the action id from index 14.
                isOTPNotification = false;
                tdsActionId = pushPayload.substring(14);
            }
        } else {
            tdsActionId = pushPayload.substring(14);
        }

        List<Form> allForms = AppContext.getInstance().getFormConfiguration().getItems();
        String notificationTemplate = "";

        // The first form matching either action id wins, and only a transaction-signing template
        // receives the caller's fields. With no match, the template stays empty.
        for (int i = 0; i < allForms.size(); i++) {
            Form form = allForms.get(i);

            if (form instanceof TransactionDataSigning &&
                    tdsActionId != null) {
                TransactionDataSigning tds = (TransactionDataSigning) form;
                if (tdsActionId.equals(tds.getId())) {
                    notificationTemplate = tds.getTemplate();
                    notificationTemplate = replacePlaceholders(
                            notificationTemplate,
                            fields
                    );
                    break;
                }
            }

            if (form instanceof SecureTransaction &&
                    secureChannelActionId != null) {
                SecureTransaction sc = (SecureTransaction) form;
                if (secureChannelActionId.equals(sc.getId())) {
                    notificationTemplate = sc.getTemplate();
                    break;
                }
            }
        }

        // The fixed placeholders are then filled from the serial, both action ids and the
        // account's user id, innermost call first.
        String fullMessage = StringUtils.replaceAllNullSafe(
                StringUtils.replaceAllNullSafe(
                        StringUtils.replaceAllNullSafe(
                                StringUtils.replaceAllNullSafe(
                                        notificationTemplate,
                                        "%_SerialNumber_%", notificationSerial
                                ),
                                "%_SecureChannelActionID_%",
                                secureChannelActionId
                        ),
                        "%_TDSActionID_%",
                        tdsActionId
                ),
                "%_UserIdentifier_%",
                userID
        );

        final NotificationModel notificationModel;
        // The stored model and the returned one are separate instances built from the same values.
        if (isOTPNotification) {
            storeOtpNotification(
                    notificationSerial, fullMessage, challengeKey, secureChannelActionId);
            notificationModel = new NotificationModel(
                    notificationSerial, fullMessage, challengeKey, secureChannelActionId);
        } else {
            storeSimpleNotification(
                    notificationSerial, fullMessage, tdsActionId);
            notificationModel = new NotificationModel(
                    notificationSerial, fullMessage, tdsActionId);
        }

        // The request is handed on only when enabling was requested, the dialog is not excluded
        // and an app state exists; the form configuration's name serves as the request id.
        if (enableIfConfigured && !excludeNotificationDialog) {
            final String requestId = AppContext.getInstance().getFormConfiguration().getName();

            if (AppController.getInstance().getAppState() != null) {
                AppController.getInstance().getAppState().handleRequest(requestId);
            }
        }

        return notificationModel;
    }

    private static void storeOtpNotification(
            final String notificationSerial,
            final String fullMessage,
            final String challengeKey,
            final String secureChannelActionId) throws ControllerException {
        final NotificationModel notification = new NotificationModel(
                notificationSerial, fullMessage, challengeKey, secureChannelActionId);

        AbstractNotificationManager.storeNotification(notification);
    }

    private static void storeSimpleNotification(
            final String notificationSerial,
            final String fullMessage,
            final String tdsActionId) throws ControllerException {

        final NotificationModel notification = new NotificationModel(
                notificationSerial, fullMessage, tdsActionId);

        AbstractNotificationManager.storeNotification(notification);
    }

    protected abstract void processNotification();
}
