package com.cyvevex.dp4mobile.common.managers.activation2;

import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.managers.AppContext;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager;
import com.cyvevex.dp4mobile.common.managers.DigipassAuthManager;
import com.cyvevex.dp4mobile.common.models.action.ActionModel;
import com.cyvevex.dp4mobile.common.models.view.MessageFactory;
import com.cyvevex.dp4mobile.common.models.view.PopupFactory;
import com.cyvevex.dp4mobile.common.models.view.SessionRules;
import session.DeviceSession;

/**
 * Flow that another app starts for one action of the current account: it computes the action's
 * response from the data fields that the app passed (DATA_FIELDS, from AUTOLAUNCH) and shows it.
 */
public class TokenSelection extends FlowBase {

    /**
     * Position of the action in the profile's list of actions.
     */
    private final int actionIndex;

    public TokenSelection(DeviceSession session, int actionIndex) {
        super(session);
        this.actionIndex = actionIndex;
    }

    /**
     * Asks for the user's authentication first when the rules require a password.
     */
    @Override
    public void onNext() {
        if (SessionRules.isPasswordRequired()) {
            requestAuthentication();
        } else {
            onStart();
        }
    }

    @Override
    protected void onStart() {
        try {
            ActionModel action = (ActionModel) AppContext.getActivationSettings().getMessageConfig().getApplications()
                    .get(actionIndex);
            String[] dataFields = (String[]) ContextDataManager.get(ContextDataManager.Type.DATA_FIELDS,
                    ContextDataManager.Origin.AUTOLAUNCH);
            // An action that takes no data field gets none
            String response = DigipassAuthManager.generateChallengeResponse(action, action.getDataFieldCount(),
                    session.getLabel(2), dataFields != null && dataFields.length > 0 ? dataFields : null,
                    action.isEnabled()).getResponse();
            session.setEnvelope(MessageFactory.createOtpEnvelope(response));
        } catch (ControllerException e) {
            session.setCallback(PopupFactory.createErrorDialog(e));
            finish();
        }
    }
}
