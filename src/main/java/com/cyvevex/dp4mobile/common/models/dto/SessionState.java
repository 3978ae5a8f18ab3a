package com.cyvevex.dp4mobile.common.models.dto;

import com.cyvevex.dp4mobile.common.models.config.form.Field;

/**
 * An entry of a screen. Only the six-argument constructor can set closed; the others always
 * leave it false.
 */
public class SessionState implements Payload {

	private final int id;

	private final Field field;

	private final int limit;

	private final String value;

	private final boolean secret, editable, scanned;

	private boolean closed;

	/**
	 * Short form: scanned is false and value is null.
	 */
	public SessionState(int id, Field field, int limit, boolean secret, boolean editable) {
		this(id, field, limit, secret, editable, false, null);
	}

	public SessionState(int id, Field field, int limit, boolean secret, boolean editable, boolean scanned, String value) {
		this.id = id;
		this.field = field;
		this.value = value;
		this.limit = limit;
		this.secret = secret;
		this.editable = editable;
		this.scanned = scanned;
		this.closed = false;
	}

	/**
	 * Delegates with scanned false and value null, then overrides closed, which the delegate
	 * has reset to false.
	 */
	public SessionState(int id, Field field, int limit, boolean secret, boolean editable, boolean closed) {
		this(id, field, limit, secret, editable, false, null);
		this.closed = closed;
	}

	public Field getField() {
		return this.field;
	}

	public int getId() {
		return this.id;
	}

	public int getLimit() {
		return this.limit;
	}

	public String getValue() {
		return this.value;
	}

	public boolean getScanned() {
		return this.scanned;
	}

	public boolean getSecret() {
		return this.secret;
	}

	public boolean getEditable() {
		return this.editable;
	}
	
	public boolean getClosed() {
		return this.closed;
	}
}
