package com.cyvevex.dp4mobile.common.models.dto;

import com.cyvevex.dp4mobile.common.models.config.form.Label;

/**
 * hasValue is fixed at construction and is true exactly when a non-null value was given.
 */
public class Message implements Payload {

	private final String name;

	private final boolean hasValue;

	private final String value;

	private final Label tag;

	public Message(String name, Label tag) {
		this(name, tag, null);
	}

	public Message(String name, Label tag, String value) {
		this.name = name;
		this.tag = tag;
		this.hasValue = value != null;
		this.value = value;
	}

	public String getValue() {
		return this.value;
	}

	public String getName() {
		return this.name;
	}

	public Label getTag() {
		return this.tag;
	}

	public boolean getHasValue() {
		return this.hasValue;
	}

}
