package com.cyvevex.dp4mobile.common.models.dto;

import com.cyvevex.dp4mobile.common.models.config.form.Hint;

/**
 * Challenge whose layout profile and settings come from BaseModel. retryable is stored but has no
 * getter.
 */
public class Challenge extends BaseModel {

	private final Hint challengeType;

	private final boolean required, retryable;

	/**
	 * Defaults retryable to false; the two-argument form also defaults required to false.
	 */
	public Challenge(Hint challengeType, int version, boolean required) {
		this(challengeType, version, required, false);
	}

	public Challenge(Hint challengeType, int version) {
		this(challengeType, version, false);
	}

	public Challenge(Hint challengeType, int version, boolean required, boolean retryable) {
		super(version);
		this.challengeType = challengeType;
		this.required = required;
		this.retryable = retryable;
	}

	public Hint getChallengeType() {
		return this.challengeType;
	}

	public boolean getRequired() {
		return this.required;
	}
}
