package com.cyvevex.dp4mobile.common.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.models.action.TransactionDataSigning;
import com.cyvevex.dp4mobile.common.models.richtext.RichText;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;

/**
 * The check of the transactions that the server lists for signing.
 */
public class TdsMessagesTest {

    @Test
    public void aSecureChannelTransactionWhoseMessageCantBeReadIsRefusedWithItsError() {
        // A secure-channel transaction whose text has no runs. Validation must throw, and both the
        // code and the message are checked.
        TransactionDataSigning signing = new TransactionDataSigning();
        signing.setSecureChannelTransaction(true);
        RichText transaction = new RichText();
        transaction.setSummary("0300");
        transaction.setRuns(new ArrayList<>());
        try {
            TdsMessages.validateTransactions(signing, true, Collections.singletonList(transaction));
            fail("accepted");
        } catch (ControllerException e) {
            assertEquals("TransactionMessageImageNotValid", e.getCode());
            assertEquals("This image is not a relevant transaction message image.", e.getMessage());
        }
    }
}
