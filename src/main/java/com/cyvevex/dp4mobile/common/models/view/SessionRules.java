package com.cyvevex.dp4mobile.common.models.view;

import app.sdk.result.ServiceResult;
import com.cyvevex.digipass.sdk.utils.utilities.CryptoUtil;
import com.cyvevex.dp4mobile.common.managers.AbstractStorageManager;
import com.cyvevex.dp4mobile.common.managers.AppContext;
import com.cyvevex.dp4mobile.common.managers.AppController;
import com.cyvevex.dp4mobile.common.managers.DialogManager;
import com.cyvevex.dp4mobile.common.managers.SecretStore;
import com.cyvevex.dp4mobile.common.managers.activation.ActivationHelper;
import com.cyvevex.dp4mobile.common.managers.activation2.ActivationFlowController;
import com.cyvevex.dp4mobile.common.managers.activation2.ActivationHandler;
import com.cyvevex.dp4mobile.common.managers.activation2.FlowBase;
import com.cyvevex.dp4mobile.common.managers.activation2.InstanceActivationController;
import com.cyvevex.dp4mobile.common.models.action.ActionModel;
import com.cyvevex.dp4mobile.common.models.action.DataField;
import com.cyvevex.dp4mobile.common.models.action.SecureTransaction;
import com.cyvevex.dp4mobile.common.models.action.TransactionDataSigning;
import com.cyvevex.dp4mobile.common.models.activation.ActivationFlow;
import com.cyvevex.dp4mobile.common.models.activation.BaseActivation;
import com.cyvevex.dp4mobile.common.models.activation.LicenseActivation;
import com.cyvevex.dp4mobile.common.models.activation.MultiDeviceActivation;
import com.cyvevex.dp4mobile.common.models.activation.PostActivation;
import com.cyvevex.dp4mobile.common.models.activation.StandardActivation;
import com.cyvevex.dp4mobile.common.models.activation.StandardActivationEntry;
import com.cyvevex.dp4mobile.common.models.config.help.HelpState;
import com.cyvevex.dp4mobile.common.models.transaction.TransactionData;
import com.cyvevex.dp4mobile.common.utils.FadParser;
import com.cyvevex.dp4mobile.common.utils.PinPolicy;
import com.cyvevex.dp4mobile.common.utils.RandomBytes;

import java.util.List;

/**
 * Static predicates over the stored transactions, the active FadParser and the loaded
 * configuration. Nothing is cached, so every call reads the current state again.
 */
public final class SessionRules {
  public static boolean isPasswordAlphanumeric() {
    return getPasswordFormat() == 2;
  }

  public static boolean isPasswordNumeric() {
    return getPasswordFormat() == 3;
  }

  public static boolean isCopyPasteForbidden() {
    return !AppContext.getConfiguration().isAuthorizeCopyPaste();
  }

  public static boolean hasPendingSession() {
    return AbstractStorageManager.getInstance().getData().getCurrent() != null;
  }

  public static boolean isSlotClear(FadParser parser, ActionModel action, int index) {
    int minLength = PinPolicy.getMinLength(action, parser, index);
    int maxLength = PinPolicy.getMaxLength(action, parser, index);
    return minLength == 0 && maxLength == 0;
  }

  public static boolean hasGlobalPasswordTimeout() {
    return AppContext.getConfiguration().getGlobalPassword().getTimeoutSeconds() > 0;
  }

  /**
   * Unlike hasAnyMatch, a selected action also needs a second-slot match, and signing items are
   * never considered. A blank selection always gives false.
   */
  public static boolean hasSelectedMatch() {
    List<Object> actions = AppContext.getActivationSettings().getApplicationList().getApplications();
    String selectedId = AppContext.getActivationSettings().getApplicationList().getLaunchAtStartup();
    if (!CryptoUtil.isBlank(selectedId)) {
      for (int i = 0; i < actions.size(); i++) {
        Object item = actions.get(i);
        if (item instanceof ActionModel) {
          ActionModel action = (ActionModel) item;
          if (selectedId.equals(action.getId()) && isSlotValid(action) && hasSecondSlotMatch(action))
            return true;
        } else if (item instanceof SecureTransaction
            && selectedId.equals(((SecureTransaction) item).getId()) && hasWaitingTransfer()) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * The record's code is used as the field count, and the type is compared against each data
   * field's min length. Fields whose PIN policy has min and max both 0 are skipped, and a count of
   * 0 or below, or no parser or record, gives false.
   */
  private static boolean hasMatchingSlot(ActionModel action, int type) {
    FadParser parser = AbstractStorageManager.getActiveCryptoInfo();
    ServiceResult.DataFieldSpec record = (parser == null) ? null : parser.findRecord(action.getCryptoAppIndex());
    byte count = isPresent(record) ? record.getFieldCount() : 0;
    if (count > 0) {
      DataField[] dataFields = action.getDataFields();
      for (int i = 0; i < count; i++) {
        if (!isSlotClear(parser, action, i) && dataFields[i].getInputType() == type)
          return true;
      }
    }
    return false;
  }

  public static boolean hasAnyMatch() {
    List<Object> actions = AppContext.getActivationSettings().getApplicationList().getApplications();
    String selectedId = AppContext.getActivationSettings().getApplicationList().getLaunchAtStartup();
    if (!CryptoUtil.isBlank(selectedId)) {
      for (int i = 0; i < actions.size(); i++) {
        Object item = actions.get(i);
        if (item instanceof ActionModel) {
          ActionModel action = (ActionModel) item;
          if (selectedId.equals(action.getId()) && isSlotValid(action))
            return true;
        } else if (item instanceof SecureTransaction) {
          if (selectedId.equals(((SecureTransaction) item).getId()) && hasWaitingTransfer())
            return true;
        } else if (item instanceof TransactionDataSigning) {
          TransactionDataSigning signing = (TransactionDataSigning) item;
          if (selectedId.equals(signing.getId()) && isItemUsable(signing))
            return true;
        }
      }
    }
    return false;
  }

  public static boolean hasFirstSlotMatch(ActionModel action) {
    return hasMatchingSlot(action, 0);
  }

  public static boolean hasNoStandardActivation() {
    return !AppContext.getInstance().getActivationFlow().hasStandardActivations();
  }

  /**
   * The profile enables several instances, whose first (master) one may impose its password.
   */
  public static boolean isMultiInstanceEnabled() {
    return AppContext.getActivationSettings().getMultiInstance().isVisible();
  }

  /**
   * True only when exactly one action with a crypto application is valid and nothing else is
   * usable. That action must also need no extra verification and its record must have no fields.
   * Help states are ignored, and any unknown item type or action without a crypto application
   * gives false at once.
   */
  public static boolean onlyOneCompatibleItem() {
    List<Object> actions = AppContext.getActivationSettings().getApplicationList().getApplications();
    int count = 0;
    for (int i = 0; i < actions.size(); i++) {
      Object item = actions.get(i);
      if (item instanceof ActionModel) {
        ActionModel action = (ActionModel) item;
        if (!action.isCryptoAppIndexSet())
          return false;
        if (isSlotValid(action)) {
          // Returns as soon as a second valid action is counted, before the checks on the first
          // one are complete.
          if (++count > 1)
            return false;
          if (needsExtraVerification())
            return false;
          if (AbstractStorageManager.getActiveCryptoInfo().findRecord(action.getCryptoAppIndex()).getFieldCount() != 0)
            return false;
        }
      } else if (item instanceof TransactionDataSigning) {
        if (isItemUsable((TransactionDataSigning) item))
          return false;
      } else if (item instanceof SecureTransaction) {
        if (hasWaitingTransfer())
          return false;
      } else if (!(item instanceof HelpState)) {
        return false;
      }
    }
    return count == 1;
  }

  /**
   * Biometric use suppresses extra verification entirely. Otherwise it is needed when no secret is
   * stored and the active info has expired.
   */
  public static boolean needsExtraVerification() {
    return isBiometricUsed() ? false : (!SecretStore.hasSecret() && AbstractStorageManager.getActiveCryptoInfo().isExpired());
  }

  public static boolean isFirstItemValid() {
    return isFirstItemValidFor(AbstractStorageManager.getActiveCryptoInfo());
  }

  public static boolean isFirstItemValidFor(FadParser parser) {
    int recordId = ((BaseActivation) AppContext.getInstance().getActivationFlow().getActivations().get(0)).getPostActivation().getCryptoAppIndex();
    return isSlotConflict(parser, recordId);
  }

  public static boolean isCurrentSessionValid() {
    return isReadyToActivate(AbstractStorageManager.getActiveCryptoInfo());
  }

  /**
   * Reads only the first plain activation, so the flow must contain at least one. A disabled
   * activation or a record missing from the parser returns false before the slot checks run.
   */
  public static boolean isReadyToActivate(FadParser parser) {
    ActivationFlow activationFlow = AppContext.getInstance().getActivationFlow();
    BaseActivation activation = (BaseActivation) activationFlow.getActivations().get(0);
    PostActivation progress = activation.getPostActivation();
    if (!activation.isPostActivationEnabled())
      return false;
    int recordId = progress.getCryptoAppIndex();
    ServiceResult.DataFieldSpec dataFieldSpec = parser.findRecord(recordId);
    if (!isPresent(dataFieldSpec))
      return false;
    // The three checks are computed before branching because both branches rely on them. Passing
    // any one of them is enough to return true.
    boolean noSlots = hasNoSlots(parser, recordId);
    boolean slotConflict = isSlotConflict(parser, recordId);
    boolean zeroSlotValue = hasZeroSlotValue(parser, recordId);
    // When the flow has standard activations, the record must have no fields, a fixed single field, or a zero
    // minimum. Otherwise RecordUtils.isAccepted on the spec can also make it pass.
    if (activationFlow.hasStandardActivations()) {
      if (!noSlots && !slotConflict && !zeroSlotValue)
        return false;
    } else if (!noSlots && !slotConflict && !zeroSlotValue && !RandomBytes.isWellFormed(dataFieldSpec)) {
      return false;
    }
    return true;
  }

  public static boolean hasTokenDerivation() {
    return (AppContext.getActivationSettings().getSettings().getTokenDerivationIndex() != -1);
  }

  public static boolean hasChangePassword() {
    return (AppContext.getActivationSettings().getSettings().getChangePasswordIndex() != -1);
  }

  public static boolean hasThirdSlotMatch(ActionModel action) {
    return hasMatchingSlot(action, 2);
  }

  public static boolean hasSecondSlotMatch(ActionModel action) {
    return hasMatchingSlot(action, 1);
  }

  /**
   * True only if some transaction is ready and the action list holds at least one
   * SecureTransaction. Which transaction that is does not matter.
   */
  public static boolean hasWaitingTransfer() {
    if (hasLocalActivatedInstance()) {
      for (Object item : AppContext.getActivationSettings().getApplicationList().getApplications()) {
        if (item instanceof SecureTransaction)
          return true;
      }
    }
    return false;
  }

  /**
   * True as soon as any stored instance parses, is activated (pending) and is local. The loop stops
   * at the first such match, and an empty list gives false.
   */
  public static boolean hasLocalActivatedInstance() {
    List<TransactionData> transactions = AbstractStorageManager.getInstance().getData().getItems();
    boolean ready = false;
    for (int i = 0; i < transactions.size() && !ready; i++) {
      FadParser parser = AbstractStorageManager.createCryptoInfo(transactions.get(i));
      ready = parser != null && parser.isPending() && parser.isLocal();
    }
    return ready;
  }

  /**
   * Same scan as hasLocalActivatedInstance without the pending condition. Instances that cannot be
   * parsed are skipped.
   */
  public static boolean hasLocalInstance() {
    List<TransactionData> transactions = AbstractStorageManager.getInstance().getData().getItems();
    boolean ready = false;
    for (int i = 0; i < transactions.size() && !ready; i++) {
      FadParser parser = AbstractStorageManager.createCryptoInfo(transactions.get(i));
      ready = parser != null && parser.isLocal();
    }
    return ready;
  }

  public static boolean needsAdditionalAuth() {
    return (AppContext.getActivationSettings().getMultiInstance().isVisible() || hasPendingSession()) && !hasLocalActivatedInstance();
  }

  public static boolean isSplitPasswordInput() {
    return AppContext.getInstance().getActivationFlow().isSplitPasswordInput();
  }

  public static int getActiveCodeLength() {
    return getCodeLength(AbstractStorageManager.getActiveCryptoInfo());
  }

  public static boolean isCompletedOnline() {
    return (SecretStore.hasSecret() && AppContext.getConfiguration().getGlobalPassword().isEnabled() && AbstractStorageManager.getActiveCryptoInfo().isExpired());
  }

  /**
   * Base length is 16 when locked and 20 otherwise, doubled when marked, then plus one when
   * secure. For example, unlocked, marked and secure gives 20*2+1 = 41.
   */
  public static int getCodeLength(FadParser parser) {
    int length;
    if (parser.isLocked()) {
      length = 16;
    } else {
      length = 20;
    }
    if (parser.isMarked())
      length *= 2;
    if (parser.isSecure())
      length++;
    return length;
  }

  /**
   * The first record is usable when it has no fields, or one field whose minimum value is 0. The
   * second record only needs to be present and to have the feature if the signing requires it.
   * When the second record is optional, only the first is checked.
   */
  public static boolean isItemUsable(TransactionDataSigning signing) {
    FadParser parser = getCurrentParser();
    int firstRecordId = signing.getAuthenticationCryptoAppIndex();
    int secondRecordId = signing.getSignatureCryptoAppIndex();
    ServiceResult.DataFieldSpec firstSpec = parser.findRecord(firstRecordId);
    ServiceResult.DataFieldSpec secondSpec = parser.findRecord(secondRecordId);
    boolean firstUsable = isPresent(firstSpec)
        && (!signing.isGenerateResponseWithScoreForAuthentication() || firstSpec.hasFeature())
        && (firstSpec.getFieldCount() == 0 || firstSpec.getFieldCount() == 1 && PinPolicy.getMinValue(firstRecordId, parser, 0) == 0);
    boolean secondUsable = isPresent(secondSpec) && (!signing.isGenerateResponseWithScoreForSignature() || secondSpec.hasFeature());
    if (signing.getSignatureCryptoAppIndex() == 0)
      return firstUsable;
    return firstUsable && secondUsable;
  }

  /**
   * The password format of the stored instances: taken from the first stored instance if one is
   * activated and local, then from the current instance. If there is neither, the profile's password
   * format is returned.
   */
  public static int getActivePasswordFormat() {
    return hasLocalActivatedInstance() ? ((TransactionData) AbstractStorageManager.getInstance().getData().getItems().get(0)).getPasswordFormat() : (
      (AppController.getInstance().getCurrentActivation() != null) ? AppController.getInstance().getCurrentActivation().getPasswordFormat() : getPasswordFormat());
  }

  /**
   * Requires a remote parser and a valid session. When the flow has standard activations, the first
   * activation must also be bound to the device.
   */
  public static boolean isSecureStateAllowed() {
    if (!AbstractStorageManager.getActiveCryptoInfo().isRemote())
      return false;
    if (!isCurrentSessionValid())
      return false;
    ActivationFlow activationFlow = AppContext.getInstance().getActivationFlow();
    if (activationFlow.hasStandardActivations())
      return ((BaseActivation) activationFlow.getActivations().get(0)).getPostActivation().isBinding();
    return true;
  }

  public static int getPasswordFormat() {
    return AppContext.getConfiguration().getPasswordFormat();
  }

  public static boolean isReadyForSecure() {
    return (isSecureStateAllowed() && hasChangePassword());
  }

  /**
   * Falls back to parsing the first stored transaction, so at least one transaction must exist
   * when no parser is active.
   */
  public static FadParser getCurrentParser() {
    FadParser parser = AbstractStorageManager.getActiveCryptoInfo();
    return (parser == null) ? AbstractStorageManager.createCryptoInfo((TransactionData) AbstractStorageManager.getInstance().getData().getItems().get(0)) : parser;
  }

  /**
   * The profile asks for a user identifier.
   */
  public static boolean isUserIdMandatory() {
    return AppContext.getInstance().getActivationFlow().isUseUserIdentifier();
  }

  public static int getSessionCount() {
    // Stored transactions plus one if there is a pending transaction.
    return AbstractStorageManager.getInstance().getData().getItems().size() + ((AbstractStorageManager.getInstance().getData().getCurrent() == null) ? 0 : 1);
  }

  /**
   * A single transaction gives false, while an empty list goes on to the readiness check. With
   * exactly two ready transactions, they are distinct only if their parser identifiers differ.
   * Three or more count as distinct without comparing them.
   */
  public static boolean hasDistinctItems() {
    List<TransactionData> transactions = AbstractStorageManager.getInstance().getData().getItems();
    int size = transactions.size();
    if (size == 1)
      return false;
    if (hasLocalActivatedInstance()) {
      if (size == 2)
        return !AbstractStorageManager.createCryptoInfo(transactions.get(0)).getLabel()
            .equals(AbstractStorageManager.createCryptoInfo(transactions.get(1)).getLabel());
      return true;
    }
    return false;
  }

  /**
   * Actions without a crypto application index always count as valid. For the others, every
   * required field must fall within the record's field count. A field whose input type is 2 must
   * also match a spec of min 0 and max 16.
   */
  public static boolean isSlotValid(ActionModel action) {
    if (action.isCryptoAppIndexSet()) {
      // When multi-slot is not allowed, an action with a second-slot match is rejected before its
      // record is looked up.
      if (!AppController.getInstance().isMultiSlotAllowed() && hasSecondSlotMatch(action))
        return false;
      int recordId = action.getCryptoAppIndex();
      ServiceResult.DataFieldSpec dataFieldSpec = getCurrentParser().findRecord(recordId);
      if (isPresent(dataFieldSpec)) {
        byte fieldCount = dataFieldSpec.getFieldCount();
        DataField[] dataFields = action.getDataFields();
        // Always walks 8 entries, so the action must carry at least 8 data fields and the spec's
        // length arrays must cover each required index.
        for (int i = 0; i < 8; i++) {
          DataField dataField = dataFields[i];
          if (dataField.isRequired()) {
            // Index i is the (i+1)th field. For example, with fieldCount 3, a required field at
            // index 3 fails.
            if (i + 1 > fieldCount)
              return false;
            if (dataField.getInputType() == 2)
              if (dataFieldSpec.getMinLengths()[i] != 0 || dataFieldSpec.getMaxLengths()[i] != 16)
                return false;
          }
        }
        return (!action.isGenerateResponseWithScore() || dataFieldSpec.hasFeature());
      }
      return false;
    }
    return true;
  }

  /**
   * With standard set, the activation must be a StandardActivationEntry, and an input type of 1 in
   * its online or offline activation data (whichever it uses) marks it pending. Otherwise it must
   * be a MultiDeviceActivation, which is pending while its license activation is offline or when
   * its online input type is 1.
   */
  public static boolean isItemPending(BaseActivation activation, boolean standard) {
    if (standard) {
      StandardActivation standardActivation = ((StandardActivationEntry) activation).getActivationData();
      if (!standardActivation.isOnline()) {
        if (standardActivation.getOfflineActivationData().getInputType() == 1)
          return true;
      } else if (standardActivation.getOnlineActivationData().getInputType() == 1) {
        return true;
      }
    } else {
      LicenseActivation licenseActivation = ((MultiDeviceActivation) activation).getLicenseActivation();
      if (!licenseActivation.isFinished())
        return true;
      if (licenseActivation.getDeviceOptions().getPageIndex() == 1)
        return true;
    }
    return false;
  }

  /**
   * Counts usable items and stops at the second one. Help states never count, while unknown item
   * types always count.
   */
  public static boolean hasMultipleIssues() {
    List<Object> actions = AppContext.getActivationSettings().getApplicationList().getApplications();
    int count = 0;
    for (int i = 0; i < actions.size(); i++) {
      Object item = actions.get(i);
      boolean counted;
      if (item instanceof ActionModel) {
        counted = isSlotValid((ActionModel) item);
      } else if (item instanceof TransactionDataSigning) {
        counted = isItemUsable((TransactionDataSigning) item);
      } else if (item instanceof SecureTransaction) {
        counted = hasWaitingTransfer();
      } else {
        counted = !(item instanceof HelpState);
      }
      if (counted)
        count++;
      if (count > 1)
        return true;
    }
    return count > 1;
  }

  // Returns 0 for fingerprint, 1 for face and 2 when neither can be used.
  public static int getBiometricMode() {
    boolean hasFirstMode = AppContext.getActivationSettings().getSettings().getBiometricFingerprintIndex() != -1;
    boolean hasSecondMode = AppContext.getActivationSettings().getSettings().getBiometricFaceIndex() != -1;
    if (!hasFirstMode && !hasSecondMode)
      return 2;
    boolean firstAvailable = DialogManager.getInstance().isFirstModeAvailable();
    boolean secondAvailable = DialogManager.getInstance().isSecondModeAvailable();
    if (!secondAvailable && !firstAvailable)
      return 2;
    if (secondAvailable && !firstAvailable)
      return hasSecondMode ? 1 : 2;
    if (!secondAvailable && firstAvailable)
      return hasFirstMode ? 0 : 2;
    return hasSecondMode ? 1 : 0;
  }

  public static boolean hasActivatedInstance() {
    List<TransactionData> list = AbstractStorageManager.getInstance().getData().getItems();
    for (int i = 0; i < list.size(); i++) {
      FadParser parser = AbstractStorageManager.createCryptoInfo(list.get(i));
      if (parser != null && parser.isPending())
        return true;
    }
    return false;
  }

  /**
   * Starts from the total number of items and, when multi-slot is not allowed, subtracts each
   * pending plain activation.
   */
  public static boolean hasMultipleRemaining() {
    ActivationFlow activationFlow = AppContext.getInstance().getActivationFlow();
    int remaining = activationFlow.getItems().size();
    if (!AppController.getInstance().isMultiSlotAllowed())
      for (BaseActivation activation : activationFlow.getActivations()) {
        if (isItemPending(activation, activationFlow.hasStandardActivations()))
          remaining--;
      }
    return (remaining > 1);
  }

  public static boolean isUnlockPending() {
    if (AppContext.getInstance().getActivationFlow().hasStandardActivations()) {
      // Assumes the current flow is an ActivationHandler whose profile is a StandardActivationEntry,
      // and throws otherwise.
      StandardActivationEntry standardActivation = (StandardActivationEntry) ((ActivationHandler) AppController.getInstance().getCurrentHandler()).currentProfile;
      if (standardActivation.getActivationData().isOnline())
        return standardActivation.getActivationData().getOnlineActivationData().isAdvanced();
    }
    return false;
  }

  public static boolean hasLinkedItems() {
    return (AppContext.getActivationSettings().getSettings().getScreens().size() >= 1);
  }

  public static boolean isActiveUtilityValid() {
    return (AbstractStorageManager.getActiveCryptoInfo() != null && AbstractStorageManager.getActiveCryptoInfo().isPending());
  }

  public static boolean isSessionRestricted() {
    return AbstractStorageManager.getInstance().getData().isCompleted();
  }

  /**
   * Only applies when a biometric mode can be used. getBiometricMode is evaluated twice, so its
   * inputs should not change between the calls. Without an activated local instance, a current
   * instance must exist.
   */
  public static boolean isBiometricUsed() {
    boolean firstMode = getBiometricMode() == 0;
    boolean secondMode = getBiometricMode() == 1;
    if (!firstMode && !secondMode)
      return false;
    if (hasLocalActivatedInstance())
      return ((TransactionData) AbstractStorageManager.getInstance().getData().getItems().get(0)).isBiometricUsed();
    return AppController.getInstance().getCurrentActivation().isBiometricUsed();
  }

  public static boolean needsUserAction() {
    return (isActiveUtilityValid() || hasMultipleRemaining() || (isMultiInstanceEnabled() && getSessionCount() > 1));
  }

  /**
   * Short parsers must also be ready. In all cases an identifier value of -1 means it is absent.
   */
  public static boolean isIdentifierPresent() {
    FadParser parser = getCurrentParser();
    if (parser.isShort())
      return (parser.isReady() && AppContext.getActivationSettings().getSettings().getReactivationIndex() != -1);
    return (AppContext.getActivationSettings().getSettings().getReactivationIndex() != -1);
  }

  /**
   * The new password must be typed twice.
   */
  public static boolean isPasswordConfirmationRequired() {
    return AppContext.getConfiguration().isPasswordConfirmation();
  }

  /**
   * The standard flag picks which controller and profile types the current flow is cast to. A
   * wrong flag causes a ClassCastException.
   */
  public static boolean isManualInputRequired(boolean standard) {
    FlowBase flowBase = AppController.getInstance().getCurrentHandler();
    if (standard) {
      StandardActivation standardActivation = ((StandardActivationEntry) ((ActivationFlowController) flowBase).currentProfile).getActivationData();
      if (standardActivation.isOnline())
        return (standardActivation.isUseActivationPassword() || standardActivation.getOnlineActivationData().isUseRegistrationIdentifier() || standardActivation.getOnlineActivationData().isUseAuthorizationCode());
    } else {
      LicenseActivation licenseActivation = ((MultiDeviceActivation) ((InstanceActivationController) flowBase).currentProfile).getLicenseActivation();
      if (licenseActivation.isFinished())
        return (licenseActivation.isLicensed() || licenseActivation.getDeviceOptions().isClosable() || licenseActivation.getDeviceOptions().isScrollable());
    }
    return false;
  }

  /**
   * True only when the record has exactly one field and that field's min and max values are equal.
   * Any other field count gives false, including a record with no fields or none at all.
   */
  public static boolean isSlotConflict(FadParser parser, int recordId) {
    boolean conflict;
    if (isPresent(parser.findRecord(recordId)) && parser.findRecord(recordId).getFieldCount() == 1) {
      conflict = true;
      int minValue = PinPolicy.getMinValue(recordId, parser, 0);
      if (minValue != PinPolicy.getMaxValue(recordId, parser, 0))
        conflict = false;
    } else {
      conflict = false;
    }
    return conflict;
  }

  public static boolean hasZeroSlotValue(FadParser parser, int recordId) {
    return parser.findRecord(recordId).getFieldCount() > 0 && PinPolicy.getMinValue(recordId, parser, 0) == 0;
  }

  /**
   * A record with no fields, or no record at all (no crypto application is configured).
   */
  public static boolean hasNoSlots(FadParser parser, int recordId) {
    return (!isPresent(parser.findRecord(recordId)) || parser.findRecord(recordId).getFieldCount() == 0);
  }

  public static boolean isActivePasswordAlphanumeric() {
    return (getActivePasswordFormat() == 2);
  }

  public static boolean isActivePasswordNumeric() {
    return (getActivePasswordFormat() == 3);
  }

  /**
   * Multi-device mode: the profile lets several instances live side by side, so the instance list
   * is the menu to go back to.
   */
  public static boolean isMultiDeviceMode() {
    return isMultiInstanceEnabled();
  }

  /**
   * Another instance may be activated next to those already active.
   */
  public static boolean isMultiInstanceAllowed() {
    return isMultiInstanceEnabled();
  }

  /**
   * Number of stored instances that are activated.
   */
  public static int getActivatedCount() {
    int count = 0;
    for (TransactionData data : AbstractStorageManager.getInstance().getData().getItems()) {
      FadParser parser = AbstractStorageManager.createCryptoInfo(data);
      if (parser != null && parser.isPending())
        count++;
    }
    return count;
  }

  /**
   * The multi-device profile being activated gets its license online (a scanned or typed
   * credential), so a new attempt starts over from the activation choice.
   */
  public static boolean needsLicense() {
    return ((MultiDeviceActivation) ((ActivationHandler) AppController.getInstance().getCurrentHandler()).currentProfile)
        .getLicenseActivation().isFinished();
  }

  /**
   * The instance is bound to the device (post-activation binding), so its password is derived from
   * the token's system code instead of typed.
   */
  public static boolean usesDerivedPassword() {
    return ((ActivationHandler) AppController.getInstance().getCurrentHandler()).currentProfile.getPostActivation().isBinding();
  }

  /**
   * A password must be typed for the active instance: it has one and no biometric answer stands in
   * for it.
   */
  public static boolean isPasswordRequired() {
    return !isBiometricUsed() && ActivationHelper.isPasswordRequired(getCurrentParser());
  }

  /**
   * The password is not in memory, so the screens that compute a response show the message first
   * and ask for it there.
   */
  public static boolean isDisplayOnly() {
    return !SecretStore.hasSecret() && isPasswordRequired();
  }

  /**
   * The profile protects the app with a global password.
   */
  public static boolean isAuthenticationEnabled() {
    return AppContext.getConfiguration().getGlobalPassword().isEnabled();
  }

  /**
   * The app closes (and asks for the password again) when it leaves the screen.
   */
  public static boolean isAuthenticationOnClose() {
    return AppContext.getConfiguration().isCloseInBackground();
  }

  /**
   * An instance already exists, so the password typed is its existing one and needs no separate
   * confirmation.
   */
  public static boolean isPasswordUsedAsIdentifier() {
    return hasLocalActivatedInstance();
  }

  /**
   * The confirmation of a new password has to be typed.
   */
  public static boolean isIdentifierRequired() {
    return isPasswordConfirmationRequired() && !isPasswordUsedAsIdentifier();
  }

  /**
   * The crypto application of the current activation takes a challenge.
   */
  public static boolean isChallengeEnabled(FadParser parser) {
    return !hasNoSlots(parser, getCurrentRecordId());
  }

  /**
   * The challenge of the current activation cannot be left empty (its field has a minimum above 0).
   */
  public static boolean isChallengeRequired(FadParser parser) {
    return !hasZeroSlotValue(parser, getCurrentRecordId());
  }

  /**
   * Crypto application of the current activation's post-activation step.
   */
  private static int getCurrentRecordId() {
    return ((ActivationHandler) AppController.getInstance().getCurrentHandler()).currentProfile.getPostActivation().getCryptoAppIndex();
  }

  private static boolean isPresent(ServiceResult.DataFieldSpec dataFieldSpec) {
    return (dataFieldSpec != null);
  }
}
