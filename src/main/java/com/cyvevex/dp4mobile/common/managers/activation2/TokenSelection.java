package com.cyvevex.dp4mobile.common.managers.activation2;

import app.platform.security.SessionTimer;
import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.managers.AbstractStorageManager;
import com.cyvevex.dp4mobile.common.managers.AppContext;
import com.cyvevex.dp4mobile.common.managers.AppController;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager;
import com.cyvevex.dp4mobile.common.managers.DigipassAuthManager;
import com.cyvevex.dp4mobile.common.models.action.ActionModel;
import com.cyvevex.dp4mobile.common.models.view.MessageFactory;
import com.cyvevex.dp4mobile.common.models.view.PopupFactory;
import com.cyvevex.dp4mobile.common.utils.StringUtils;
import session.DeviceSession;

/**
 * Flow of one action of the current account, from the main screen or started by another app: it
 * computes the action's response from the data fields that the user typed (screen 22) or that the
 * app passed (DATA_FIELDS, from AUTOLAUNCH), and shows it; a new one replaces it after the action's
 * timeout.
 */
public class TokenSelection extends FlowBase {

    /**
     * Position of the action in the profile's list of actions.
     */
    private final int actionIndex;

    /**
     * The data fields typed on the action's screen; null when none were typed.
     */
    private String[] typedFields;

    public TokenSelection(DeviceSession session, int actionIndex) {
        super(session);
        this.actionIndex = actionIndex;
    }

    private ActionModel getAction() {
        // actionIndex is a position in the profile's application list. The cast throws
        // ClassCastException when the entry there is not an ActionModel.
        return (ActionModel) AppContext.getActivationSettings().getApplicationList().getApplications().get(actionIndex);
    }

    /**
     * Asks for the data fields that the action's crypto application takes, unless another app
     * passed them; then for the user's authentication when the rules require a password.
     */
    @Override
    public void onNext() {
        ActionModel action = getAction();
        // Number of data fields that the action's crypto application takes. With 0, the data field
        // screen is skipped.
        int count = AbstractStorageManager.getActiveCryptoInfo().findRecord(action.getCryptoAppIndex()).getFieldCount();
        // Data fields passed by another app also skip the screen; onStart then uses those.
        if (count > 0 && ContextDataManager.get(ContextDataManager.Type.DATA_FIELDS,
                ContextDataManager.Origin.AUTOLAUNCH) == null) {
            session.setEnvelope(MessageFactory.createDataFieldsEnvelope(action, count));
        } else {
            startAuthenticated();
        }
    }

    @Override
    protected void onStart() {
        try {
            ActionModel action = getAction();
            // Asked for, unlike the response that replaces the one shown (screen 24) after the timeout
            boolean asked = session.getCount() != 24;
            // Typed fields take precedence over passed ones. Either may be null.
            String[] dataFields = typedFields != null ? typedFields : (String[]) ContextDataManager.get(
                    ContextDataManager.Type.DATA_FIELDS, ContextDataManager.Origin.AUTOLAUNCH);
            // An action that takes no data field gets none
            String response = DigipassAuthManager.generateChallengeResponse(action, action.getCryptoAppIndex(),
                    session.getLabel(2), dataFields != null && dataFields.length > 0 ? dataFields : null,
                    action.isGenerateResponseWithScore()).getResponse();
            session.setEnvelope(MessageFactory.createResponseEnvelope(action, response));
            // The action's output address (a call that the voice server answers), filled with the response
            if (asked && action.getOutputData().isActionSet()) {
                // Opened only for a response that was asked for, so a timed refresh on screen 24
                // does not open it again.
                AppController.getInstance().openUrl(DigipassAuthManager.buildMessageParams(action, response, dataFields));
            }
            // Schedules the next response. A timeout of 0 or less keeps this one shown until the
            // user leaves.
            refreshAfterTimeout(action.getOutputData().getTimeout());
        } catch (ControllerException e) {
            // A failure ends the flow: the error popup is set, then the main screen is shown.
            session.setCallback(PopupFactory.createErrorDialog(e));
            finish();
            AppController.getInstance().showMainScreen();
        }
    }

    /**
     * On the data fields, OK takes them, each at least as long as its crypto application's minimum;
     * Back, and OK on the response, go back to the main screen.
     */
    @Override
    public void onAction(int option) {
        // Back (0) anywhere, and any option outside the data field screen (22), returns to the
        // main screen.
        if (option == 0 || session.getCount() != 22) {
            finish();
            AppController.getInstance().showMainScreen();
            return;
        }
        try {
            ActionModel action = getAction();
            byte[] minLengths = AbstractStorageManager.getActiveCryptoInfo().findRecord(action.getCryptoAppIndex())
                    .getMinLengths();
            // Always 8 fields, entries 51 to 58. An entry absent from the screen reads as empty.
            String[] fields = new String[8];
            for (int i = 0; i < fields.length; i++) {
                fields[i] = session.getLabel(51 + i) != null ? session.getLabel(51 + i) : "";
                // minLengths may be shorter than 8; fields beyond it have no minimum. For example,
                // minLengths {4} with field 1 "12" fails DataField1TooShort, with %_MinLength_%
                // replaced by 4.
                if (i < minLengths.length && fields[i].length() < minLengths[i]) {
                    String key = "DataField" + (i + 1) + "TooShort";
                    throw new ControllerException(key, StringUtils.replaceAll(action.getError(key).getText(),
                            "%_MinLength_%", Integer.toString(minLengths[i])));
                }
            }
            // Kept so that onStart, and every timed refresh, use the typed fields rather than any
            // passed by another app.
            typedFields = fields;
            startAuthenticated();
        } catch (ControllerException e) {
            session.setCallback(PopupFactory.createErrorDialog(e));
        }
    }

    /**
     * After the timeout (seconds, none when 0), a new response replaces the one shown, while this
     * flow still shows it.
     */
    private void refreshAfterTimeout(int timeout) {
        if (timeout <= 0) {
            return;
        }
        final SessionTimer timer = SessionTimer.getInstance();
        // Seconds to milliseconds: a timeout of 30 gives 30000.
        timer.setDuration(timeout * 1000);
        timer.reset();
        // Read once, right after the reset, so the thread sleeps for about the whole timeout.
        final long remaining = timer.getRemaining();
        new Thread(new Runnable() {
            public void run() {
                try {
                    // 10 ms past the remaining time, so that the timer reports expired when it is
                    // checked.
                    Thread.sleep(remaining + 10);
                } catch (InterruptedException e) {
                    // An interrupted wait gives up this refresh.
                    return;
                }
                // The timer is shared, so a reset made elsewhere stops this refresh. The flow must
                // also still be current and still show a response (screen 24), or the new response
                // would replace another screen.
                if (AppController.getInstance().getCurrentHandler() == TokenSelection.this && session.getCount() == 24
                        && timer.isExpired()) {
                    // Runs on this thread. With screen 24 shown, asked is false, so the output
                    // address is not opened again.
                    onStart();
                }
            }
        }).start();
    }
}
