/*
 * Pairs a name with a TextStyle key; both fields are set only by the constructor, since the class
 * has no setters.
 */
package com.cyvevex.dp4mobile.common.models.dto;

import com.cyvevex.dp4mobile.common.models.config.form.TextStyle;

public class NamedKey implements Payload {

    private String name;
	private TextStyle key;

	public NamedKey(String name, TextStyle key) {
        this.name = name;
		this.key = key;
	}

    public String getName() {
        return this.name;
    }

	public TextStyle getKey() {
		return this.key;
	}

}
