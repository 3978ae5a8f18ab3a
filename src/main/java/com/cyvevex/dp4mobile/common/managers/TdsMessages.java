/*
 * Checks a list of pending transactions before it is signed, and fills the HTTP request templates
 * that report a transaction's outcome. Every check and every request reads the active crypto info
 * from AbstractStorageManager. That crypto info supplies the label used as the serial number, the
 * sequence number and the records of the crypto applications. validateTransactions sends each
 * transaction down one of two paths, depending on tds.isSecureChannelTransaction(). Plain
 * transactions have their runs gathered into indexed data fields and checked against the signing
 * application's field limits. Secure channel transactions have their summary parsed as a message
 * and checked against the active instance. A required list that is null or empty also sets the
 * shared static flag TransactionHandler.listEmpty before the exception is thrown.
 */
package com.cyvevex.dp4mobile.common.managers;

import com.cyvevex.digipass.sdk.models.ActivationInfo;
import com.cyvevex.digipass.sdk.utils.utilities.CryptoUtil;
import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.managers.activation2.SecureChannelUtils;
import com.cyvevex.dp4mobile.common.managers.activation2.TransactionHandler;
import com.cyvevex.dp4mobile.common.models.action.TransactionDataSigning;
import com.cyvevex.dp4mobile.common.models.config.request.HttpRequest;
import com.cyvevex.dp4mobile.common.models.richtext.RichText;
import com.cyvevex.dp4mobile.common.models.richtext.TextRun;
import com.cyvevex.dp4mobile.common.utils.FadParser;
import com.cyvevex.dp4mobile.common.utils.RandomBytes;
import com.cyvevex.dp4mobile.common.utils.StringUtils;

import app.sdk.SdkBridge;
import app.sdk.result.DeviceInfo;
import app.sdk.result.ServiceResult;
import app.messaging.MessageFlags;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public final class TdsMessages {
   /**
    * Accepts only a map whose keys are exactly 1..n, with n no greater than the field count of the
    * application at the signature crypto index, and with each value's length between that
    * position's minimum and maximum. For example, keys {1,2} pass the key checks, but keys {1,3}
    * fail because key 2 is missing when the size is 2.
    */
   private static void validateDataFields(TransactionDataSigning tds, Hashtable<Integer, String> dataFields) throws ControllerException {
      if (dataFields.isEmpty()) {
         throw new ControllerException("TDSInvalidDataFieldsNumber", tds.getError("TDSInvalidDataFieldsNumber").getText());
      } else {
         FadParser cryptoInfo = AbstractStorageManager.getActiveCryptoInfo();
         ServiceResult.DataFieldSpec application = cryptoInfo.findRecord(tds.getSignatureCryptoAppIndex());
         Enumeration<Integer> keys = dataFields.keys();

         // data field indexes are 1-based
         while(keys.hasMoreElements()) {
            if (keys.nextElement() == 0) {
               throw new ControllerException("TDSInvalidDataFields", tds.getError("TDSInvalidDataFields").getText());
            }
         }

         // The map holds n distinct keys, and each of 1..n must be present, so the key set must be
         // exactly {1..n}.
         for(int index = 1; index <= dataFields.size(); ++index) {
            if (!dataFields.containsKey(new Integer(index))) {
               throw new ControllerException("TDSInvalidDataFields", tds.getError("TDSInvalidDataFields").getText());
            }
         }

         if (dataFields.size() > application.getFieldCount()) {
            throw new ControllerException("TDSInvalidDataFieldsNumber", tds.getError("TDSInvalidDataFieldsNumber").getText());
         } else {
            // The length arrays are read at index - 1 because field indexes start at 1. This loop
            // runs only after the count check, so index never exceeds getFieldCount().
            for(int index = 1; index <= dataFields.size(); ++index) {
               String value = dataFields.get(new Integer(index));
               if (value.length() > application.getMaxLengths()[index - 1] || value.length() < application.getMinLengths()[index - 1]) {
                  throw new ControllerException("TDSInvalidDataFields", tds.getError("TDSInvalidDataFields").getText());
               }
            }

         }
      }
   }

   private static void validateSecureChannelMessage(TransactionDataSigning tds, String message) throws ControllerException {
      // The return code is checked first, because the activation info is read only from a
      // successful parse. A failing code is turned into the error that DigipassAuthManager builds
      // for it.
      DeviceInfo deviceInfo = SdkBridge.getDeviceInfo(message);
      if (deviceInfo.getReturnCode() != 0) {
         throw new ControllerException(DigipassAuthManager.buildErrorFromCode(tds, deviceInfo.getReturnCode(), (byte) 3));
      }
      ActivationInfo info = deviceInfo.getActivationInfo();
      MessageFlags flags = SecureChannelUtils.parseMessage(info, tds);
      FadParser cryptoInfo = AbstractStorageManager.getActiveCryptoInfo();
      // The message must name the same instance as the active label, must have both response and
      // confirmation flags set, and must point at a crypto record that RandomBytes.isWellFormed
      // accepts.
      if (!info.name.equals(cryptoInfo.getLabel())) {
         throw new ControllerException("Integration issue: Serial number inside the message is not coherent with current instance");
      } else if (!flags.needsResponse() || !flags.hasConfirmation()) {
         throw new ControllerException("Integration issue: show mac and show data must be true");
      } else if (!RandomBytes.isWellFormed(cryptoInfo.findRecord(flags.getCryptoIndex()))) {
         throw new ControllerException("Integration issue: crypto application is not a secure channel application");
      }
   }

   /**
    * With required set, a null or empty list fails and also sets TransactionHandler.listEmpty;
    * without it, a null list is accepted and nothing is checked.
    */
   public static void validateTransactions(TransactionDataSigning tds, boolean required, List<RichText> transactions) throws ControllerException {
      if (required && (transactions == null || transactions.isEmpty())) {
         TransactionHandler.listEmpty = true;
         throw new ControllerException("TDSListEmpty", tds.getError("TDSListEmpty").getText());
      } else {
         // When required is false, an empty list passes as well, because the loop simply does not
         // run.
         if (transactions != null) {
            for(int i = 0; i < transactions.size(); ++i) {
               RichText transaction = transactions.get(i);
               if (!tds.isSecureChannelTransaction()) {
                  // A plain transaction must carry no summary and at least one run.
                  if (transaction.getSummary() == null && transaction.getRuns().size() != 0) {
                     Hashtable<Integer, String> dataFields = new Hashtable<>();

                     for(int j = 0; j < transaction.getRuns().size(); ++j) {
                        TextRun run = transaction.getRuns().get(j);
                        int index = run.getIndex();
                        // Runs with a negative index are not gathered into the data fields. If two
                        // runs share an index, the later run's text replaces the earlier one.
                        if (index >= 0) {
                           dataFields.put(new Integer(index), run.getText());
                        }
                     }

                     validateDataFields(tds, dataFields);
                  } else {
                     throw new ControllerException("Integration issue: secure channel message not empty or TDS datafields  empty");
                  }
               } else if (transaction.getSummary() != null && transaction.getRuns().size() <= 0) {
                  validateSecureChannelMessage(tds, transaction.getSummary());
               } else {
                  throw new ControllerException("Integration issue: secure channel message empty or TDS datafields not empty");
               }
            }
         }

      }
   }

   /**
    * Fills the rejection action template with the serial number, the sequence number, the user
    * identifier and the transaction identifier.
    */
   public static HttpRequest buildRequest(TransactionDataSigning tds, String transactionId) {
      HttpRequest request = tds.getRejectionAction().copy();
      StringUtils.replaceInMessage(request, "%_SerialNumber_%", AbstractStorageManager.getActiveCryptoInfo().getLabel());
      // The sequence number placeholder is filled from the active crypto info's sequence number.
      StringUtils.replaceInMessage(request, "%_SequenceNumber_%", Integer.toString(AbstractStorageManager.getActiveCryptoInfo().getSequenceNumber()));
      String userId = AppController.getInstance().getCurrentActivation().getUserId();
      // When the user id is null or empty, the %_UserIdentifier_% placeholder is left in the
      // request as it was.
      if (!CryptoUtil.isNullOrEmpty(userId)) {
         StringUtils.replaceInMessage(request, "%_UserIdentifier_%", userId);
      }

      StringUtils.replaceInMessage(request, "%_TransactionIdentifier_%", transactionId);
      return request;
   }

   /**
    * Builds the same request as buildRequest, but from the options action template, and it also
    * fills %_OTP_% with the given one-time password.
    */
   public static HttpRequest buildOtpRequest(TransactionDataSigning tds, String otp, String transactionId) {
      HttpRequest request = tds.getOptions().getAction().copy();
      StringUtils.replaceInMessage(request, "%_SerialNumber_%", AbstractStorageManager.getActiveCryptoInfo().getLabel());
      StringUtils.replaceInMessage(request, "%_SequenceNumber_%", Integer.toString(AbstractStorageManager.getActiveCryptoInfo().getSequenceNumber()));
      StringUtils.replaceInMessage(request, "%_OTP_%", otp);
      String userId = AppController.getInstance().getCurrentActivation().getUserId();
      if (!CryptoUtil.isNullOrEmpty(userId)) {
         StringUtils.replaceInMessage(request, "%_UserIdentifier_%", userId);
      }

      StringUtils.replaceInMessage(request, "%_TransactionIdentifier_%", transactionId);
      return request;
   }

   /**
    * Fills the pending action template with no transaction identifier. The IVR postd suffix is
    * added only after all placeholders have been replaced.
    */
   public static HttpRequest buildSignedOtpRequest(TransactionDataSigning tds, String otp) {
      HttpRequest request = tds.getPendingAction().copy();
      StringUtils.replaceInMessage(request, "%_SerialNumber_%", AbstractStorageManager.getActiveCryptoInfo().getLabel());
      StringUtils.replaceInMessage(request, "%_SequenceNumber_%", Integer.toString(AbstractStorageManager.getActiveCryptoInfo().getSequenceNumber()));
      StringUtils.replaceInMessage(request, "%_OTP_%", otp);
      String userId = AppController.getInstance().getCurrentActivation().getUserId();
      if (!CryptoUtil.isNullOrEmpty(userId)) {
         StringUtils.replaceInMessage(request, "%_UserIdentifier_%", userId);
      }

      IvrSettings.addPostdSuffix(request);
      return request;
   }
}
