/*
 * Bundles a Message header with a list of Pair parts; both references are stored as given and
 * returned as they are.
 */
package com.cyvevex.dp4mobile.common.models.dto;

import java.util.List;

public class Envelope implements Payload {

	private final Message header;

	private final List<Pair> parts;

	public Envelope(Message header, List<Pair> parts) {
		this.header = header;
		this.parts = parts;
	}

	public List<Pair> getParts() {
		return this.parts;
	}

	public Message getHeader() {
		return this.header;
	}

}
