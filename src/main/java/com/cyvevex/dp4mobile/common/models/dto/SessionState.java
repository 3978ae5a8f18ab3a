package com.cyvevex.dp4mobile.common.models.dto;

import com.cyvevex.dp4mobile.common.models.config.form.Field;

/**
 * Snapshot of one session. Only the six-argument constructor can set closed; the others always
 * leave it false.
 */
public class SessionState implements Payload {

	private final int sessionId;

	private final Field device;

	private final int limit;

	private final String label;

	private final boolean locked, enabled, remembered;

	private boolean closed;

	/**
	 * Short form: remembered is false and label is null.
	 */
	public SessionState(int sessionId, Field device, int limit, boolean locked, boolean enabled) {
		this(sessionId, device, limit, locked, enabled, false, null);
	}

	public SessionState(int sessionId, Field device, int limit, boolean locked, boolean enabled, boolean remembered, String label) {
		this.sessionId = sessionId;
		this.device = device;
		this.label = label;
		this.limit = limit;
		this.locked = locked;
		this.enabled = enabled;
		this.remembered = remembered;
		this.closed = false;
	}

	/**
	 * Delegates with remembered false and label null, then overrides closed, which the delegate
	 * has reset to false.
	 */
	public SessionState(int sessionId, Field device, int limit, boolean locked, boolean enabled, boolean closed) {
		this(sessionId, device, limit, locked, enabled, false, null);
		this.closed = closed;
	}

	public Field getDevice() {
		return this.device;
	}

	public int getSessionId() {
		return this.sessionId;
	}

	public int getLimit() {
		return this.limit;
	}

	public String getLabel() {
		return this.label;
	}

	public boolean getRemembered() {
		return this.remembered;
	}

	public boolean getLocked() {
		return this.locked;
	}

	public boolean getEnabled() {
		return this.enabled;
	}
	
	public boolean getClosed() {
		return this.closed;
	}
}
