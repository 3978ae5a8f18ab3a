package com.cyvevex.dp4mobile.common.models.dto;

import com.cyvevex.dp4mobile.common.models.config.form.Button;

/**
 * Pairs a Button with its option id. Only the three-argument constructor sets active; nothing here
 * changes it later.
 */
public class Slot {

	private final Button button;

	private final int optionId;

	private boolean active;

	public Slot(Button button, int optionId, boolean active) {
		super();
		this.button = button;
		this.optionId = optionId;
		this.active = active;
	}

	public Slot(Button button, int optionId) {
		this(button, optionId, false);
	}

	public Button getButton() {
		return this.button;
	}

	public int getOptionId() {
		return this.optionId;
	}

	public boolean getActive() {
		return this.active;
	}

}
