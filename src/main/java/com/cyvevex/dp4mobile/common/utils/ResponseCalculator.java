/*
 * Unmasks a hex challenge with a hex authenticator through CryptoUtil and returns the output as
 * hex.
 */
package com.cyvevex.dp4mobile.common.utils;

import com.cyvevex.digipass.sdk.utils.utilities.CryptoUtil;
import com.cyvevex.digipass.sdk.utils.utilities.CryptoResult;
import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.managers.DigipassAuthManager;

public class ResponseCalculator
{
	/**
	 * Both inputs are decoded with CryptoUtil.hexToBytes; a non-zero result code turns into ControllerException.
	 */
	public static String computeResponse( String challenge, String authenticator ) throws ControllerException {

		CryptoResult result = CryptoUtil.unmask(CryptoUtil.hexToBytes(challenge), CryptoUtil.hexToBytes(authenticator));

		if (result.getReturnCode() != 0)
		{
			throw new ControllerException(DigipassAuthManager.buildResultFromCode(result.getReturnCode()));
		}

		// Reached only when the return code is 0, so the output is taken only from a result that
		// reported no error.
		return CryptoUtil.bytesToHex(result.getOutput());
	}
}
