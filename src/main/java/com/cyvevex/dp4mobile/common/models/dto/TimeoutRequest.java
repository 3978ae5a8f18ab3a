/*
 * A Message with a null name and no value that adds a timeout in milliseconds.
 */
package com.cyvevex.dp4mobile.common.models.dto;

import com.cyvevex.dp4mobile.common.models.config.form.Label;

public class TimeoutRequest extends Message {

	private final long timeoutMillis;

	public TimeoutRequest(Label label, long timeoutMillis) {
		super(null, label);
		this.timeoutMillis = timeoutMillis;
	}

	public long getTimeoutMillis() {
		return this.timeoutMillis;
	}

	/**
	 * Fixed at 10 for every request; it does not depend on timeoutMillis.
	 */
	public int getMaxRetries() {
		return 10;
	}

}
