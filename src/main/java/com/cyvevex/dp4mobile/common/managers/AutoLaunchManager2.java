package com.cyvevex.dp4mobile.common.managers;

import com.cyvevex.digipass.sdk.utils.utilities.CryptoUtil;
import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.managers.activation2.ActivationFlowController;
import com.cyvevex.dp4mobile.common.managers.activation2.ActivationHandler;
import com.cyvevex.dp4mobile.common.managers.activation2.InstanceActivationController;
import com.cyvevex.dp4mobile.common.managers.activation2.TokenSelection;
import com.cyvevex.dp4mobile.common.models.transaction.TransactionData;
import com.cyvevex.dp4mobile.common.models.view.SessionRules;
import com.cyvevex.dp4mobile.common.models.dto.Failure;
import com.cyvevex.dp4mobile.common.models.config.ActivationSettings;
import com.cyvevex.dp4mobile.common.models.action.ActionModel;
import com.cyvevex.dp4mobile.common.models.activation.ActivationFlow;
import com.cyvevex.dp4mobile.common.models.activation.BaseActivation;
import com.cyvevex.dp4mobile.common.models.activation.MultiDeviceActivation;
import com.cyvevex.dp4mobile.common.models.activation.StandardActivation2;
import com.cyvevex.dp4mobile.common.utils.FadParser;
import com.cyvevex.dp4mobile.common.utils.PinPolicy;
import com.cyvevex.dp4mobile.common.utils.StringUtils;
import app.sdk.result.ServiceResult;

import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

/**
 * Open the application directly in user flow.
 * <p/>
 * This manager is intended to manage secure call and unsecure call auto launch.
 */
public class AutoLaunchManager2 {

    // <editor-fold defaultstate="collapsed" desc="Autolaunch">
    private static void validateParams(String errorMessage, String getSerialNumber,
                                       String activationCode, String activationPassword)
            throws ControllerException {
        // Rejects a serial number longer than 40 characters; an empty serial number passes, since
        // each check only applies when the value is present.
        if (!CryptoUtil.isNullOrEmpty(getSerialNumber)
                && getSerialNumber.length() > 40) {
            throw new ControllerException("AutoLaunchError", errorMessage);
        }
        // A present activation code must be at most 40 characters and printable ASCII; if it is
        // absent it is not checked at all.
        if (!CryptoUtil.isNullOrEmpty(activationCode)) {
            if (activationCode.length() > 40
                    || !ActivationHandler.isPrintableAscii(activationCode)) {
                throw new ControllerException("AutoLaunchError", errorMessage);
            }
        }
        if (!CryptoUtil.isNullOrEmpty(activationPassword)
                && activationPassword.length() > 40) {
            throw new ControllerException("AutoLaunchError", errorMessage);
        }
    }

    /**
     * Checks the credentials of a standard activation against the active crypto info and the
     * session rules, throwing the AutoLaunchError message on the first value that fails.
     */
    private static void validateActivationParams(String errorMessage,
                                                 StandardActivation2 desiredActivation, String getSerialNumber,
                                                 String activationCode, String activationPassword, String userId, String activationChallenge)
            throws ControllerException {
        FadParser finder = AbstractStorageManager.getActiveCryptoInfo();

        // Serial number
        if (!CryptoUtil.isNullOrEmpty(getSerialNumber)) {
            boolean isValid = getSerialNumber.length() <= 10;
            if (!isValid) {
                throw new ControllerException("AutoLaunchError", errorMessage);
            }
        }

        // Activation code
        if (!CryptoUtil.isNullOrEmpty(activationCode)) {
            // Which character check applies depends on finder.isLocked(): isHexString when locked, isDecimalString
            // otherwise. The length cap is applied with &=, so a value that passes the character
            // check still fails if it is longer than the slot count.
            boolean isValid = (finder.isLocked() && CryptoUtil.isHexString(activationCode));
            isValid |= (!finder.isLocked() && CryptoUtil.isDecimalString(activationCode));
            isValid &= activationCode.length() <= SessionRules.getSlotCount();
            if (!isValid) {
                throw new ControllerException("AutoLaunchError", errorMessage);
            }
        }

        // Activation Password
        if (!CryptoUtil.isNullOrEmpty(activationPassword)) {
            // Same scheme as the activation code, but with a fixed maximum of 91 characters.
            boolean isValid = (finder.isLocked() && CryptoUtil.isHexString(activationPassword));
            isValid |= (!finder.isLocked() && CryptoUtil.isDecimalString(activationPassword));
            isValid &= activationPassword.length() <= 91;
            if (!isValid) {
                throw new ControllerException("AutoLaunchError", errorMessage);
            }
        }

        // User ID
        if (!CryptoUtil.isNullOrEmpty(userId) &&
                userId.length() > 40) {
            throw new ControllerException("AutoLaunchError", errorMessage);
        }

        // The challenge is only checked when both session conditions hold; otherwise any non-empty
        // challenge is accepted as is.
        boolean doValidateChallenge =
                SessionRules.isCurrentSessionValid() && SessionRules.isFirstItemValid();

        // Challenge
        if (!CryptoUtil.isNullOrEmpty(activationChallenge)
                && doValidateChallenge) {
            // Get Field info
            ServiceResult.DataFieldSpec serialNumberField =
                    finder.findRecord(desiredActivation.getPostActivation().getRetries());
            // The maximum length is the first entry of the field's length array, taken from the
            // record matched by the activation's extra activation data.
            boolean isValid = activationChallenge.length() <= serialNumberField.getMaxLengths()[0];
            if (!isValid) {
                throw new ControllerException("AutoLaunchError", errorMessage);
            }
        }
    }
    // </editor-fold>

    private static Hashtable<String, String> parseQuery(String query) {
        // Splits "a=1&b=2" into {a:1, b:2}. Keys are lowercased so lookups such as "serialnumber"
        // ignore case. A pair without exactly one "=" (for example "a" or "a=b=c") is dropped, and
        // a repeated key keeps its last value.
        Hashtable<String, String> queryMap = new Hashtable<String, String>();

        String[] parameters = StringUtils.split(query, "&");
        for (int i = 0; i < parameters.length; i++) {
            String[] pair = StringUtils.split(parameters[i], "=");

            if (pair.length == 2) {
                queryMap.put(pair[0].toLowerCase(Locale.ROOT), pair[1]);
            }
        }

        return queryMap;
    }

    /**
     * Entry point for an auto-launch URI. The text after "://" and before "?" picks the target;
     * the query carries its parameters. Errors go to the secure channel when that mode was
     * entered, and to the event bus otherwise.
     */
    @SuppressWarnings("ConstantConditions")
    public static void handleAutoLaunch(String autoLaunch) {
        boolean secureChannelMode = false;

        // The failure from setAutoLaunch is held back until secure channel mode has been decided,
        // so that it is reported through the right path.
        ControllerException storedException = null;

        try {
            AppContext2.getInstance().setAutoLaunch(true);
        } catch (ControllerException e) {
            storedException = e;
        }
        String autoLaunchTitle = null;
        Hashtable<String, String> query = null;
        try {
            // Separate the protocol and everything before "://" from what needs to be parsed
            autoLaunch = autoLaunch.substring(autoLaunch.indexOf("://") + 3);

            String[] parts = StringUtils.split(autoLaunch, "?");
            if (parts.length > 1) {
                autoLaunchTitle = parts[0];
                query = parseQuery(parts[1]);
            } else if (parts.length == 1) {
                autoLaunchTitle = parts[0];
            }

            // Secure channel init has to run before the stored exception is rethrown;
            // secureChannelMode makes the catch block send the error back over the channel.
            if ("app2app_secure_channel".equalsIgnoreCase(autoLaunchTitle)) {
                // Initialize in secure channel mode.
                AutoLaunchManager.getInstance().init(query);
                secureChannelMode = true;
            }

            if (storedException != null) {
                throw storedException;
            }

            // Error code 18 is also shown when the title is empty; neither case throws.
            if (AppContext.getActivationSettings().getScreenConfig().isVisible() &&
                    !AbstractStorageManager.getInstance().getData().isCompleted()) {
                AppContext2.getInstance().showErrorCode(18);
                return;
            }

            if (CryptoUtil.isNullOrEmpty(autoLaunchTitle)) {
                AppContext2.getInstance().showErrorCode(18);
                return;
            }

            if (secureChannelMode) {
                AutoLaunchManager.getInstance().launch();
            } else {
                final ActivationFlow activationFlow =
                        AppContext.getActivationSettings().getActivationFlow();
                final List<BaseActivation> plainActivations = activationFlow.getPlainActivations();

                // The first plain activation whose title matches, ignoring case, wins. If none
                // matches, the title is treated as an action for the serial number path.
                for (int i = 0; i < plainActivations.size(); i++) {
                    final BaseActivation activation = plainActivations.get(i);
                    if (activation.getTitle2().equalsIgnoreCase(autoLaunchTitle)) {
                        if (activationFlow.hasDetails()) {
                            activateDevice((StandardActivation2) activation, query);
                        } else {
                            activateLegacyDevice((MultiDeviceActivation) activation, query);
                        }
                        return;
                    }
                }

                launchForSerial(autoLaunchTitle, query);
            }
        } catch (ControllerException e) {
            if (secureChannelMode) {
                AutoLaunchManager.getInstance().sendError(e);
            } else {
                AppContext2.getInstance().getSession().setCallback(new Failure(e));
            }
        }
    }

    /**
     * Picks the stored transaction named by the "serialnumber" parameter, or the first one when
     * the parameter is absent, then starts the action whose progress matches the title.
     */
    private static void launchForSerial(String autoLaunchTitle, Hashtable<String, String> query)
            throws ControllerException {
        ActionModel foundModel = null;
        ActivationSettings settings = AppContext.getActivationSettings();
        String errorMessage = settings.getAuthConfig().getError("AutoLaunchError").getText();
        String notFoundMessage =
                settings.getAuthConfig().getError("AutoLaunchSerialNumberNotFound").getText();

        String serialNumber = null;
        if (query != null) {
            // remove, not get, so the serial number is not kept in the query that is passed on.
            serialNumber = (String) query.remove("serialnumber");
        }

        if (CryptoUtil.isNullOrEmpty(serialNumber) && SessionRules.isFeatureEnabled()) {
            throw new ControllerException("AutoLaunchError", errorMessage);
        }

        List<TransactionData> transactions = AbstractStorageManager.getInstance().getData().getItems();
        FadParser finder = null;

        if (!CryptoUtil.isNullOrEmpty(serialNumber)) {
            TransactionData correctTransaction = null;
            for (int i = 0; i < transactions.size(); i++) {
                TransactionData currentTransaction = transactions.get(i);
                FadParser currentFinder = AbstractStorageManager.createCryptoInfo(currentTransaction);
                // No break in this loop, so when several labels match, the last matching
                // transaction is used. An item without crypto info matches none.
                if (currentFinder != null && serialNumber.equalsIgnoreCase(currentFinder.getLabel())) {
                    correctTransaction = currentTransaction;
                    finder = currentFinder;
                }
            }

            if (correctTransaction == null) {
                throw new ControllerException("AutoLaunchSerialNumberNotFound", notFoundMessage);
            }

            AppContext2.getInstance().setCurrentActivation(correctTransaction);
        } else {
            if (transactions.size() > 0) {
                // Get the first entry
                AppContext2.getInstance().setCurrentActivation(transactions.get(0));
                finder = AbstractStorageManager.createCryptoInfo(transactions.get(0));
            } else {
                // With no transactions stored, crypto info is created from null and no transaction
                // is set.
                finder = AbstractStorageManager.createCryptoInfo(null);
            }
        }

        if (finder != null && finder.isPending()) {
            List<Object> messages = AppContext.getActivationSettings().getMessageConfig().getApplications();

            for (int i = 0; foundModel == null && i < messages.size(); i++) {
                if (messages.get(i) instanceof ActionModel) {
                    ActionModel currentAction = (ActionModel) messages.get(i);
                    // Only actions with extra activation data 1 or 2 qualify; the first match in
                    // the list order is used.
                    if (currentAction.getLabel().equalsIgnoreCase(autoLaunchTitle) &&
                            (currentAction.getTimeout() == 1 ||
                                    currentAction.getTimeout() == 2)) {
                        foundModel = currentAction;
                    }
                }
            }

            if (foundModel == null) {
                throw new ControllerException("AutoLaunchError", errorMessage);
            }

            if (!foundModel.isRequiresNetwork()) {
                AppContext2.getInstance().openUrl(DigipassAuthManager.getAppSettings(foundModel));
            } else {
                ServiceResult.DataFieldSpec fieldSpec = finder.findRecord(foundModel.getDataFieldCount());

                // Slot validation
                if (!SessionRules.isSlotValid(foundModel)) {
                    AppContext2.getInstance().showErrorCode(18);
                    return;
                }

                // When the second slot matches, no data fields are collected and an empty array is
                // passed on.
                byte fieldSize = fieldSpec.getFieldCount();
                if (SessionRules.hasSecondSlotMatch(foundModel)) {
                    fieldSize = 0;
                }

                String[] values = new String[fieldSize];
                if (fieldSize > 0) {
                    // A single field is passed as "challenge", several as "dtf1", "dtf2", ...
                    if (query != null) {
                        if (fieldSize == 1) {
                            values[0] = (String) query.get("challenge");
                        } else {
                            for (int i = 0; i < fieldSize; i++) {
                                values[i] = (String) query.get("dtf" + (i + 1));
                            }
                        }
                    }

                    // Each field is checked even when the query is null. A missing value arrives
                    // as null, and the range check then decides whether it is allowed.
                    for (int i = 0; i < fieldSize; i++) {
                        // Length validation
                        if (PinPolicy.isLengthOutOfRange(foundModel, finder, i, values[i])) {
                            throw new ControllerException("AutoLaunchError", errorMessage);
                        }
                    }
                }

                ContextDataManager.setValue(values, ContextDataManager.Type.DATA_FIELDS,
                        ContextDataManager.Origin.AUTOLAUNCH);

                // The handler receives the action's position in the full entry list, not its
                // position among the action models.
                AppContext2.getInstance().setCurrentHandler(new TokenSelection(AppContext2.getInstance().getSession(), messages.indexOf(foundModel)));
                AppContext2.getInstance().getCurrentHandler().onNext();
            }
        } else {
            AppContext2.getInstance().showErrorCode(18);
        }
    }

    /**
     * Legacy activation: with license activation enabled it activates from identifier parameters;
     * otherwise it only shows the restart screen.
     */
    private static void activateLegacyDevice(final MultiDeviceActivation activation, Hashtable<String, String> query)
            throws ControllerException {
        String errorMessage =
                AppContext.getActivationSettings().getAuthConfig().getError("AutoLaunchError").getText();
        final String accountAlreadyActivated =
                activation.getLicenseActivation().getError("SerialNumberAlreadyActivated").getText();

        // A status present while the feature is off is reported as already activated.
        if (SessionRules.hasAnyStatus() && !SessionRules.isFeatureEnabled()) {
            throw new ControllerException("SerialNumberAlreadyActivated", accountAlreadyActivated);
        }
        //noinspection ConstantConditions
        ActivationHandler newActivationHandler =
                new InstanceActivationController(AppContext2.getInstance().getSession());
        newActivationHandler.currentProfile = activation;

        if (activation.getLicenseActivation().isFinished()) {
            activateWithIdentifier(query, newActivationHandler, errorMessage);
        } else {
            // Restart the activation flow
            AppContext2.getInstance().setCurrentHandler(newActivationHandler);
            //noinspection ConstantConditions
            ((InstanceActivationController) AppContext2.getInstance().getCurrentHandler())
                    .showLicenseActivation();
        }
    }

    /**
     * With network activation enabled the identifier flow is used; otherwise credentials are read
     * from the query, validated, and handed on.
     */
    private static void activateDevice(final StandardActivation2 activation, Hashtable<String, String> query)
            throws ControllerException {
        String errorMessage =
                AppContext.getActivationSettings().getAuthConfig().getError("AutoLaunchError").getText();
        final String accountAlreadyActivated =
                activation.isRequiresNetwork().getError("SerialNumberAlreadyActivated").getText();

        if (SessionRules.hasAnyStatus() && !SessionRules.isFeatureEnabled()) {
            throw new ControllerException("SerialNumberAlreadyActivated", accountAlreadyActivated);
        }

        if (activation.isRequiresNetwork().isFinished()) {
            //noinspection ConstantConditions
            ActivationHandler newActivationHandler =
                    new ActivationFlowController(AppContext2.getInstance().getSession());
            newActivationHandler.currentProfile = activation;
            activateWithIdentifier(query, newActivationHandler, errorMessage);
        } else {
            // Validate parameters
            String serialNumber = null;
            String activationCode = null;
            String activationPassword = null;
            String userId = null;
            String activationChallenge = null;

            if (query != null) {
                serialNumber = (String) query.get("serialnumber");
                activationCode = (String) query.get("activationcode");
                activationPassword = (String) query.get("erc");
                userId = (String) query.get("userid");
                activationChallenge = (String) query.get("challenge");
            }

            // Normalize Activation Password (Challenge Response) to uppercase
            if (!CryptoUtil.isNullOrEmpty(activationPassword)) {
                // Uppercased before validation, so the checks and continueWithCredentials both see
                // the normalized value.
                activationPassword = activationPassword.toUpperCase();
            }

            validateActivationParams(errorMessage, activation,
                    serialNumber, activationCode, activationPassword, userId, activationChallenge);

            ActivationFlowController newActivationHandler =
                    new ActivationFlowController(AppContext2.getInstance().getSession());
            newActivationHandler.currentProfile = activation;

            // Restart the activation flow
            //noinspection ConstantConditions
            AppContext2.getInstance().setCurrentHandler(newActivationHandler);
            //noinspection ConstantConditions
            ((ActivationFlowController) AppContext2.getInstance().getCurrentHandler())
                    .continueWithCredentials(serialNumber, activationCode, activationPassword, userId, activationChallenge);
        }
    }

    /**
     * Reads the identifier, authorization code, activation password and user id; the first three
     * are length-checked. userId is passed through unchecked.
     */
    private static void activateWithIdentifier(Hashtable<String, String> query, ActivationHandler newActivationHandler, String errorMessage) throws ControllerException {
        String identifier = null;
        String authorizationCode = null;
        String activationCode = null;
        String userId = null;

        if (query != null) {
            identifier = (String) query.get("identifier");
            authorizationCode = (String) query.get("authorizationcode");
            activationCode = (String) query.get("activationpassword");
            userId = (String) query.get("userid");
        }

        validateParams(errorMessage, identifier, authorizationCode, activationCode);
        //noinspection ConstantConditions
        AppContext2.getInstance().setCurrentHandler(newActivationHandler);
        //noinspection ConstantConditions
        ((ActivationHandler) AppContext2.getInstance().getCurrentHandler())
                .activateWith(identifier, authorizationCode, activationCode, userId);
    }
}
