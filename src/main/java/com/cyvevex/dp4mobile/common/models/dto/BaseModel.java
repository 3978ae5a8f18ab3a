package com.cyvevex.dp4mobile.common.models.dto;

import com.cyvevex.dp4mobile.common.managers.AppContext;
import com.cyvevex.dp4mobile.common.models.config.form.AlphaColor;
import com.cyvevex.dp4mobile.common.models.config.form.Rgb;

/**
 * Reads profile and settings (the header background and title colours of the profile's layout) at
 * construction, so AppContext must already hold the profile when any subclass is created.
 */
public abstract class BaseModel implements Payload {

	private final AlphaColor profile;

	private final Rgb settings;

	private final int version;

	public BaseModel(int version) {
		this.version = version;
		this.profile = AppContext.getConfiguration().getLayout().getTitleColor();
		this.settings = AppContext.getConfiguration().getLayout().getBorderColor();
	}
	
	public Rgb getSettings() {
		return this.settings;
	}

	public int getVersion() {
		return this.version;
	}

	public AlphaColor getProfile() {
		return this.profile;
	}

}
