package com.cyvevex.dp4mobile.common.models.dto;

import com.cyvevex.dp4mobile.common.managers.AppContext;
import com.cyvevex.dp4mobile.common.models.config.form.AlphaColor;
import com.cyvevex.dp4mobile.common.models.config.form.Rgb;

/**
 * Reads the header background and title colours of the profile's layout at construction, so
 * AppContext must already hold the profile when any subclass is created.
 */
public abstract class BaseModel implements Payload {

	private final AlphaColor headerBackgroundColor;

	private final Rgb headerTitleColor;

	private final int optionId;

	public BaseModel(int optionId) {
		this.optionId = optionId;
		this.headerBackgroundColor = AppContext.getConfiguration().getLayout().getHeaderBackgroundColor();
		this.headerTitleColor = AppContext.getConfiguration().getLayout().getHeaderTitleColor();
	}
	
	public Rgb getHeaderTitleColor() {
		return this.headerTitleColor;
	}

	public int getOptionId() {
		return this.optionId;
	}

	public AlphaColor getHeaderBackgroundColor() {
		return this.headerBackgroundColor;
	}

}
