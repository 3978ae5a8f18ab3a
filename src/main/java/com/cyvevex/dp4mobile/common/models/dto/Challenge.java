package com.cyvevex.dp4mobile.common.models.dto;

import com.cyvevex.dp4mobile.common.models.config.form.Hint;

/**
 * A menu entry, whose option id and header colours come from BaseModel. retryable is stored but has no
 * getter.
 */
public class Challenge extends BaseModel {

	private final Hint menuItem;

	private final boolean required, retryable;

	/**
	 * Defaults retryable to false; the two-argument form also defaults required to false.
	 */
	public Challenge(Hint menuItem, int optionId, boolean required) {
		this(menuItem, optionId, required, false);
	}

	public Challenge(Hint menuItem, int optionId) {
		this(menuItem, optionId, false);
	}

	public Challenge(Hint menuItem, int optionId, boolean required, boolean retryable) {
		super(optionId);
		this.menuItem = menuItem;
		this.required = required;
		this.retryable = retryable;
	}

	public Hint getMenuItem() {
		return this.menuItem;
	}

	public boolean getRequired() {
		return this.required;
	}
}
