package com.cyvevex.dp4mobile.common.models.dto;

import com.cyvevex.dp4mobile.common.models.config.form.Button;

/**
 * Pairs a Button with an index. Only the three-argument constructor sets active; nothing here
 * changes it later.
 */
public class Slot {

	private final Button item;

	private final int index;

	private boolean active;

	public Slot(Button item, int index, boolean active) {
		super();
		this.item = item;
		this.index = index;
		this.active = active;
	}

	public Slot(Button item, int index) {
		this(item, index, false);
	}

	public Button getItem() {
		return this.item;
	}

	public int getIndex() {
		return this.index;
	}

	public boolean getActive() {
		return this.active;
	}

}
