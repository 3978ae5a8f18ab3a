/*
 * Manages the IVR settings for request actions that hold the ";postd=" marker. hasPostd scans the
 * activation settings' application list once and caches whether any action request contains the
 * marker. applyIvrSettings stores the IVRPOSTD, IVRPAUSE and IVRENABLED values from a property
 * table only when that is true. addPostdSuffix later reads the stored string back and either
 * substitutes the markers in a request or cuts the postd part off. The stored string joins the
 * three parts with "0" separators, so saveIvrSettings and addPostdSuffix must agree on that
 * layout.
 */
package com.cyvevex.dp4mobile.common.managers;

import com.cyvevex.digipass.sdk.utils.utilities.CryptoUtil;
import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.models.action.ActionModel;
import com.cyvevex.dp4mobile.common.models.action.ActionOptions;
import com.cyvevex.dp4mobile.common.models.action.TransactionDataSigning;
import com.cyvevex.dp4mobile.common.models.config.request.HttpRequest;
import com.cyvevex.dp4mobile.common.utils.StringUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public final class IvrSettings {

    /**
     * Cache flags for hasPostd; nothing here resets them, so the application list is scanned at
     * most once and later changes to it are not seen.
     */
    private static boolean postdChecked = false;
    private static boolean postdFound = false;

    public static boolean hasPostd() {
        if (!postdChecked) {
            final List<HttpRequest> messages = new ArrayList<HttpRequest>();
            final List<Object> entries = AppContext.getActivationSettings().getApplicationList().getApplications();

            // Entries of any other type are skipped. An ActionModel gives its request through
            // getOutputData and a TransactionDataSigning through getOptions, in each case only
            // when an action is set.
            for (int i = 0; i < entries.size(); i++) {
                final Object entry = entries.get(i);
                if (entry instanceof ActionModel) {
                    final ActionModel message = (ActionModel) entry;
                    final ActionOptions msgSetting = message.getOutputData();
                    if (msgSetting.isActionSet()) {
                        messages.add(msgSetting.getAction());
                    }
                } else if (entry instanceof TransactionDataSigning) {
                    final TransactionDataSigning message = (TransactionDataSigning) entry;
                    if (message.getOptions().isActionSet())
                        messages.add(message.getOptions().getAction());
                }
            }

            // Stops at the first request that holds the marker.
            for (int i = 0; i < messages.size(); i++) {
                if (StringUtils.messageContains(messages.get(i), ";postd=")) {
                    postdFound = true;
                    break;
                }
            }

            // Set even when no match was found, so a false result is cached as well.
            postdChecked = true;
        }

        return postdFound;
    }


    // <editor-fold defaultstate="collapsed" desc="IVR Settings">
    public static void applyIvrSettings(Hashtable<String, Object> props)
            throws ControllerException {

        if (hasPostd()) {
            // Absent keys give null, which saveIvrSettings handles; a value that is not a String
            // fails the cast.
            saveIvrSettings((String) props.get("IVRPOSTD"),
                    (String) props.get("IVRPAUSE"),
                    (String) props.get("IVRENABLED"));
        }
    }

    /**
     * A request without the marker is left untouched.
     */
    public static void addPostdSuffix(HttpRequest msg) {
        if (StringUtils.messageContains(msg, ";postd=")) {
            String ivrSettings = AbstractStorageManager.getInstance().getData().getIvrSettings();
            String postdValue = null;
            String pauseValue = null;
            // Starts as true, so that when nothing is stored the default values are substituted.
            boolean enabledValue = true;
            if (!CryptoUtil.isNullOrEmpty(ivrSettings) && ivrSettings.indexOf("0") != -1) {
                // Stored as postd + "0" + pause + "0" + enabled; read from the end, since the postd
                // digits may hold a "0" and the enabled flag holds none.
                int pauseEnd = ivrSettings.lastIndexOf("0");
                // Worked example: "1030p0true" gives pauseEnd 5 and postdEnd 3, so postd is "103",
                // pause is "p" and the flag is "true".
                int postdEnd = ivrSettings.lastIndexOf("0", pauseEnd - 1);
                postdValue = ivrSettings.substring(0, postdEnd);
                pauseValue = ivrSettings.substring(postdEnd + 1, pauseEnd);
                String enabledStr = ivrSettings.substring(pauseEnd + 1);
                // Any text other than exactly "true" counts as disabled.
                enabledValue = enabledStr.equals("true");
            } else {
                // With nothing stored, or no separator in the stored text, the defaults apply and
                // IVR stays enabled.
                postdValue = AppController.getInstance().getDefaultPostdValue();
                pauseValue = AppController.getInstance().getDefaultPauseValue();
            }
            if (enabledValue) {
                // A value equal to the marker itself leaves the marker in place.
                if (!(";postd=").equals(postdValue))
                    StringUtils.replaceInMessage(msg, ";postd=", postdValue);

                // Likewise, a pause value of "p" is not substituted.
                if (!("p").equals(pauseValue))
                    StringUtils.replaceInMessage(msg, "p", pauseValue);
            } else {
                // With IVR disabled, everything from ";postd=" onward is cut from the URL and the
                // body, from each one that holds it.
                String url = msg.getUrl();
                // The URL must not be null here, since indexOf is called on it directly.
                if (url.indexOf(";postd=") != -1)
                    msg.setUrl(url.substring(0, url.indexOf(";postd=")));

                String body = msg.getBody();
                // A blank body is left as it is.
                if (!CryptoUtil.isBlank(body) && body.indexOf(";postd=") != -1)
                    msg.setBody(body.substring(0, body.indexOf(";postd=")));
            }
        }
    }

    private static void saveIvrSettings(String postd, String pause, String ivrEnabled)
            throws ControllerException {

        // Returns without storing when the enabled flag is missing and postd or pause is missing
        // too. A lone enabled flag is therefore enough, as is postd together with pause. For
        // example, postd "12" with no pause and no flag stores nothing.
        if (CryptoUtil.isNullOrEmpty(ivrEnabled) && (CryptoUtil.isNullOrEmpty(postd) || CryptoUtil.isNullOrEmpty(pause))) {
            return;
        }

        // A missing part takes its default: the platform's postd and pause, IVR enabled.
        if (CryptoUtil.isNullOrEmpty(postd))
            postd = AppController.getInstance().getDefaultPostdValue();
        if (CryptoUtil.isNullOrEmpty(pause))
            pause = AppController.getInstance().getDefaultPauseValue();
        if (CryptoUtil.isNullOrEmpty(ivrEnabled))
            ivrEnabled = "true";
        // For example, postd "12", pause "p" and flag "false" are stored as "120p0false".
        String ivrSettings = postd + "0" + pause + "0" + ivrEnabled;
        AbstractStorageManager.getInstance().getData().setIvrSettings(ivrSettings);
        // Persists the data right after the field is set, so the settings survive a restart.
        AbstractStorageManager.getInstance().save();
    }
    // </editor-fold>
}
