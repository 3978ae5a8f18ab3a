/*
 * A named, labelled payload with an optional String value; hasValue records at construction
 * whether that value was non-null.
 */
package com.cyvevex.dp4mobile.common.models.dto;

import com.cyvevex.dp4mobile.common.models.config.form.Label;

public class Message implements Payload {

	private final String name;

	private final boolean hasValue;

	private final String value;

	private final Label label;

	/**
	 * Leaves the value null, so getHasValue returns false.
	 */
	public Message(String name, Label label) {
		this(name, label, null);
	}

	public Message(String name, Label label, String value) {
		this.name = name;
		this.label = label;
		// An empty string still counts as a value; only null clears hasValue.
		this.hasValue = value != null;
		this.value = value;
	}

	public String getValue() {
		return this.value;
	}

	public String getName() {
		return this.name;
	}

	public Label getLabel() {
		return this.label;
	}

	public boolean getHasValue() {
		return this.hasValue;
	}

}
