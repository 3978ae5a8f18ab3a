package com.cyvevex.dp4mobile.common.exceptions;

import com.cyvevex.dp4mobile.common.models.pair.KeyValuePair;

/**
 * Error raised by the controllers: a code naming the error (the key of the form's error table)
 * and the message to show to the user.
 */
public class ControllerException extends Exception {

	private final String code;

	public ControllerException(String message) {
		this(null, message, null);
	}

	public ControllerException(String message, Throwable cause) {
		this(null, message, cause);
	}

	public ControllerException(String code, String message) {
		this(code, message, null);
	}

	public ControllerException(String code, String message, Throwable cause) {
		super(message, cause);
		// A null code becomes empty, so getCode and getDetails never return null.
		this.code = code != null ? code : "";
	}

	/**
	 * Built from a (code, message) pair.
	 */
	public ControllerException(KeyValuePair error) {
		// error must not be null; its key becomes the code and its value the message.
		this(error.getKey(), error.getValue(), null);
	}

	public ControllerException(KeyValuePair error, Throwable cause) {
		this(error.getKey(), error.getValue(), cause);
	}

	/**
	 * The code of the error; empty when the exception was built from a message alone.
	 */
	public String getCode() {
		return code;
	}

	/**
	 * The details shown beside the message: the error code.
	 */
	public String getDetails() {
		// The same value as getCode; empty when no code was given.
		return code;
	}
}
