package com.cyvevex.dp4mobile.common.models.dto;

import com.cyvevex.dp4mobile.common.managers.AppContext;
import com.cyvevex.dp4mobile.common.models.config.form.AlphaColor;
import com.cyvevex.dp4mobile.common.models.config.form.Rgb;

/**
 * Reads profile and settings from the global session layout at construction, so AppContext must
 * already have a session and layout when any subclass is created.
 */
public abstract class BaseModel implements Payload {

	private final AlphaColor profile;

	private final Rgb settings;

	private final int version;

	public BaseModel(int version) {
		this.version = version;
		this.profile = AppContext.getInstance().getSession().getLayout().getProfile();
		this.settings = AppContext.getInstance().getSession().getLayout().getSettings();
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
