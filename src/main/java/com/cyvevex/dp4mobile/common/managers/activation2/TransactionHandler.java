package com.cyvevex.dp4mobile.common.managers.activation2;

import com.cyvevex.digipass.sdk.models.ActivationInfo;
import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.exceptions.CancelledException;
import com.cyvevex.dp4mobile.common.managers.AppController;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager;
import com.cyvevex.dp4mobile.common.managers.DigipassAuthManager;
import com.cyvevex.dp4mobile.common.managers.task.FetchTransactionsTask;
import com.cyvevex.dp4mobile.common.managers.task.TransactionResponseTask;
import com.cyvevex.dp4mobile.common.models.action.TransactionDataSigning;
import com.cyvevex.dp4mobile.common.models.richtext.RichText;
import com.cyvevex.dp4mobile.common.models.richtext.TextRun;
import com.cyvevex.dp4mobile.common.models.view.MessageFactory;
import com.cyvevex.dp4mobile.common.models.view.PopupFactory;
import app.sdk.SdkBridge;
import session.DeviceSession;

import java.util.List;

/**
 * Flow of transaction data signing for the current account: fetches the pending transactions
 * (FetchTransactionsTask), shows them, and for the one the user picks sends the signed answer or
 * the rejection (TransactionResponseTask).
 */
public class TransactionHandler extends FlowBase {

    /**
     * True once a transaction is chosen; cleared when the list is fetched again.
     */
    public static volatile boolean transactionSelected;

    /**
     * True while an answer is being sent.
     */
    public static volatile boolean syncInProgress;

    /**
     * True once the server answered with a message.
     */
    public static volatile boolean syncDone;

    /**
     * True once a fetch that required transactions found none.
     */
    public static volatile boolean listEmpty;

    private final TransactionDataSigning request;

    /**
     * The transaction shown for acceptance. It is set by selectTransaction and read when signing
     * or rejecting.
     */
    private RichText selected;

    public TransactionHandler(DeviceSession session, TransactionDataSigning request) {
        super(session);
        this.request = request;
    }

    /**
     * Asks for the user's authentication first when the rules require a password.
     */
    @Override
    public void onNext() {
        startAuthenticated();
    }

    /**
     * Fetches the pending transactions, with a response of the authentication crypto application.
     */
    @Override
    protected void onStart() {
        try {
            // The fetch is authenticated with a response of the authentication crypto application,
            // using no data fields and the password from entry 2.
            String otp = DigipassAuthManager.generateChallengeResponse(request, request.getAuthenticationCryptoAppIndex(),
                    session.getLabel(2), null, request.isGenerateResponseWithScoreForAuthentication()).getResponse();
            // onAction later reads the fetched list from ContextDataManager (TRANSACTION_LIST,
            // SERVER).
            new FetchTransactionsTask(request, session, otp).execute(FetchTransactionsTask.class.getName(),
                    request.getLabel("GetTDSListWaitMessage").getText(), "GetTDSListWaitMessage");
        } catch (ControllerException e) {
            session.setCallback(PopupFactory.createErrorDialog(e));
            // When the response cannot be computed, the flow ends with the error shown and no
            // fetch is started.
            finish();
        }
    }

    /**
     * Shows a transaction of the list for the user to accept or reject.
     */
    public void selectTransaction(RichText transaction) {
        selected = transaction;
        // This flag is static. From now on, onAction reads 30 and 31 as accept and reject.
        transactionSelected = true;
        session.setEnvelope(MessageFactory.createTransactionEnvelope(request, transaction));
    }

    /**
     * On the list, 100+i chooses the transaction at position i and 0 goes back; on a transaction,
     * 30 signs it and 31 rejects it; once the server's answer is shown, any choice goes back.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onAction(int option) {
        try {
            // Checked first so that every option leaves once the server's answer is shown. It is
            // cleared so the next flow starts without it.
            if (option == 0 || syncDone) {
                syncDone = false;
                finish();
                AppController.getInstance().showMainScreen();
            } else if (!transactionSelected) {
                List<RichText> transactions = (List<RichText>) ContextDataManager.get(
                        ContextDataManager.Type.TRANSACTION_LIST, ContextDataManager.Origin.SERVER);
                // Option 100 + i picks entry i; for example, 102 picks the third transaction. The
                // list order must match the order of the screen built from it.
                RichText transaction = transactions.get(option - 100);
                // The previous choice is cleared before the new one is stored.
                ContextDataManager.clear(ContextDataManager.Type.SELECTED_TRANSACTION);
                ContextDataManager.updateValue(transaction, ContextDataManager.Type.SELECTED_TRANSACTION);
                selectTransaction(transaction);
            } else if (option == 30) {
                // Signed before the flag is cleared, so a cancelled or failed authentication
                // leaves the transaction shown and still selected.
                String signature = sign(selected);
                transactionSelected = false;
                new TransactionResponseTask(request, session, signature, selected.getTitle()).execute(
                        TransactionResponseTask.class.getName(),
                        request.getLabel("TransactionValidationtWaitMessage").getText(),
                        "TransactionValidationtWaitMessage");
            } else if (option == 31) {
                // A rejection needs no signature; the task gets only the title.
                transactionSelected = false;
                new TransactionResponseTask(request, session, selected.getTitle()).execute(
                        TransactionResponseTask.class.getName(),
                        request.getLabel("TransactionRejectionWaitMessage").getText(),
                        "TransactionRejectionWaitMessage");
            }
        } catch (ControllerException e) {
            // The error is shown over the current screen, and the flow stays where it was.
            session.setCallback(PopupFactory.createErrorDialog(e));
        } catch (CancelledException e) {
            // The user cancelled the authentication: the transaction stays shown
        }
    }

    /**
     * Back, and the closing of the server's answer, go back as choice 0 does.
     */
    @Override
    public void onCancel() {
        onAction(0);
    }

    /**
     * Computes the signature of a transaction with the signature crypto application: over its
     * secure-channel message, or over its data fields (the runs that have an index).
     */
    private String sign(RichText transaction) throws ControllerException, CancelledException {
        String password = session.getLabel(2);
        if (request.isSecureChannelTransaction()) {
            // The transaction's summary is the secure-channel message, read through SdkBridge.
            ActivationInfo message = SdkBridge.getDeviceInfo(transaction.getSummary()).getActivationInfo();
            // Answered by the crypto application that the message names (field 3 of its body), not
            // by the signature crypto application.
            return SecureChannelUtils.computeOtp(password, request, message,
                    SecureChannelUtils.parseMessage(message, request).getCryptoIndex(), request.isGenerateResponseWithScoreForSignature())
                    .getResponse();
        }
        // Data field n is the run with index n (1 to 8); the others stay empty
        String[] dataFields = new String[8];
        // A later run with the same index overwrites an earlier one. Fields with no run stay null;
        // for example, a run of index 3 fills dataFields[2].
        for (TextRun run : transaction.getRuns()) {
            if (run.getIndex() > 0 && run.getIndex() <= dataFields.length) {
                dataFields[run.getIndex() - 1] = run.getText();
            }
        }
        return DigipassAuthManager.generateChallengeResponse(request, request.getSignatureCryptoAppIndex(), password,
                dataFields, request.isGenerateResponseWithScoreForSignature()).getResponse();
    }
}
