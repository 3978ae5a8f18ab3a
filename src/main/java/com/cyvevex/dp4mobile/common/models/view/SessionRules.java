package com.cyvevex.dp4mobile.common.models.view;

import app.sdk.result.ServiceResult;
import com.cyvevex.digipass.sdk.utils.utilities.CryptoUtil;
import com.cyvevex.dp4mobile.common.managers.AbstractStorageManager;
import com.cyvevex.dp4mobile.common.managers.AppContext;
import com.cyvevex.dp4mobile.common.managers.AppContext2;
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
import com.cyvevex.dp4mobile.common.models.activation.StandardActivation2;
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
  public static boolean isModeTwo() {
    return getMode() == 2;
  }

  public static boolean isModeThree() {
    return getMode() == 3;
  }

  public static boolean isDeviceSecured() {
    return !AppContext.getConfiguration().isOnline();
  }

  public static boolean hasPendingSession() {
    return AbstractStorageManager.getInstance().getData().getCurrent() != null;
  }

  public static boolean isSlotClear(FadParser parser, ActionModel action, int index) {
    int minLength = PinPolicy.getMinLength(action, parser, index);
    int maxLength = PinPolicy.getMaxLength(action, parser, index);
    return minLength == 0 && maxLength == 0;
  }

  public static boolean hasPositiveAmount() {
    return AppContext.getConfiguration().getTimeoutSettings().getTimeoutSeconds() > 0;
  }

  /**
   * Unlike hasAnyMatch, a selected action also needs a second-slot match, and signing items are
   * never considered. A blank selection always gives false.
   */
  public static boolean hasSelectedMatch() {
    List<Object> actions = AppContext.getActivationSettings().getMessageConfig().getApplications();
    String selectedId = AppContext.getActivationSettings().getMessageConfig().getName2();
    if (!CryptoUtil.isBlank(selectedId)) {
      for (int i = 0; i < actions.size(); i++) {
        Object item = actions.get(i);
        if (item instanceof ActionModel) {
          ActionModel action = (ActionModel) item;
          if (selectedId.equals(action.getLabel()) && isSlotValid(action) && hasSecondSlotMatch(action))
            return true;
        } else if (item instanceof SecureTransaction
            && selectedId.equals(((SecureTransaction) item).getMessage()) && hasWaitingTransfer()) {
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
    ServiceResult.DataFieldSpec record = (parser == null) ? null : parser.findRecord(action.getDataFieldCount());
    byte count = isPresent(record) ? record.getFieldCount() : 0;
    if (count > 0) {
      DataField[] dataFields = action.getDataFields();
      for (int i = 0; i < count; i++) {
        if (!isSlotClear(parser, action, i) && dataFields[i].getMinLength() == type)
          return true;
      }
    }
    return false;
  }

  public static boolean hasAnyMatch() {
    List<Object> actions = AppContext.getActivationSettings().getMessageConfig().getApplications();
    String selectedId = AppContext.getActivationSettings().getMessageConfig().getName2();
    if (!CryptoUtil.isBlank(selectedId)) {
      for (int i = 0; i < actions.size(); i++) {
        Object item = actions.get(i);
        if (item instanceof ActionModel) {
          ActionModel action = (ActionModel) item;
          if (selectedId.equals(action.getLabel()) && isSlotValid(action))
            return true;
        } else if (item instanceof SecureTransaction) {
          if (selectedId.equals(((SecureTransaction) item).getMessage()) && hasWaitingTransfer())
            return true;
        } else if (item instanceof TransactionDataSigning) {
          TransactionDataSigning signing = (TransactionDataSigning) item;
          if (selectedId.equals(signing.getTitle4()) && isItemUsable(signing))
            return true;
        }
      }
    }
    return false;
  }

  public static boolean hasFirstSlotMatch(ActionModel action) {
    return hasMatchingSlot(action, 0);
  }

  public static boolean isNotActivated() {
    return !AppContext.getInstance().getActivationFlow().hasDetails();
  }

  public static boolean isFeatureEnabled() {
    return AppContext.getActivationSettings().getKeyConfig().isVisible();
  }

  /**
   * True only when exactly one network action is valid and nothing else is usable. That action
   * must also need no extra verification and its record must have no fields. Help states are
   * ignored, and any unknown item type or non-network action gives false at once.
   */
  public static boolean onlyOneCompatibleItem() {
    List<Object> actions = AppContext.getActivationSettings().getMessageConfig().getApplications();
    int count = 0;
    for (int i = 0; i < actions.size(); i++) {
      Object item = actions.get(i);
      if (item instanceof ActionModel) {
        ActionModel action = (ActionModel) item;
        if (!action.isRequiresNetwork())
          return false;
        if (isSlotValid(action)) {
          // Returns as soon as a second valid action is counted, before the checks on the first
          // one are complete.
          if (++count > 1)
            return false;
          if (needsExtraVerification())
            return false;
          if (AbstractStorageManager.getActiveCryptoInfo().findRecord(action.getDataFieldCount()).getFieldCount() != 0)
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
   * A mode block suppresses extra verification entirely. Otherwise it is needed when no secret is
   * stored and the active info has expired.
   */
  public static boolean needsExtraVerification() {
    return isBlockedByMode() ? false : (!SecretStore.hasSecret() && AbstractStorageManager.getActiveCryptoInfo().isExpired());
  }

  public static boolean isFirstItemValid() {
    return isFirstItemValidFor(AbstractStorageManager.getActiveCryptoInfo());
  }

  public static boolean isFirstItemValidFor(FadParser parser) {
    int recordId = ((BaseActivation) AppContext.getInstance().getActivationFlow().getPlainActivations().get(0)).getPostActivation().getRetries();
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
    BaseActivation activation = (BaseActivation) activationFlow.getPlainActivations().get(0);
    PostActivation progress = activation.getPostActivation();
    if (!activation.isEnabled())
      return false;
    int recordId = progress.getRetries();
    ServiceResult.DataFieldSpec dataFieldSpec = parser.findRecord(recordId);
    if (!isPresent(dataFieldSpec))
      return false;
    // The three checks are computed before branching because both branches rely on them. Passing
    // any one of them is enough to return true.
    boolean noSlots = hasNoSlots(parser, recordId);
    boolean slotConflict = isSlotConflict(parser, recordId);
    boolean zeroSlotValue = hasZeroSlotValue(parser, recordId);
    // When the flow has details, the record must have no fields, a fixed single field, or a zero
    // minimum. Otherwise RecordUtils.isAccepted on the spec can also make it pass.
    if (activationFlow.hasDetails()) {
      if (!noSlots && !slotConflict && !zeroSlotValue)
        return false;
    } else if (!noSlots && !slotConflict && !zeroSlotValue && !RandomBytes.isWellFormed(dataFieldSpec)) {
      return false;
    }
    return true;
  }

  public static boolean hasPrimaryValue() {
    return (AppContext.getActivationSettings().getOptions().getTokenDerivationIndex() != -1);
  }

  public static boolean hasSecondaryValue() {
    return (AppContext.getActivationSettings().getOptions().getChangePasswordIndex() != -1);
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
    if (allItemsReady()) {
      for (Object item : AppContext.getActivationSettings().getMessageConfig().getApplications()) {
        if (item instanceof SecureTransaction)
          return true;
      }
    }
    return false;
  }

  /**
   * Despite the name, this is true as soon as any transaction parses, is pending and is local. The
   * loop stops at the first such match, and an empty list gives false.
   */
  public static boolean allItemsReady() {
    List<TransactionData> transactions = AbstractStorageManager.getInstance().getData().getItems();
    boolean ready = false;
    for (int i = 0; i < transactions.size() && !ready; i++) {
      FadParser parser = AbstractStorageManager.createCryptoInfo(transactions.get(i));
      ready = parser != null && parser.isPending() && parser.isLocal();
    }
    return ready;
  }

  /**
   * Same scan as allItemsReady without the pending condition. Transactions that cannot be parsed
   * are skipped.
   */
  public static boolean anyItemReady() {
    List<TransactionData> transactions = AbstractStorageManager.getInstance().getData().getItems();
    boolean ready = false;
    for (int i = 0; i < transactions.size() && !ready; i++) {
      FadParser parser = AbstractStorageManager.createCryptoInfo(transactions.get(i));
      ready = parser != null && parser.isLocal();
    }
    return ready;
  }

  public static boolean isPrimaryFlagSet() {
    return AppContext.getInstance().getActivationFlow().isCancelable();
  }

  public static boolean needsAdditionalAuth() {
    return (AppContext.getActivationSettings().getKeyConfig().isVisible() || hasPendingSession()) && !allItemsReady();
  }

  public static boolean isSecondaryFlagSet() {
    // Reads the primary flag, the same value that isPrimaryFlagSet returns.
    return AppContext.getInstance().getActivationFlow().isCancelable();
  }

  public static int getSlotCount() {
    return getCodeLength(AbstractStorageManager.getActiveCryptoInfo());
  }

  public static boolean isCompletedOnline() {
    return (SecretStore.hasSecret() && AppContext.getConfiguration().getTimeoutSettings().isVerified() && AbstractStorageManager.getActiveCryptoInfo().isExpired());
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
    FadParser parser = getCurrentUtils();
    int firstRecordId = signing.getPendingCount();
    int secondRecordId = signing.getSelectedIndex();
    ServiceResult.DataFieldSpec firstSpec = parser.findRecord(firstRecordId);
    ServiceResult.DataFieldSpec secondSpec = parser.findRecord(secondRecordId);
    boolean firstUsable = isPresent(firstSpec)
        && (!signing.isSigned() || firstSpec.hasFeature())
        && (firstSpec.getFieldCount() == 0 || firstSpec.getFieldCount() == 1 && PinPolicy.getMinValue(firstRecordId, parser, 0) == 0);
    boolean secondUsable = isPresent(secondSpec) && (!signing.isDenied() || secondSpec.hasFeature());
    if (signing.getSelectedIndex() == 0)
      return firstUsable;
    return firstUsable && secondUsable;
  }

  /**
   * Attempts are taken from the first stored transaction if one is ready, then from the current
   * transaction. If there is neither, the configured mode value is returned, so the result mixes
   * two meanings.
   */
  public static int getActiveCount() {
    return allItemsReady() ? ((TransactionData) AbstractStorageManager.getInstance().getData().getItems().get(0)).getAttempts() : (
      (AppContext2.getInstance().getCurrentActivation() != null) ? AppContext2.getInstance().getCurrentActivation().getAttempts() : getMode());
  }

  /**
   * Requires a remote parser and a valid session. When the flow has details, the first activation
   * must also be waiting.
   */
  public static boolean isSecureStateAllowed() {
    if (!AbstractStorageManager.getActiveCryptoInfo().isRemote())
      return false;
    if (!isCurrentSessionValid())
      return false;
    ActivationFlow activationFlow = AppContext.getInstance().getActivationFlow();
    if (activationFlow.hasDetails())
      return ((BaseActivation) activationFlow.getPlainActivations().get(0)).getPostActivation().isWaiting();
    return true;
  }

  public static int getMode() {
    return AppContext.getConfiguration().getRetryCount();
  }

  public static boolean isReadyForSecure() {
    return (isSecureStateAllowed() && hasSecondaryValue());
  }

  /**
   * Falls back to parsing the first stored transaction, so at least one transaction must exist
   * when no parser is active.
   */
  public static FadParser getCurrentUtils() {
    FadParser parser = AbstractStorageManager.getActiveCryptoInfo();
    return (parser == null) ? AbstractStorageManager.createCryptoInfo((TransactionData) AbstractStorageManager.getInstance().getData().getItems().get(0)) : parser;
  }

  public static boolean isAlternateFlagSet() {
    return AppContext.getInstance().getActivationFlow().isCompleted();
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
    if (allItemsReady()) {
      if (size == 2)
        return !AbstractStorageManager.createCryptoInfo(transactions.get(0)).getLabel()
            .equals(AbstractStorageManager.createCryptoInfo(transactions.get(1)).getLabel());
      return true;
    }
    return false;
  }

  /**
   * Actions that do not require the network always count as valid. For the others, every required
   * field must fall within the record's field count. A field whose min length is 2 must also match
   * a spec of min 0 and max 16.
   */
  public static boolean isSlotValid(ActionModel action) {
    if (action.isRequiresNetwork()) {
      // When multi-slot is not allowed, an action with a second-slot match is rejected before its
      // record is looked up.
      if (!AppContext2.getInstance().isMultiSlotAllowed() && hasSecondSlotMatch(action))
        return false;
      int recordId = action.getDataFieldCount();
      ServiceResult.DataFieldSpec dataFieldSpec = getCurrentUtils().findRecord(recordId);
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
            if (dataField.getMinLength() == 2)
              if (dataFieldSpec.getMinLengths()[i] != 0 || dataFieldSpec.getMaxLengths()[i] != 16)
                return false;
          }
        }
        return (!action.isEnabled() || dataFieldSpec.hasFeature());
      }
      return false;
    }
    return true;
  }

  /**
   * With standard set, the activation must be a StandardActivation2, and a policy value of 1 on
   * the options for its phase marks it pending. Otherwise it must be a MultiDeviceActivation,
   * which is pending while unfinished or when its device policy is 1.
   */
  public static boolean isItemPending(BaseActivation activation, boolean standard) {
    if (standard) {
      StandardActivation standardActivation = ((StandardActivation2) activation).isRequiresNetwork();
      if (!standardActivation.isFinished()) {
        if (standardActivation.getActivationOptions().getRetryCount() == 1)
          return true;
      } else if (standardActivation.getButtonOptions().getPressCount() == 1) {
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
    List<Object> actions = AppContext.getActivationSettings().getMessageConfig().getApplications();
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

  // Returns 0 for the first mode, 1 for the second mode and 2 when neither can be used.
  public static int getPreferredMode() {
    boolean hasFirstMode = AppContext.getActivationSettings().getOptions().getBiometricFingerprintIndex() != -1;
    boolean hasSecondMode = AppContext.getActivationSettings().getOptions().getBiometricFaceIndex() != -1;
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

  public static boolean hasAnyStatus() {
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
    if (!AppContext2.getInstance().isMultiSlotAllowed())
      for (BaseActivation activation : activationFlow.getPlainActivations()) {
        if (isItemPending(activation, activationFlow.hasDetails()))
          remaining--;
      }
    return (remaining > 1);
  }

  public static boolean isUnlockPending() {
    if (AppContext.getInstance().getActivationFlow().hasDetails()) {
      // Assumes the current flow is an ActivationHandler whose profile is a StandardActivation2,
      // and throws otherwise.
      StandardActivation2 standardActivation2 = (StandardActivation2) ((ActivationHandler) AppContext2.getInstance().getCurrentHandler()).currentProfile;
      if (standardActivation2.isRequiresNetwork().isFinished())
        return standardActivation2.isRequiresNetwork().getButtonOptions().isEnabled();
    }
    return false;
  }

  public static boolean hasLinkedItems() {
    return (AppContext.getActivationSettings().getOptions().getScreens().size() >= 1);
  }

  public static boolean isActiveUtilityValid() {
    return (AbstractStorageManager.getActiveCryptoInfo() != null && AbstractStorageManager.getActiveCryptoInfo().isPending());
  }

  public static boolean isSessionRestricted() {
    return AbstractStorageManager.getInstance().getData().isCompleted();
  }

  /**
   * Only applies when a mode is preferred. getPreferredMode is evaluated twice, so its inputs
   * should not change between the calls. Without a ready transaction, a current transaction must
   * exist.
   */
  public static boolean isBlockedByMode() {
    boolean firstMode = getPreferredMode() == 0;
    boolean secondMode = getPreferredMode() == 1;
    if (!firstMode && !secondMode)
      return false;
    if (allItemsReady())
      return ((TransactionData) AbstractStorageManager.getInstance().getData().getItems().get(0)).isRetryable();
    return AppContext2.getInstance().getCurrentActivation().isRetryable();
  }

  public static boolean needsUserAction() {
    return (isActiveUtilityValid() || hasMultipleRemaining() || (isFeatureEnabled() && getSessionCount() > 1));
  }

  /**
   * Short parsers must also be ready. In all cases an identifier value of -1 means it is absent.
   */
  public static boolean isIdentifierPresent() {
    FadParser parser = getCurrentUtils();
    if (parser.isShort())
      return (parser.isReady() && AppContext.getActivationSettings().getOptions().getListIndex() != -1);
    return (AppContext.getActivationSettings().getOptions().getListIndex() != -1);
  }

  public static boolean isKeyRequired() {
    return AppContext.getConfiguration().isDebug();
  }

  /**
   * The standard flag picks which controller and profile types the current flow is cast to. A
   * wrong flag causes a ClassCastException.
   */
  public static boolean isInputValid(boolean standard) {
    FlowBase flowBase = AppContext2.getInstance().getCurrentHandler();
    if (standard) {
      StandardActivation standardActivation = ((StandardActivation2) ((ActivationFlowController) flowBase).currentProfile).isRequiresNetwork();
      if (standardActivation.isFinished())
        return (standardActivation.isActive() || standardActivation.getButtonOptions().isPrimary() || standardActivation.getButtonOptions().isVisible());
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

  public static boolean isActiveModeTwo() {
    return (getActiveCount() == 2);
  }

  public static boolean isActiveModeThree() {
    return (getActiveCount() == 3);
  }

  /**
   * Multi-device mode: the profile lets several instances live side by side, so the instance list
   * is the menu to go back to.
   */
  public static boolean isMultiDeviceMode() {
    return isFeatureEnabled();
  }

  /**
   * Another instance may be activated next to those already active.
   */
  public static boolean isMultiInstanceAllowed() {
    return isFeatureEnabled();
  }

  /**
   * The profile enables several instances, whose first (master) one may impose its password.
   */
  public static boolean isMultiInstanceEnabled() {
    return isFeatureEnabled();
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
   * Password format of a new instance in multi-device mode: the one the stored instances use.
   */
  public static int getMultiDeviceType() {
    return getActiveCount();
  }

  /**
   * Password format of a new instance otherwise: the profile's.
   */
  public static int getDefaultType() {
    return getMode();
  }

  /**
   * The multi-device profile being activated gets its license online (a scanned or typed
   * credential), so a new attempt starts over from the activation choice.
   */
  public static boolean needsLicense() {
    return ((MultiDeviceActivation) ((ActivationHandler) AppContext2.getInstance().getCurrentHandler()).currentProfile)
        .getLicenseActivation().isFinished();
  }

  /**
   * The instance is bound to the device (post-activation binding), so its password is derived from
   * the token's system code instead of typed.
   */
  public static boolean usesDerivedPassword() {
    return ((ActivationHandler) AppContext2.getInstance().getCurrentHandler()).currentProfile.getPostActivation().isWaiting();
  }

  /**
   * A password must be typed for the active instance: it has one and no biometric answer stands in
   * for it.
   */
  public static boolean isPasswordRequired() {
    return !isBlockedByMode() && ActivationHelper.isPasswordRequired(getCurrentUtils());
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
    return AppContext.getConfiguration().getTimeoutSettings().isVerified();
  }

  /**
   * The app closes (and asks for the password again) when it leaves the screen.
   */
  public static boolean isAuthenticationOnClose() {
    return AppContext.getConfiguration().isLocked();
  }

  /**
   * The new password must be typed twice.
   */
  public static boolean isPasswordConfirmationRequired() {
    return isKeyRequired();
  }

  /**
   * An instance already exists, so the password typed is its existing one and needs no separate
   * confirmation.
   */
  public static boolean isPasswordUsedAsIdentifier() {
    return allItemsReady();
  }

  /**
   * The confirmation of a new password has to be typed.
   */
  public static boolean isIdentifierRequired() {
    return isPasswordConfirmationRequired() && !isPasswordUsedAsIdentifier();
  }

  /**
   * The profile asks for a user identifier.
   */
  public static boolean isUserIdMandatory() {
    return isAlternateFlagSet();
  }

  /**
   * The activation asks the user for server activation values (see isInputValid).
   */
  public static boolean isManualInputRequired(boolean standard) {
    return isInputValid(standard);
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
    return ((ActivationHandler) AppContext2.getInstance().getCurrentHandler()).currentProfile.getPostActivation().getRetries();
  }

  private static boolean isPresent(ServiceResult.DataFieldSpec dataFieldSpec) {
    return (dataFieldSpec != null);
  }
}
