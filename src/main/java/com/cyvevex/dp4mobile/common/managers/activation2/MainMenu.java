package com.cyvevex.dp4mobile.common.managers.activation2;

import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.managers.AbstractStorageManager;
import com.cyvevex.dp4mobile.common.managers.AppContext;
import com.cyvevex.dp4mobile.common.managers.AppController;
import com.cyvevex.dp4mobile.common.managers.DigipassAuthManager;
import com.cyvevex.dp4mobile.common.managers.task.NotificationMessageTask;
import com.cyvevex.dp4mobile.common.models.action.ActionModel;
import com.cyvevex.dp4mobile.common.models.action.SecureTransaction;
import com.cyvevex.dp4mobile.common.models.action.TransactionDataSigning;
import com.cyvevex.dp4mobile.common.models.config.help.HelpDialog;
import com.cyvevex.dp4mobile.common.models.config.settings.BiometricFingerprintScreen;
import com.cyvevex.dp4mobile.common.models.config.settings.ChangePasswordScreen;
import com.cyvevex.dp4mobile.common.models.config.settings.InstanceInfoScreen;
import com.cyvevex.dp4mobile.common.models.config.settings.OnlineTimeSyncScreen;
import com.cyvevex.dp4mobile.common.models.view.MessageFactory;
import com.cyvevex.dp4mobile.common.models.view.PopupFactory;
import com.cyvevex.dp4mobile.common.models.view.SessionRules;
import session.DeviceSession;

import java.util.List;

/**
 * The main screen, once the account is chosen: the profile's applications and settings as rows
 * (screen 20), each opening its flow. The action that the profile launches at startup, or the only
 * one that the rules find usable, opens at once.
 */
public class MainMenu extends SelectionHandler {

    public MainMenu(DeviceSession session) {
        super(session);
    }

    @Override
    protected void proceedNext() throws ControllerException {
        List<Object> applications = AppContext.getActivationSettings().getApplicationList().getApplications();
        String selectedId = AppContext.getActivationSettings().getApplicationList().getLaunchAtStartup();
        for (int i = 0; i < applications.size(); i++) {
            if (applications.get(i) instanceof ActionModel) {
                ActionModel action = (ActionModel) applications.get(i);
                // Only ActionModel rows are tried, and the first that matches wins. With a match
                // rule, the row's id must equal the launch-at-startup id, and a null id there
                // matches nothing. Otherwise the row opens only when the rules find a single
                // compatible item and its slot valid.
                if (SessionRules.hasAnyMatch() ? action.getId().equals(selectedId)
                        : SessionRules.onlyOneCompatibleItem() && SessionRules.isSlotValid(action)) {
                    // i indexes the full application list, which openApplication reads again.
                    openApplication(i);
                    return;
                }
            }
        }
        // Nothing opened at startup, so the main screen shows.
        session.setEnvelope(MessageFactory.createMainMenu());
    }

    /**
     * Index 0 on the choice of the account: the first stored one.
     */
    @Override
    protected void openDefault() throws ControllerException {
        // At least one stored account is needed: get(0) throws IndexOutOfBoundsException on an
        // empty list.
        AppController.getInstance().setCurrentActivation(
                AbstractStorageManager.getInstance().getData().getItems().get(0));
        proceedNext();
    }

    /**
     * On the main screen, 4000+i opens application i and 5000+i setting i; on the change of the
     * password, OK changes it; anything else goes back to the main screen.
     */
    @Override
    protected void onOtherAction(int index) {
        try {
            // The 5000 test must come first, or a setting id would reach openApplication. Example:
            // 5001 opens setting 1 and 4003 opens application 3, but 5001 tested by the second
            // branch alone would become application 1001.
            if (session.getCount() == 20 && index >= 5000) {
                openSetting(AppContext.getActivationSettings().getSettings().getScreens().get(index - 5000));
            } else if (session.getCount() == 20) {
                openApplication(index - 4000);
            } else if (session.getCount() == 26 && index != 0) {
                DigipassAuthManager.changePassword(session.getLabel(2), session.getLabel(13), session.getLabel(14));
                // proceedNext, not the bare menu: the launch-at-startup rule is applied again
                // after the change.
                proceedNext();
            } else {
                proceedNext();
            }
        } catch (ControllerException e) {
            // On failure the error dialog shows over the current screen.
            session.setCallback(PopupFactory.createErrorDialog(e));
        }
    }

    private void openApplication(int index) {
        Object item = AppContext.getActivationSettings().getApplicationList().getApplications().get(index);
        // Items of any type not tested here open nothing.
        if (item instanceof ActionModel) {
            // TokenSelection receives the index into the application list, not the item.
            AppController.getInstance().start(new TokenSelection(session, index));
        } else if (item instanceof TransactionDataSigning) {
            AppController.getInstance().start(new TransactionHandler(session, (TransactionDataSigning) item));
        } else if (item instanceof SecureTransaction) {
            AppController.getInstance().start(new SecureChannelFlow(session, (SecureTransaction) item));
        } else if (item instanceof HelpDialog) {
            session.setEnvelope(MessageFactory.createHelpMessage((HelpDialog) item, 41));
        }
    }

    private void openSetting(Object setting) {
        if (setting instanceof ChangePasswordScreen) {
            session.setEnvelope(MessageFactory.createChangePasswordEnvelope((ChangePasswordScreen) setting));
        } else if (setting instanceof InstanceInfoScreen) {
            session.setEnvelope(MessageFactory.createInstanceInfoEnvelope((InstanceInfoScreen) setting,
                    DigipassAuthManager.getAccountProperties()));
        } else if (setting instanceof OnlineTimeSyncScreen) {
            // Time sync starts no flow; a background task runs with the wait message's text and
            // its key.
            new NotificationMessageTask(session).execute(NotificationMessageTask.class.getName(),
                    ((OnlineTimeSyncScreen) setting).getLabel("GetServerTimeWaitMessage").getText(),
                    "GetServerTimeWaitMessage");
        } else if (setting instanceof BiometricFingerprintScreen) {
            AppController.getInstance().start(new BiometricSettingFlow(session));
        } else if (setting instanceof HelpDialog) {
            session.setEnvelope(MessageFactory.createHelpMessage((HelpDialog) setting, 41));
        }
    }
}
