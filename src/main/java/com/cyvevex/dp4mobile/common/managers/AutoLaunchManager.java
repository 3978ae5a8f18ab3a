/*
 * Handles app-to-app launch links and reports their outcome. handleAutoLaunch strips the scheme,
 * splits the rest into a title and a lower-cased query map, then takes one of three paths. The
 * title "app2app_secure_channel" runs init and then launch, which starts a SecureChannelFlow. A
 * title equal to a configured activation id starts device activation. Any other title goes to
 * launchForSerial, which picks a stored item by serial number and starts a matching action. The
 * singleton keeps the callback URLs and secure message that init stores, and sendOtp, sendCancel,
 * sendErrorCode and sendError read them, so init must succeed before any of those run. In
 * secure-channel mode a ControllerException is reported by posting the error URL with a numeric
 * code; on the other paths it becomes a Failure callback on the session.
 */
package com.cyvevex.dp4mobile.common.managers;

import session.DeviceSession;
import com.cyvevex.digipass.sdk.utils.utilities.CryptoUtil;
import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.managers.activation2.SecureChannelFlow;
import com.cyvevex.dp4mobile.common.models.action.SecureTransaction;
import com.cyvevex.dp4mobile.common.models.config.request.HttpRequest;
import com.cyvevex.dp4mobile.common.models.view.SessionRules;
import com.cyvevex.dp4mobile.common.models.dto.Failure;
import com.cyvevex.dp4mobile.common.utils.StringUtils;
import com.cyvevex.dp4mobile.common.managers.activation2.ActivationFlowController;
import com.cyvevex.dp4mobile.common.managers.activation2.ActivationHandler;
import com.cyvevex.dp4mobile.common.managers.activation2.InstanceActivationController;
import com.cyvevex.dp4mobile.common.managers.activation2.TokenSelection;
import com.cyvevex.dp4mobile.common.models.transaction.TransactionData;
import com.cyvevex.dp4mobile.common.models.config.ActivationSettings;
import com.cyvevex.dp4mobile.common.models.action.ActionModel;
import com.cyvevex.dp4mobile.common.models.activation.ActivationFlow;
import com.cyvevex.dp4mobile.common.models.activation.BaseActivation;
import com.cyvevex.dp4mobile.common.models.activation.MultiDeviceActivation;
import com.cyvevex.dp4mobile.common.models.activation.StandardActivationEntry;
import com.cyvevex.dp4mobile.common.utils.FadParser;
import com.cyvevex.dp4mobile.common.utils.PinPolicy;
import app.sdk.result.ServiceResult;
import lombok.SneakyThrows;

import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

/**
 * Open the application directly in user flow.
 * <p/>
 * This manager is intended to manage secure call and unsecure call auto launch.
 * <p/>
 * Holds the callback URLs and secure message of an auto-launch request and reports the outcome by
 * posting those URLs.
 */
public class AutoLaunchManager
{
    /**
     * The instance.
     */
    private static AutoLaunchManager instance;

    /**
     * The success URL.
     */
    private String successUrl;

    /**
     * The error URL.
     */
    private String errorUrl;

    /**
     * The cancel URL.
     */
    private String cancelUrl;

    /**
     * The secure message.
     */
    private String secureMessage;

    /**
     * Private constructor.
     */
    private AutoLaunchManager()
    {
        // Nothing for now.
    }

    /**
     * Decodes an URL.
     *
     * @param url The url to decode.
     * @return The decoded URL.
     */
    private String decodeUrl(final String url)
    {
        // The second pass runs only when the first result still holds the literal "%3A%2F%2F", the
        // percent-encoded form of "://". That marks a URL that was encoded twice; at most two
        // passes are made.
        String returnUrl = StringUtils.urlDecode(url);

        // Check for the special case where we need to decode again.
        if (returnUrl.indexOf("%3A%2F%2F") != -1)
        {
            returnUrl = StringUtils.urlDecode(returnUrl);
        }

        return returnUrl;
    }

    /**
     * Posts a message through.
     *
     * @param message The message to post.
     */
    private void postMessage(final HttpRequest message)
    {
        // An openUrl failure is not rethrown. It is stored as a Failure callback on the session,
        // so sendUrl, sendOtp, sendCancel and sendErrorCode never throw ControllerException to
        // their callers.
        try
        {
            // Post it!
            AppController.getInstance().openUrl(message);
        }
        catch (final ControllerException e)
        {
            AppController.getInstance().getSession().setCallback(new Failure(e));
        }
    }

    /**
     * Posts the given URL.
     *
     * @param url The URL to send.
     */
    private void sendUrl(final String url)
    {
        // Create message.
        final HttpRequest message = new HttpRequest();
        // Only the URL is set on the request before it is posted.
        message.setUrl(url);

        // Send.
        this.postMessage(message);
    }

    /**
     * Maps an error name to the code sent on the error URL.
     *
     * @param errorCode The error name to map.
     * @return The mapped code.
     */
    private int mapErrorCode(final String errorCode)
    {
        // Check for root detection.
        if ("RootDetection".equals(errorCode))
        {
            // These codes go out as the ErrorCode parameter through sendErrorCode. Together with
            // the 2 and 4 that launch sends directly, this class produces codes 1 to 8.
            return 3;
        }
        // Check for invalid messages.
        else if ("TransactionMessageImageNotValid".equals(errorCode)
                || "TransactionMessageNotValid".equals(errorCode))
        {
            // Both the image and the text message failures share code 5.
            return 5;
        }
        else if ("TransactionMessageLicenseIncorrect".equals(errorCode))
        {
            return 6;
        }
        // Check for signature problems.
        else if ("TransactionMessageSignatureNotValid".equals(errorCode))
        {
            return 7;
        }
        // Check for locked.
        else if ("ApplicationLocked".equals(errorCode))
        {
            return 8;
        }
        // Check for SV modified.
        else if ("SVModified".equals(errorCode)
                || "TransactionMessageCryptoApplicationIndexIncorrect".equals(errorCode))
        {
            // Any other code, including a null one, falls through to the default 1, because each
            // comparison calls equals on the constant.
            return 2;
        }
        // Default.
        return 1;
    }

    /**
     * Retrieves the instance.
     *
     * @return The instance.
     */
    public static AutoLaunchManager getInstance()
    {
        // The instance is created on first use, and its URL and message fields stay null until
        // init assigns them.
        if (AutoLaunchManager.instance == null)
        {
            AutoLaunchManager.instance = new AutoLaunchManager();
        }

        return AutoLaunchManager.instance;
    }

    /**
     * Checks that the URL starts with one of the allowed URLs, up to the end of its host or path.
     *
     * @param url The url to check.
     * @return True if allowed, false otherwise.
     */
    private boolean isAllowedUrl(final String url)
    {
        // Retrieve the URLs.
        final List<HttpRequest> allowedUrls = AppContext.getInstance().getConfiguration().getApp2AppWhiteListUrls();
        // With an empty whitelist the loop never runs, so every URL is rejected.
        boolean allowed = false;

        for (int i = 0; i < allowedUrls.size(); i++)
        {
            // A URL is accepted when it starts with a configured entry's body, the entry ending
            // with "/" or the URL going on with "/", "?", "#" or nothing: https://a.com does not
            // accept https://a.com.b.org.
            final String allowedUrl = allowedUrls.get(i).getUrl();
            if (url.startsWith(allowedUrl) && (allowedUrl.endsWith("/") || url.length() == allowedUrl.length()
                    || "/?#".indexOf(url.charAt(allowedUrl.length())) != -1))
            {
                // The first matching entry is enough, so the loop stops here.
                allowed = true;
                break;
            }
        }

        // Return allowed state.
        return allowed;
    }

    /**
     * Initializes the AutoLaunch with the parameters.
     *
     * @param parameters The intent parameters.
     */
    @SneakyThrows
    public void init(final Hashtable<String, String> parameters)
    {
        // Any exception raised inside the try, including the ControllerExceptions thrown below, is
        // replaced by a new AutoLaunchError carrying only the configured text. @SneakyThrows lets
        // that checked exception leave this method without a throws clause.
        try
        {
            // Check for parsing errors.
            if (parameters == null || parameters.isEmpty())
            {
                // handleAutoLaunch passes a null map when the link has no "?", so a secure-channel
                // link without parameters fails here.
                throw new ControllerException("AutoLaunchError", AppContext.getInstance().getConfiguration()
                        .getError("AutoLaunchError").getText());
            }

            // Retrieve the parameters.
            this.successUrl = parameters.get("x-success");
            // All four keys are lower case, which matches parseQuery lowercasing every key. The
            // fields are assigned before validation, so a failed init still leaves whatever values
            // were read.
            this.errorUrl = parameters.get("x-error");
            this.cancelUrl = parameters.get("x-cancel");
            // The secure message is kept exactly as it appears in the query. Only the three URLs
            // go through decodeUrl.
            this.secureMessage = parameters.get("secure_message");

            // Make sure we have all.
            if (CryptoUtil.isNullOrEmpty(this.successUrl)
                    || CryptoUtil.isNullOrEmpty(this.errorUrl)
                    || CryptoUtil.isNullOrEmpty(this.cancelUrl)
                    || CryptoUtil.isNullOrEmpty(this.secureMessage))
            {
                // All four values must be present. A missing or empty one rejects the whole launch
                // before any decoding.
                throw new ControllerException("AutoLaunchError", AppContext.getInstance().getConfiguration()
                        .getError("AutoLaunchError").getText());
            }
            else
            {
                // Decode the URLs.
                this.successUrl = this.decodeUrl(this.successUrl);
                // The URLs are decoded before the whitelist check, so the check sees the same
                // decoded form that is later posted.
                this.errorUrl = this.decodeUrl(this.errorUrl);
                // The cancel URL goes through the same decoding, possibly twice, as the other two
                // URLs.
                this.cancelUrl = this.decodeUrl(this.cancelUrl);

                // Make sure the URL is valid.
                if (!this.isAllowedUrl(this.successUrl) || !this.isAllowedUrl(this.errorUrl)
                        || !this.isAllowedUrl(this.cancelUrl))
                {
                    // All three URLs must match a whitelist entry. One disallowed URL rejects the
                    // launch.
                    throw new ControllerException("AutoLaunchError", AppContext.getInstance().getConfiguration()
                            .getError("AutoLaunchError").getText());
                }
            }
        }
        catch (final Exception ex)
        {
            // The original exception is not attached, so the caller only sees the configured
            // AutoLaunchError text.
            throw new ControllerException("AutoLaunchError", AppContext.getInstance().getConfiguration()
                    .getError("AutoLaunchError").getText());
        }
    }

    /**
     * Launches the verifications the secure transaction and post the answer.
     */
    public void launch()
    {
        // Check if we are activated.
        if (!SessionRules.hasNoStandardActivation())
        {
            // Code 2 is posted when SessionRules.hasNoStandardActivation() returns false, and
            // nothing else runs.
            this.sendErrorCode(2);
            return;
        }

        // Check if we can execute the transaction.
        if (!SessionRules.hasLocalActivatedInstance())
        {
            // Code 4 is posted when there is no local activated instance.
            this.sendErrorCode(4);
            return;
        }

        // Get the session.
        final DeviceSession session = AppController.getInstance().getSession();
        // This configured id selects which SecureTransaction in the application list handles the
        // message.
        final String message = AppContext.getInstance().getConfiguration().getSecureChannelActionId();
        final List<Object> transactions = AppContext.getActivationSettings().getApplicationList().getApplications();

        // Retrieve the secure transaction.
        SecureTransaction secureTransaction = null;
        // The loop has no break, so if several SecureTransaction ids match (compared ignoring
        // case), the last one wins. If none matches, null is passed to SecureChannelFlow.
        for (int i = 0; i < transactions.size(); i++)
        {
            final Object current = transactions.get(i);
            if (current instanceof SecureTransaction)
            {
                // Transform to secure transaction.
                final SecureTransaction transaction = (SecureTransaction) current;
                if (transaction.getId().compareToIgnoreCase(message) == 0)
                {
                    secureTransaction = transaction;
                }
            }
        }

        // Create the handler.
        final SecureChannelFlow handler = new SecureChannelFlow(session,
                secureTransaction);
        // The flow is registered as the current handler before it receives the message and its
        // first onNext call.
        AppController.getInstance().setCurrentHandler(handler);

        // Pass the secure message and start.
        handler.setHostMessage(this.secureMessage);
        // onNext starts the flow with the host message already set.
        handler.onNext();
    }

    /**
     * Sends the cancel message.
     */
    public void sendCancel()
    {
        // cancelUrl is posted unchanged, so init must have set it.
        this.sendUrl(this.cancelUrl);
    }

    /**
     * Sends the error code on URL.
     *
     * @param errorCode The error code to send.
     */
    public void sendErrorCode(final int errorCode)
    {
        // Create URL.
        StringBuffer postMessage;
        postMessage = new StringBuffer(this.errorUrl);
        if (this.errorUrl.indexOf("?") == -1)
        {
            // A URL with no query string yet starts one with '?'.
            postMessage.append('?');
        }
        else
        {
            // A URL that already has a query string gets the code appended as another parameter.
            postMessage.append('&');
        }

        // Send it.
        this.sendUrl(postMessage.append("ErrorCode=").append(errorCode).toString());
    }

    /**
     * Sends the error.
     *
     * @param exception The exception to map.
     */
    public void sendError(final ControllerException exception)
    {
        // The exception's code name is turned into the numeric code before posting, and unknown
        // names become 1.
        this.sendErrorCode(this.mapErrorCode(exception.getCode()));
    }

    /**
     * Sends the OTP on the report URI.
     *
     * @param otp The otp to send.
     */
    public void sendOtp(final String otp)
    {
        // Create message.
        final HttpRequest message = new HttpRequest();
        // The success URL is the template, and StringUtils.replaceInMessage swaps "%_OTP_%" for
        // the OTP on this request.
        message.setUrl(this.successUrl);

        // Replace OTP.
        StringUtils.replaceInMessage(message, "%_OTP_%", otp);

        // Post message.
        this.postMessage(message);
    }

    // <editor-fold defaultstate="collapsed" desc="Autolaunch">
    private static void validateParams(String errorMessage, String identifier,
                                       String authorizationCode, String activationPassword)
            throws ControllerException {
        // Rejects an identifier longer than 40 characters; an empty identifier passes, since
        // each check only applies when the value is present.
        if (!CryptoUtil.isNullOrEmpty(identifier)
                && identifier.length() > 40) {
            // Lengths here and below are String.length() values, counted in UTF-16 chars.
            throw new ControllerException("AutoLaunchError", errorMessage);
        }
        // A present authorization code must be at most 40 characters and printable ASCII; if it is
        // absent it is not checked at all.
        if (!CryptoUtil.isNullOrEmpty(authorizationCode)) {
            if (authorizationCode.length() > 40
                    || !ActivationHandler.isPrintableAscii(authorizationCode)) {
                // A present authorization code that fails either the 40-character limit or the
                // printable-ASCII check rejects the launch.
                throw new ControllerException("AutoLaunchError", errorMessage);
            }
        }
        if (!CryptoUtil.isNullOrEmpty(activationPassword)
                && activationPassword.length() > 40) {
            // The activation password on this path only has the 40-character limit, with no
            // character check.
            throw new ControllerException("AutoLaunchError", errorMessage);
        }
    }

    /**
     * Checks offline activation values from the query. Each value is checked only when present,
     * and the first failure throws AutoLaunchError with errorMessage.
     */
    private static void validateActivationParams(String errorMessage,
                                                 StandardActivationEntry desiredActivation, String serialNumber,
                                                 String activationCode, String activationPassword, String userId, String activationChallenge)
            throws ControllerException {
        // The active crypto info is read once and used by the code, password and challenge checks
        // below.
        FadParser finder = AbstractStorageManager.getActiveCryptoInfo();

        // Serial number
        if (!CryptoUtil.isNullOrEmpty(serialNumber)) {
            // A serial number may be at most 10 chars, with no check on its characters.
            boolean isValid = serialNumber.length() <= 10;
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
            // For example, with getActiveCodeLength() equal to 8, "1A2B" is accepted when finder
            // is locked (hex, 4 ≤ 8). When finder is not locked it fails the decimal check.
            isValid &= activationCode.length() <= SessionRules.getActiveCodeLength();
            if (!isValid) {
                throw new ControllerException("AutoLaunchError", errorMessage);
            }
        }

        // Activation Password
        if (!CryptoUtil.isNullOrEmpty(activationPassword)) {
            // The password uses the same locked/unlocked character rule as the activation code,
            // with a fixed cap of 91 chars. activateDevice upper-cases it before this check.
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
            // A user id longer than 40 chars rejects the launch. An empty one passes.
            throw new ControllerException("AutoLaunchError", errorMessage);
        }

        // Unless both rules hold, the challenge is not checked at all, whatever its length.
        boolean doValidateChallenge =
                SessionRules.isCurrentSessionValid() && SessionRules.isFirstItemValid();

        // Challenge
        if (!CryptoUtil.isNullOrEmpty(activationChallenge)
                && doValidateChallenge) {
            // Get Field info
            ServiceResult.DataFieldSpec serialNumberField =
                    finder.findRecord(desiredActivation.getPostActivation().getCryptoAppIndex());
            // The limit is the first entry of getMaxLengths() for the record found by the desired
            // activation's crypto app index. For example, with a limit of 8, "123456789" is
            // rejected.
            boolean isValid = activationChallenge.length() <= serialNumberField.getMaxLengths()[0];
            if (!isValid) {
                throw new ControllerException("AutoLaunchError", errorMessage);
            }
        }
    }
    // </editor-fold>

    private static Hashtable<String, String> parseQuery(String query) {
        // Builds the map fresh for each call, so keys from one link never carry into another.
        Hashtable<String, String> queryMap = new Hashtable<String, String>();

        // Parameters are separated by "&", and values are not URL-decoded here.
        String[] parameters = StringUtils.split(query, "&");
        for (int i = 0; i < parameters.length; i++) {
            // Each parameter is split on "=" into name and value.
            String[] pair = StringUtils.split(parameters[i], "=");

            // Parameters that do not split into exactly two pieces are skipped.
            if (pair.length == 2) {
                // Keys are lower-cased with Locale.ROOT so lookups such as "serialnumber" or
                // "x-success" ignore the case used in the link. A repeated key keeps its last
                // value.
                queryMap.put(pair[0].toLowerCase(Locale.ROOT), pair[1]);
            }
        }

        return queryMap;
    }

    /**
     * Entry point for a launch link. Every ControllerException raised below, including the one
     * stored from setAutoLaunch, ends in the catch at the bottom.
     */
    @SuppressWarnings("ConstantConditions")
    public static void handleAutoLaunch(String autoLaunch) {
        // Stays false unless init succeeds, and decides whether errors are posted to the error URL
        // or set as a session Failure.
        boolean secureChannelMode = false;

        ControllerException storedException = null;

        // A failure here is stored, not thrown, so the secure-channel init below still runs first.
        // When that init succeeds, the stored error is then reported through sendError to the
        // error URL.
        try {
            AppController.getInstance().setAutoLaunch(true);
        } catch (ControllerException e) {
            storedException = e;
        }
        String autoLaunchTitle = null;
        Hashtable<String, String> query = null;
        try {
            // Separate the protocol and everything before "://" from what needs to be parsed
            autoLaunch = autoLaunch.substring(autoLaunch.indexOf("://") + 3);

            // The part before "?" is the title and the part after it is the query. Parts after a
            // second "?" are ignored.
            String[] parts = StringUtils.split(autoLaunch, "?");
            if (parts.length > 1) {
                autoLaunchTitle = parts[0];
                query = parseQuery(parts[1]);
            } else if (parts.length == 1) {
                autoLaunchTitle = parts[0];
            }

            // The title is matched ignoring case.
            if ("app2app_secure_channel".equalsIgnoreCase(autoLaunchTitle)) {
                // Initialize in secure channel mode.
                AutoLaunchManager.getInstance().init(query);
                // This is set only after init returns. If init throws, the catch below falls back
                // to a session Failure, since the callback URLs may not be valid.
                secureChannelMode = true;
            }

            // This is thrown only after init has run, so in secure-channel mode it can be posted
            // to the error URL.
            if (storedException != null) {
                throw storedException;
            }

            // While the screen config is visible and the stored state is not marked completed,
            // every launch shows error code 18.
            if (AppContext.getActivationSettings().getScreenConfig().isVisible() &&
                    !AbstractStorageManager.getInstance().getData().isCompleted()) {
                AppController.getInstance().showErrorCode(18);
                return;
            }

            // An empty link body leaves no title to match, which also gives error 18.
            if (CryptoUtil.isNullOrEmpty(autoLaunchTitle)) {
                AppController.getInstance().showErrorCode(18);
                return;
            }

            if (secureChannelMode) {
                AutoLaunchManager.getInstance().launch();
            } else {
                // Activation ids are matched against the title ignoring case. The first match
                // handles the launch and returns.
                final ActivationFlow activationFlow =
                        AppContext.getActivationSettings().getActivationFlow();
                final List<BaseActivation> plainActivations = activationFlow.getActivations();

                for (int i = 0; i < plainActivations.size(); i++) {
                    final BaseActivation activation = plainActivations.get(i);
                    if (activation.getId().equalsIgnoreCase(autoLaunchTitle)) {
                        // The flow-wide hasStandardActivations flag, not the entry itself, decides
                        // which cast and activation path apply to the matched entry.
                        if (activationFlow.hasStandardActivations()) {
                            activateDevice((StandardActivationEntry) activation, query);
                        } else {
                            activateLegacyDevice((MultiDeviceActivation) activation, query);
                        }
                        return;
                    }
                }

                // A title that matches no activation id is treated as an action launch, with an
                // optional serial number.
                launchForSerial(autoLaunchTitle, query);
            }
        } catch (ControllerException e) {
            // Only a ControllerException is caught. Other exceptions leave this method.
            if (secureChannelMode) {
                AutoLaunchManager.getInstance().sendError(e);
            } else {
                AppController.getInstance().getSession().setCallback(new Failure(e));
            }
        }
    }

    /**
     * Picks the stored item to act on, then finds an action whose id equals the title and starts
     * it with data-field values taken from the query.
     */
    private static void launchForSerial(String autoLaunchTitle, Hashtable<String, String> query)
            throws ControllerException {
        ActionModel foundModel = null;
        ActivationSettings settings = AppContext.getActivationSettings();
        String errorMessage = settings.getGeneral().getError("AutoLaunchError").getText();
        String notFoundMessage =
                settings.getGeneral().getError("AutoLaunchSerialNumberNotFound").getText();

        String serialNumber = null;
        if (query != null) {
            // remove takes the serial number out of the map so it is not read again as a data
            // field.
            serialNumber = query.remove("serialnumber");
        }

        // With multi-instance enabled a serial number is required, because there is no single
        // default item.
        if (CryptoUtil.isNullOrEmpty(serialNumber) && SessionRules.isMultiInstanceEnabled()) {
            throw new ControllerException("AutoLaunchError", errorMessage);
        }

        List<TransactionData> transactions = AbstractStorageManager.getInstance().getData().getItems();
        FadParser finder = null;

        // The serial number is compared, ignoring case, with each item's crypto-info label.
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

            // The matched item becomes the current activation before the action is started.
            AppController.getInstance().setCurrentActivation(correctTransaction);
        } else {
            // Without a serial number the first stored item is used. With no items, the configured
            // default crypto info is used and the current activation is left unchanged.
            if (transactions.size() > 0) {
                // Get the first entry
                AppController.getInstance().setCurrentActivation(transactions.get(0));
                finder = AbstractStorageManager.createCryptoInfo(transactions.get(0));
            } else {
                finder = AbstractStorageManager.createCryptoInfo(null);
            }
        }

        // Only a pending crypto info continues. Anything else, including null, shows error code
        // 18.
        if (finder != null && finder.isPending()) {
            List<Object> messages = AppContext.getActivationSettings().getApplicationList().getApplications();

            // The loop stops at the first ActionModel whose id equals the title, ignoring case,
            // and whose trigger is 1 or 2.
            for (int i = 0; foundModel == null && i < messages.size(); i++) {
                if (messages.get(i) instanceof ActionModel) {
                    ActionModel currentAction = (ActionModel) messages.get(i);
                    if (currentAction.getId().equalsIgnoreCase(autoLaunchTitle) &&
                            (currentAction.getActionTrigger() == 1 ||
                                    currentAction.getActionTrigger() == 2)) {
                        foundModel = currentAction;
                    }
                }
            }

            if (foundModel == null) {
                throw new ControllerException("AutoLaunchError", errorMessage);
            }

            // An action with no crypto app index is handled by opening its app-settings URL, with
            // no data fields.
            if (!foundModel.isCryptoAppIndexSet()) {
                AppController.getInstance().openUrl(DigipassAuthManager.getAppSettings(foundModel));
            } else {
                // The record for the action's crypto app index gives the number of data fields to
                // fill.
                ServiceResult.DataFieldSpec fieldSpec = finder.findRecord(foundModel.getCryptoAppIndex());

                // Slot validation
                if (!SessionRules.isSlotValid(foundModel)) {
                    // A slot that fails validation shows error code 18 and starts nothing.
                    AppController.getInstance().showErrorCode(18);
                    return;
                }

                // When hasSecondSlotMatch is true, the count is forced to 0, so an empty array is
                // stored and no lengths are checked.
                byte fieldSize = fieldSpec.getFieldCount();
                if (SessionRules.hasSecondSlotMatch(foundModel)) {
                    fieldSize = 0;
                }

                // Entries stay null when the query is null or a key is missing, and those nulls
                // are passed to PinPolicy. For example, a count of 3 reads "dtf1", "dtf2" and
                // "dtf3".
                String[] values = new String[fieldSize];
                if (fieldSize > 0) {
                    // A single field is passed as "challenge", several as "dtf1", "dtf2", ...
                    if (query != null) {
                        if (fieldSize == 1) {
                            values[0] = query.get("challenge");
                        } else {
                            for (int i = 0; i < fieldSize; i++) {
                                values[i] = query.get("dtf" + (i + 1));
                            }
                        }
                    }

                    for (int i = 0; i < fieldSize; i++) {
                        // Length validation
                        if (PinPolicy.isLengthOutOfRange(foundModel, finder, i, values[i])) {
                            // The first value whose length is out of range for its field index
                            // rejects the launch before any value is stored.
                            throw new ControllerException("AutoLaunchError", errorMessage);
                        }
                    }
                }

                // The values are stored before the handler is created, tagged with the AUTOLAUNCH
                // origin.
                ContextDataManager.setValue(values, ContextDataManager.Type.DATA_FIELDS,
                        ContextDataManager.Origin.AUTOLAUNCH);

                // The index passed to TokenSelection is the action's position in the full
                // application list, which can also hold entries that are not ActionModels.
                AppController.getInstance().setCurrentHandler(new TokenSelection(AppController.getInstance().getSession(), messages.indexOf(foundModel)));
                AppController.getInstance().getCurrentHandler().onNext();
            }
        } else {
            // A crypto info that is not pending (or is missing) ends with error code 18.
            AppController.getInstance().showErrorCode(18);
        }
    }

    /**
     * Starts a multi-device activation, either with identifier values from the query or by
     * restarting at the license screen.
     */
    private static void activateLegacyDevice(final MultiDeviceActivation activation, Hashtable<String, String> query)
            throws ControllerException {
        String errorMessage =
                AppContext.getActivationSettings().getGeneral().getError("AutoLaunchError").getText();
        final String accountAlreadyActivated =
                activation.getLicenseActivation().getError("SerialNumberAlreadyActivated").getText();

        // A second activation is refused when one already exists, unless multi-instance is
        // enabled.
        if (SessionRules.hasActivatedInstance() && !SessionRules.isMultiInstanceEnabled()) {
            throw new ControllerException("SerialNumberAlreadyActivated", accountAlreadyActivated);
        }
        //noinspection ConstantConditions
        ActivationHandler newActivationHandler =
                new InstanceActivationController(AppController.getInstance().getSession());
        // The handler needs the profile before activateWithIdentifier or showLicenseActivation
        // uses it.
        newActivationHandler.currentProfile = activation;

        // Only a finished license activation uses the query values. Otherwise the query is ignored
        // and the license screen is shown again.
        if (activation.getLicenseActivation().isFinished()) {
            activateWithIdentifier(query, newActivationHandler, errorMessage);
        } else {
            // Restart the activation flow
            AppController.getInstance().setCurrentHandler(newActivationHandler);
            //noinspection ConstantConditions
            ((InstanceActivationController) AppController.getInstance().getCurrentHandler())
                    .showLicenseActivation();
        }
    }

    /**
     * Starts a standard activation. Online activations take identifier values, and offline ones
     * take serial, code, password, user id and challenge.
     */
    private static void activateDevice(final StandardActivationEntry activation, Hashtable<String, String> query)
            throws ControllerException {
        String errorMessage =
                AppContext.getActivationSettings().getGeneral().getError("AutoLaunchError").getText();
        final String accountAlreadyActivated =
                activation.getActivationData().getError("SerialNumberAlreadyActivated").getText();

        // A second activation is refused when one already exists, unless multi-instance is
        // enabled.
        if (SessionRules.hasActivatedInstance() && !SessionRules.isMultiInstanceEnabled()) {
            throw new ControllerException("SerialNumberAlreadyActivated", accountAlreadyActivated);
        }

        // Online activations read "identifier", "authorizationcode", "activationpassword" and
        // "userid". The offline branch reads "serialnumber", "activationcode", "erc", "userid" and
        // "challenge".
        if (activation.getActivationData().isOnline()) {
            //noinspection ConstantConditions
            ActivationHandler newActivationHandler =
                    new ActivationFlowController(AppController.getInstance().getSession());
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
                serialNumber = query.get("serialnumber");
                activationCode = query.get("activationcode");
                activationPassword = query.get("erc");
                userId = query.get("userid");
                activationChallenge = query.get("challenge");
            }

            // Normalize Activation Password (Challenge Response) to uppercase
            if (!CryptoUtil.isNullOrEmpty(activationPassword)) {
                // toUpperCase() uses the default locale and runs before validation, so the hex
                // check sees the upper-cased password.
                activationPassword = activationPassword.toUpperCase();
            }

            // Validation runs before any handler is set, so a rejected value leaves the current
            // handler unchanged.
            validateActivationParams(errorMessage, activation,
                    serialNumber, activationCode, activationPassword, userId, activationChallenge);

            ActivationFlowController newActivationHandler =
                    new ActivationFlowController(AppController.getInstance().getSession());
            // The profile is set before the handler is made current and given the credentials.
            newActivationHandler.currentProfile = activation;

            // Restart the activation flow
            //noinspection ConstantConditions
            AppController.getInstance().setCurrentHandler(newActivationHandler);
            //noinspection ConstantConditions
            ((ActivationFlowController) AppController.getInstance().getCurrentHandler())
                    .continueWithCredentials(serialNumber, activationCode, activationPassword, userId, activationChallenge);
        }
    }

    /**
     * Reads the identifier-based values from the query, validates them, then hands them to the
     * handler. A null query passes all four as null.
     */
    private static void activateWithIdentifier(Hashtable<String, String> query, ActivationHandler newActivationHandler, String errorMessage) throws ControllerException {
        String identifier = null;
        String authorizationCode = null;
        String activationPassword = null;
        String userId = null;

        if (query != null) {
            identifier = query.get("identifier");
            authorizationCode = query.get("authorizationcode");
            activationPassword = query.get("activationpassword");
            userId = query.get("userid");
        }

        // Nothing is changed in AppController until these checks pass, and absent values pass
        // them.
        validateParams(errorMessage, identifier, authorizationCode, activationPassword);
        //noinspection ConstantConditions
        AppController.getInstance().setCurrentHandler(newActivationHandler);
        //noinspection ConstantConditions
        ((ActivationHandler) AppController.getInstance().getCurrentHandler())
                .activateWith(identifier, authorizationCode, activationPassword, userId);
    }
}
