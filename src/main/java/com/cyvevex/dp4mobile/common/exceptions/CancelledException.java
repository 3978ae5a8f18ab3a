package com.cyvevex.dp4mobile.common.exceptions;

/**
 * Raised when a flow has to stop without reporting an error: the user cancelled, or the error was
 * already shown.
 */
public class CancelledException extends Exception {

	public CancelledException() {
		// No message: the flow stops without an error to show.
		super();
	}
}
