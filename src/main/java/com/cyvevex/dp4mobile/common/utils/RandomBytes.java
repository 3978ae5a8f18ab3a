/*
 * Supplies random bytes from one shared SecureRandom and checks the length layout of a field spec.
 */
package com.cyvevex.dp4mobile.common.utils;

import java.security.SecureRandom;
import app.sdk.result.ServiceResult;

public class RandomBytes
{
	private static SecureRandom random = new SecureRandom();

	public static byte[] generateBytes(int amount)
	{
		byte[] chunk = new byte[amount];
		random.nextBytes(chunk);
		return chunk;
	}

	/**
	 * True only when the spec has at least four fields, the first four each have a max length of
	 * 16, and every later field has a min length of 0; a null spec gives false.
	 */
	public static boolean isWellFormed(ServiceResult.DataFieldSpec spec)
	{
		if (spec == null || spec.getFieldCount() < 4)
			return false;

		byte count = spec.getFieldCount();
		byte[] maxLengths = spec.getMaxLengths();
		byte[] minLengths = spec.getMinLengths();

		for (int i = 0; i < count; ++i)
		{
			if (i <= 3)
			{
				if (maxLengths[i] != (byte) 16)
					return false;
			}
			else
			{
				if (minLengths[i] != 0)
				{
					return false;
				}
			}
		}
		return true;
	}
}
