/*
 * Asks the server during startup whether an application update is available and decides whether
 * startup continues. performWork fills the update request with the label of the first pending
 * token in storage, or an empty serial number when none is pending, and sends it. finish reads the
 * UPDATE_APPLICATION answer and then continues startup, shows an update popup, or throws a
 * ControllerException that ManagedTask.onError turns into a dialog.
 */
package com.cyvevex.dp4mobile.common.managers.task;

import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.managers.AbstractNetworkManager;
import com.cyvevex.dp4mobile.common.managers.AbstractStorageManager;
import com.cyvevex.dp4mobile.common.managers.AppContext;
import com.cyvevex.dp4mobile.common.managers.AppController;
import com.cyvevex.dp4mobile.common.models.config.activation.UpdateScreen;
import com.cyvevex.dp4mobile.common.models.config.request.HttpRequest;
import com.cyvevex.dp4mobile.common.models.transaction.TransactionData;
import com.cyvevex.dp4mobile.common.models.view.PopupFactory;
import com.cyvevex.dp4mobile.common.utils.FadParser;
import com.cyvevex.dp4mobile.common.utils.StringUtils;
import com.cyvevex.digipass.sdk.utils.utilities.CryptoUtil;
import session.DeviceSession;

import java.util.Hashtable;
import java.util.List;

/**
 * Asks the server whether an application update is available.
 *
 */
public class UpdateCheckTask extends ManagedTask {

	private Hashtable<String, Object> response;

	public UpdateCheckTask(final DeviceSession session) {
		this.session = session;
	}


	@Override
	protected void performWork() throws ControllerException {
		UpdateScreen update = AppContext.getInstance().getSettings().getUpdateScreen();
		HttpRequest req = update.getUpdateDialog().copy();
		
		List<TransactionData> dataset = AbstractStorageManager.getInstance().getData().getItems();
		String serialNumber = "";
		
		// Stops at the first stored item whose crypto info is pending; items whose crypto info
		// comes back null are skipped.
		for (int i = 0; i < dataset.size(); ++i) {
			FadParser entry = AbstractStorageManager.createCryptoInfo(dataset.get(i));

			if(entry != null && entry.isPending()) {
				serialNumber = entry.getLabel();
				break;
			}
		}

		StringUtils.replaceInMessage(req, "%_SerialNumber_%",  serialNumber);

		try {
			response = AbstractNetworkManager.getInstance().sendRequest(req, update);
		} catch (ControllerException e) {
			if(AppContext.getInstance().getSettings().getUpdateScreen().isUpdateAvailable()) {
				throw new ControllerException("CheckUpdateUnreachable", AppContext.getInstance().getSettings().getUpdateScreen().getError("CheckUpdateUnreachable").getText());
			} else {
				// Let's proceed
				response = new Hashtable<String, Object>();
			}
		}
	}


	@Override
	protected void finish() throws ControllerException {
		// With the empty response used after a failed request, this lookup gives null.
		String updateAvailabilityType = (String) response.get("UPDATE_APPLICATION");
		AppController container = AppController.getInstance();
		UpdateScreen update = AppContext.getInstance().getSettings().getUpdateScreen();
		
		// Mode 45 is set before any branch runs, including the branches that throw.
		session.setMode(45);

		// Null, empty and "no" all mean no update; any other value is then compared with
		// "mandatory".
		if (CryptoUtil.isNullOrEmpty(updateAvailabilityType) || (updateAvailabilityType.compareTo("no") == 0)) {
			// no update available
			container.continueStartup();
		} else {
			// With a mandatory update screen, a mandatory answer opens the check dialog and
			// throws, and any other answer shows the update popup.
			if (update.isMandatory()) {
				// an update is available
				if (updateAvailabilityType.compareTo("mandatory") == 0) {
					// The update address opens; the start goes no further.
					container.openUrl(update.getCheckDialog());
					// The update screen is mandatory on this path, so onError shows a plain error
					// dialog for this code.
					throw new ControllerException("MandatoryApplicationUpdateAvailable", AppContext.getInstance().getSettings().getUpdateScreen().getError("MandatoryApplicationUpdateAvailable").getText());
				} else {
					session.setConfig(PopupFactory.createUpdatePopup());
				}
			} else {
				if (updateAvailabilityType.compareTo("mandatory") == 0) {
					// The update screen is optional on this path, so onError reports this code
					// with the option flag set.
					throw new ControllerException("MandatoryApplicationUpdateAvailable", AppContext.getInstance().getSettings().getUpdateScreen().getError("MandatoryApplicationUpdateAvailable").getText());
				} else {
					// The start goes on beneath the popup of the optional update.
					container.continueStartup();
					// onError does not single out this code, so it gets a plain error dialog.
					throw new ControllerException("OptionalApplicationUpdateAvailable", AppContext.getInstance().getSettings().getUpdateScreen().getError("OptionalApplicationUpdateAvailable").getText());
				}
			}
		}
	}



}
