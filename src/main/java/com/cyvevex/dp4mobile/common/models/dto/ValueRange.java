package com.cyvevex.dp4mobile.common.models.dto;

import com.cyvevex.dp4mobile.common.models.config.form.Button;

/**
 * Common payload for a pair of Button endpoints, each with its own int value; the constructor
 * does no ordering or range check.
 */
public class ValueRange implements Payload {

	private final int fromValue, toValue;

	private final Button from, to;

	public ValueRange(Button from, int fromValue, Button to, int toValue) {
		this.from = from;
		this.fromValue = fromValue;
		this.to = to;
		this.toValue = toValue;
	}

	public Button getFrom() {
		return this.from;
	}

	public int getFromValue() {
		return this.fromValue;
	}

	public Button getTo() {
		return this.to;
	}

	public int getToValue() {
		return this.toValue;
	}

}
