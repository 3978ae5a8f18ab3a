package com.cyvevex.dp4mobile.common.models.dto;

import com.cyvevex.dp4mobile.common.models.config.help.HelpState;
import com.cyvevex.dp4mobile.common.models.config.form.AlphaColor;

/**
 * Takes the separator colour from the given HelpState; state must not be null.
 */
public class Wrapper implements Payload {

	private final AlphaColor color;

	public Wrapper(HelpState state) {
		this.color = state.getColor();
	}

	public AlphaColor getColor() {
		return this.color;
	}

}
