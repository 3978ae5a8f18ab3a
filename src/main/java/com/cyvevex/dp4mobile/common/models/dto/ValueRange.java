package com.cyvevex.dp4mobile.common.models.dto;

import com.cyvevex.dp4mobile.common.models.config.form.Button2;

/**
 * Common payload for a pair of Button2 endpoints, each with its own int value; the constructor
 * does no ordering or range check.
 */
public class ValueRange implements Payload {

	private final int fromValue, toValue;

	private final Button2 from, to;

	public ValueRange(Button2 from, int fromValue, Button2 to, int toValue) {
		this.from = from;
		this.fromValue = fromValue;
		this.to = to;
		this.toValue = toValue;
	}

	public Button2 getFrom() {
		return this.from;
	}

	public int getFromValue() {
		return this.fromValue;
	}

	public Button2 getTo() {
		return this.to;
	}

	public int getToValue() {
		return this.toValue;
	}

}
