package com.cyvevex.dp4mobile.common.exceptions;

/**
 * Raised when an activation record (FAD) can't be parsed; errorCode is the SDK's return code.
 */
public class FadParseException extends Exception {

	public int errorCode;

	public FadParseException(int errorCode) {
		// The message holds only the code; errorCode stays public and can be changed.
		super("ErrorCode=" + errorCode);
		this.errorCode = errorCode;
	}
}
