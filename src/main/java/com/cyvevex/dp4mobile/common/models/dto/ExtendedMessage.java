package com.cyvevex.dp4mobile.common.models.dto;

import com.cyvevex.dp4mobile.common.models.config.form.Label;
import com.cyvevex.dp4mobile.common.models.config.form.Rgb;

/**
 * Message that adds an option id and an Rgb colour; it never carries a value, so hasValue is
 * false.
 */
public class ExtendedMessage extends Message {

	private final int optionId;

	private final Rgb color;

	public ExtendedMessage(String name, Label label, int optionId, Rgb color) {
		super(name, label);
		this.optionId = optionId;
		this.color = color;
	}

	public Rgb getColor() {
		return this.color;
	}

	public int getOptionId() {
		return this.optionId;
	}

}
