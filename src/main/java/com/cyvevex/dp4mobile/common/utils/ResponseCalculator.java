package com.cyvevex.dp4mobile.common.utils;

import com.cyvevex.digipass.sdk.utils.utilities.b_2;
import com.cyvevex.digipass.sdk.utils.utilities.d_2;
import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.managers.DigipassAuthManager;

public class ResponseCalculator
{
	/**
	 * Both inputs are decoded with b_2.o; a non-zero result code turns into ControllerException.
	 */
	public static String computeResponse( String challenge, String authenticator ) throws ControllerException {

		d_2 result = b_2.k(b_2.o(challenge), b_2.o(authenticator));

		if (result.b() != 0)
		{
			throw new ControllerException(DigipassAuthManager.buildResultFromCode(result.b()));
		}

		return b_2.e(result.a());
	}
}
