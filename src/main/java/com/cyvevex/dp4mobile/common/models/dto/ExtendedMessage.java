package com.cyvevex.dp4mobile.common.models.dto;

import com.cyvevex.dp4mobile.common.models.config.form.Label;
import com.cyvevex.dp4mobile.common.models.config.form.Rgb;

/**
 * Message that adds an int code and an Rgb payload; it never carries a value, so hasValue is
 * false.
 */
public class ExtendedMessage extends Message {

	private final int code;

	private final Rgb payload;

	public ExtendedMessage(String name, Label tag, int code, Rgb payload) {
		super(name, tag);
		this.code = code;
		this.payload = payload;
	}

	public Rgb getPayload() {
		return this.payload;
	}

	public int getCode() {
		return this.code;
	}

}
