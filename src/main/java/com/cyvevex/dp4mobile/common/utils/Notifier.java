package com.cyvevex.dp4mobile.common.utils;

import com.cyvevex.dp4mobile.common.managers.AppContext;
import com.cyvevex.zaltenor.client.exceptions.ZALTENORException;
import zaltenor.crypto.ZaltenorCodec;

/**
 * Verification result as a boolean: any ZALTENORException gives false, while other exceptions still
 * propagate.
 */
public class Notifier
{
	public static boolean isChecksumValid(String code)
	{
		try
		{
			// The server response decides which verification rule applies.
			if (AppContext.getInstance().getServerResponse().isChecksumV1())
			{
				ZaltenorCodec.verifyCheckDigit(code);
			}
			else
			{
				ZaltenorCodec.verifyCheckDigitStrict(code);
			}
			return true;
		}
		catch (ZALTENORException de)
		{
			return false;
		}
	}
}
