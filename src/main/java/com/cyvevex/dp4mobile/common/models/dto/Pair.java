/*
 * Holds two Labels, first and second, as one payload; the constructor does no null check on
 * either.
 */
package com.cyvevex.dp4mobile.common.models.dto;

import com.cyvevex.dp4mobile.common.models.config.form.Label;

public class Pair implements Payload {

	private final Label first, second;

	public Pair(Label first, Label second) {
		this.first = first;
		this.second = second;
	}

	public Label getFirst() {
		return this.first;
	}

	public Label getSecond() {
		return this.second;
	}

}
