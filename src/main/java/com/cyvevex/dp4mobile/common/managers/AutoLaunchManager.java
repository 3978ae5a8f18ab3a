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
import lombok.SneakyThrows;

import java.util.Hashtable;
import java.util.List;

/**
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
        try
        {
            // Post it!
            AppContext2.getInstance().openUrl(message);
        }
        catch (final ControllerException e)
        {
            // A failed post is reported to the session instead of being thrown to the caller.
            AppContext2.getInstance().getSession().setCallback(new Failure(e));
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
        message.setBody(url);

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
            // Maps error names to the numeric codes sent on the error URL; unknown names give 1.
            return 3;
        }
        // Check for invalid messages.
        else if ("TransactionMessageImageNotValid".equals(errorCode)
                || "TransactionMessageNotValid".equals(errorCode))
        {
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
        if (AutoLaunchManager.instance == null)
        {
            // Created on first call and reused afterwards.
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
        boolean allowed = false;

        for (int i = 0; i < allowedUrls.size(); i++)
        {
            // A URL is accepted when it starts with a configured entry's body, the entry ending
            // with "/" or the URL going on with "/", "?", "#" or nothing: https://a.com does not
            // accept https://a.com.b.org.
            final String allowedUrl = allowedUrls.get(i).getBody();
            if (url.startsWith(allowedUrl) && (allowedUrl.endsWith("/") || url.length() == allowedUrl.length()
                    || "/?#".indexOf(url.charAt(allowedUrl.length())) != -1))
            {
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
        // Every failure, including missing, empty or disallowed parameters, ends as the same
        // "AutoLaunchError". SneakyThrows lets this checked exception leave without a throws
        // clause.
        try
        {
            // Check for parsing errors.
            if (parameters == null || parameters.isEmpty())
            {
                throw new ControllerException("AutoLaunchError", AppContext.getInstance().getConfiguration()
                        .getError("AutoLaunchError").getText());
            }

            // Retrieve the parameters.
            this.successUrl = parameters.get("x-success");
            this.errorUrl = parameters.get("x-error");
            this.cancelUrl = parameters.get("x-cancel");
            // All four parameters are required. URLs are decoded before the allow check, so the
            // check sees the decoded form.
            this.secureMessage = parameters.get("secure_message");

            // Make sure we have all.
            if (CryptoUtil.isNullOrEmpty(this.successUrl)
                    || CryptoUtil.isNullOrEmpty(this.errorUrl)
                    || CryptoUtil.isNullOrEmpty(this.cancelUrl)
                    || CryptoUtil.isNullOrEmpty(this.secureMessage))
            {
                throw new ControllerException("AutoLaunchError", AppContext.getInstance().getConfiguration()
                        .getError("AutoLaunchError").getText());
            }
            else
            {
                // Decode the URLs.
                this.successUrl = this.decodeUrl(this.successUrl);
                this.errorUrl = this.decodeUrl(this.errorUrl);
                this.cancelUrl = this.decodeUrl(this.cancelUrl);

                // Make sure the URL is valid.
                if (!this.isAllowedUrl(this.successUrl) || !this.isAllowedUrl(this.errorUrl)
                        || !this.isAllowedUrl(this.cancelUrl))
                {
                    throw new ControllerException("AutoLaunchError", AppContext.getInstance().getConfiguration()
                            .getError("AutoLaunchError").getText());
                }
            }
        }
        catch (final Exception ex)
        {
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
            // Code 2 is sent when the activation check fails.
            this.sendErrorCode(2);
            return;
        }

        // Check if we can execute the transaction.
        if (!SessionRules.hasLocalActivatedInstance())
        {
            // Code 4 is sent when not every item is ready.
            this.sendErrorCode(4);
            return;
        }

        // Get the session.
        final DeviceSession session = AppContext2.getInstance().getSession();
        final String message = AppContext.getInstance().getConfiguration().getSecureChannelActionId();
        final List<Object> transactions = AppContext.getActivationSettings().getApplicationList().getApplications();

        // Retrieve the secure transaction.
        SecureTransaction secureTransaction = null;
        for (int i = 0; i < transactions.size(); i++)
        {
            final Object current = transactions.get(i);
            if (current instanceof SecureTransaction)
            {
                // Transform to secure transaction.
                final SecureTransaction transaction = (SecureTransaction) current;
                // The message is matched ignoring case. The last matching transaction wins, and
                // the handler gets null when none matches.
                if (transaction.getId().compareToIgnoreCase(message) == 0)
                {
                    secureTransaction = transaction;
                }
            }
        }

        // Create the handler.
        final SecureChannelFlow handler = new SecureChannelFlow(session,
                secureTransaction);
        AppContext2.getInstance().setCurrentHandler(handler);

        // Pass the secure message and start.
        handler.setHostMessage(this.secureMessage);
        handler.onNext();
    }

    /**
     * Sends the cancel message.
     */
    public void sendCancel()
    {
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
            postMessage.append('?');
        }
        else
        {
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
        // The OTP replaces the "%_OTP_%" placeholder in the success URL.
        message.setBody(this.successUrl);

        // Replace OTP.
        StringUtils.replaceInMessage(message, "%_OTP_%", otp);

        // Post message.
        this.postMessage(message);
    }
}
