/*
 * Picks which stored activation the flow works with. onStart shows a user selection message when
 * three things hold: a locally activated instance exists, multi-instance is enabled and the
 * session count exceeds one. Otherwise it makes the first stored item current, if an activated
 * instance exists, and calls proceedNext directly. Actions are routed by session count: at 25 they
 * open the default entry or select a stored item, and at any other count the subclass's
 * onOtherAction handles them.
 */
package com.cyvevex.dp4mobile.common.managers.activation2;

import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.managers.AbstractStorageManager;
import com.cyvevex.dp4mobile.common.managers.AppController;
import com.cyvevex.dp4mobile.common.models.transaction.TransactionData;
import com.cyvevex.dp4mobile.common.models.view.MessageFactory;
import com.cyvevex.dp4mobile.common.models.view.PopupFactory;
import com.cyvevex.dp4mobile.common.models.view.SessionRules;
import session.DeviceSession;

public abstract class SelectionHandler extends FlowBase
{
    protected abstract void openDefault() throws ControllerException;
    protected abstract void onOtherAction(int index);
    protected abstract void proceedNext() throws ControllerException;


    public SelectionHandler(DeviceSession session)
    {
        super(session);
    }

    // Index 0 opens the default entry; indexes from 300 select a stored entry
    private void dispatchSelection(int index) throws ControllerException
    {
        // Example: index 302 makes the third stored item the current activation before proceedNext
        // runs.
        if(index == 0)
            openDefault();
        else
        {
            TransactionData data = AbstractStorageManager.getInstance().getData().getItems().get(index - 300);
            AppController.getInstance().setCurrentActivation(data);
            proceedNext();
        }
    }


    @Override
    public void onAction(int index)
    {
        try
        {
            // Only at session count 25 is the index treated as a selection. An exception from
            // either path becomes an error dialog without finishing the handler.
            if(session.getCount() == 25)
                dispatchSelection(index);
            else
                onOtherAction(index);
        }catch(ControllerException e){session.setCallback(PopupFactory.createErrorDialog(e));}
    }


    @Override
    protected void onStart()
    {
        try {
            if(SessionRules.hasLocalActivatedInstance() && SessionRules.isMultiInstanceEnabled() && SessionRules.getSessionCount() > 1)
                session.setEnvelope(MessageFactory.createUserSelectionMessage());
            else {
                if(SessionRules.hasLocalActivatedInstance())
                    AppController.getInstance().setCurrentActivation(
                            AbstractStorageManager.getInstance().getData().getItems().get(0));
                proceedNext();
            }
        }
        catch(ControllerException e)
        {
            // Camera permission errors get a dialog with an option and biometric failures a plain
            // dialog; in these three cases the handler keeps running. Any other error also
            // finishes it.
            if("CameraPermissionRequired".equals(e.getCode()))
                session.setCallback(PopupFactory.createErrorDialogWithOption(e, true));
            else if("BiometricFingerprintRecognitionAuthenticationFailed".equals(e.getCode()))
                session.setCallback(PopupFactory.createErrorDialog(e));
            else if("BiometricFaceRecognitionAuthenticationFailed".equals(e.getCode()))
                session.setCallback(PopupFactory.createErrorDialog(e));
            else
            {
                session.setCallback(PopupFactory.createErrorDialog(e));
                finish();
            }
        }
    }
}
