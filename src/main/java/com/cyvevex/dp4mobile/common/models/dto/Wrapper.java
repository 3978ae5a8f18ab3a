package com.cyvevex.dp4mobile.common.models.dto;

import com.cyvevex.dp4mobile.common.models.config.help.HelpState;
import com.cyvevex.dp4mobile.common.models.config.form.AlphaColor;

/**
 * Takes the AlphaColor settings from the given HelpState; state must not be null.
 */
public class Wrapper implements Payload {

	private final AlphaColor settings;

	public Wrapper(HelpState state) {
		this.settings = state.getSettings();
	}

	public AlphaColor getRecord() {
		return this.settings;
	}

}
