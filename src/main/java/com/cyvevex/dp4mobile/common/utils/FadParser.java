/*
 * Decodes a record through the SDK's service session and exposes the decoded fields through
 * read-only accessors. Each constructor builds the ServiceResult once: from raw bytes, from a hex
 * string that decodeHeader validates and cuts to length, or from a transaction's static and
 * dynamic vectors. A non-zero SDK return code becomes a ControllerException, thrown out of the
 * constructor. The static helpers validate the hex string and pull out the digits without opening
 * a session.
 */
package com.cyvevex.dp4mobile.common.utils;

import com.cyvevex.digipass.sdk.utils.utilities.CryptoUtil;
import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.exceptions.FadParseException;
import com.cyvevex.dp4mobile.common.managers.DigipassAuthManager;
import com.cyvevex.dp4mobile.common.models.transaction.TransactionData;
import lombok.SneakyThrows;
import app.sdk.SdkBridge;
import app.sdk.result.ServiceResult;

public class FadParser
{
	private ServiceResult result;

	public FadParser(byte[] card)
	{
		result = decodeResponse(card, null);
	}

	public FadParser(String fad) throws FadParseException
	{
		result = decodeResponse(FadParser.decodeHeader(fad), null);
	}

	public FadParser(TransactionData response)
	{
		result = decodeResponse(response.getStaticVector(), response.getDynamicVector());
	}

	@SneakyThrows
	private ServiceResult decodeResponse(byte[] card, byte[] response)
	{
		ServiceResult result = SdkBridge.createServiceSession(card, response);
		if (result.getReturnCode() != 0)
		{
			throw new ControllerException(DigipassAuthManager.buildResultFromCode(result.getReturnCode()));
		}
		return result;
	}

	/**
	 * Linear search over the data field specs; it returns the first spec with this index, or null
	 * when none matches.
	 */
	public ServiceResult.DataFieldSpec findRecord(int reference)
	{
		for (ServiceResult.DataFieldSpec spec : result.getDataFieldSpecs())
		{
			if (spec.getIndex() == reference)
				return spec;
		}
		return null;
	}

	public byte[] getData()
	{
		return result.getData();
	}

	public byte getFlags()
	{
		return result.getFlags();
	}

	public int getLength()
	{
		return result.getLength();
	}

	public int getCount()
	{
		return result.getCount();
	}

	public byte getSequenceNumber()
	{
		return result.getSequenceNumber();
	}

	public String getLabel()
	{
		return result.getSerialNumber();
	}

	public byte getCode()
	{
		return result.getCode();
	}

	public boolean isLocked()
	{
		return result.isLocked();
	}

	public boolean isSecure()
	{
		return result.isSecure();
	}

	public boolean isMarked()
	{
		return result.isMarked();
	}

	public boolean isSealed()
	{
		byte stage = result.getStage();
		return stage == 2;
	}

	public boolean isOpen()
	{
		byte stage = result.getStage();
		return stage == 0;
	}

	public boolean isReady()
	{
		return result.isReady();
	}

	public boolean isExpired()
	{
		return result.isExpired();
	}

	public boolean isFinal()
	{
		byte stage = result.getStage();
		return stage == 4;
	}

	public boolean isLocal()
	{
		return result.isLocal();
	}

	public boolean isRemote()
	{
		return result.isRemote();
	}

	/**
	 * Stages 1 and 3 both count as pending; together with isOpen (0), isSealed (2) and isFinal (4)
	 * this covers stages 0 to 4, and any other stage makes all four false.
	 */
	public boolean isPending()
	{
		byte stage = result.getStage();
		return stage == 1 || stage == 3;
	}

	/**
	 * Format versions up to 7 use the short layout that validateFormat checks against fixed
	 * lengths.
	 */
	public boolean isShort()
	{
		return result.getFormatVersion() <= 7;
	}

	public static byte[] decodeHeader(String input) throws FadParseException
	{
		FadParser.validateFormat(input);

		// Short formats use a fixed 56-byte block, which is 112 hex characters.
		int delta = 56;
		byte version = (byte) (input.charAt(3) - '0');
		// From version 8 on, bytes 2 and 3 form a big-endian length, and 4 is added for the first
		// four bytes; for example, bytes 00 64 give 4 + 100 = 104 bytes, or 208 hex characters.
		if (version >= 8)
		{
			byte[] header = CryptoUtil.hexToBytes(input.substring(0, 8));
			delta = 4 + ((header[2] & 0xff) << 8) + (header[3] & 0xff);
		}
		int length = input.length();
		// Two hex characters per byte; any characters beyond checkLength are dropped.
		int checkLength = delta * 2;

		if (length < checkLength)
		{
			throw new FadParseException(-4018);
		}
		return CryptoUtil.hexToBytes(input.substring(0, checkLength));
	}

	private static void validateFormat(String input) throws FadParseException
	{
		if (input == null)
			throw new FadParseException(-4017);
		if (!CryptoUtil.isHexString(input))
			throw new FadParseException(-4019);

		int length = input.length();
		if (length <= 4)
			throw new FadParseException(-4018);

		// The fourth character is read as a decimal digit; hex letters give values above 7, so
		// they take the long branch.
		byte format = (byte) (input.charAt(3) - '0');
		if (format <= 7)
		{
			// Short formats accept only these four exact hex lengths.
			if (length != 142 && length != 146 && length != 158 && length != 166)
			{
				throw new FadParseException(-4018);
			}
		}
		else
		{
			// Long formats accept from 205 to 1738 hex characters, inclusive.
			if (length < 205 || length > 1738)
			{
				throw new FadParseException(-4018);
			}
		}
	}

	public static String extractDigits(String fad) throws FadParseException
	{
		byte[] header = decodeHeader(fad);

		// The second header byte decides whether the digits are interleaved
		// and, by extension, how many characters are read.
		byte digits = header[1];
		int step, origin, length;
		// For example, header[1] = 5 gives step 2, origin 1 and length 14, so the characters at
		// offsets 1, 3, ..., 13 after the header are taken; header[1] = 9 gives step 1, origin 0
		// and the next 7 characters.
		step = ( digits <= 7 ) ? 2 : 1;
		origin = ( digits <= 7 ) ? 1 : 0;
		length = step * 7;

		// The header's length in hex marks where the digit area starts; the check below keeps the
		// substring in bounds.
		int headerDigitCount = 2 * header.length;
		if (fad.length() < headerDigitCount + length)
		{
			throw new FadParseException(-4018);
		}
		String highlight = fad.substring(headerDigitCount, headerDigitCount + length);
		StringBuffer digit = new StringBuffer();

		// Always yields 7 characters, because i runs 0, step, 2*step and so on while it stays
		// below 7*step.
		for (int i = 0; i < length; i += step)
		{
			digit.append(highlight.charAt(origin + i));
		}
		return digit.toString();
	}
}
