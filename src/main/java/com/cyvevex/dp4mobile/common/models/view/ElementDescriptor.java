/*
 * Mutable holder for an element's display settings: text, text styles, colors, flags, priority and
 * kind, plus two lists filled one entry at a time. The two lists stay null until their first add,
 * so their getters return null, not an empty list, for a descriptor that never received one.
 * Booleans start false and ints start at 0 until set, so a new descriptor reads as hidden,
 * disabled and not cancelable.
 */
package com.cyvevex.dp4mobile.common.models.view;

import com.cyvevex.dp4mobile.common.models.config.form.AlphaColor;
import com.cyvevex.dp4mobile.common.models.config.form.Rgb;
import com.cyvevex.dp4mobile.common.models.config.form.TextStyle;
import com.cyvevex.dp4mobile.common.models.dto.Payload;
import com.cyvevex.dp4mobile.common.models.dto.Slot;

import java.util.ArrayList;
import java.util.List;

public class ElementDescriptor {

	private AlphaColor alignment;

	private boolean cancelable;

	private String label;

	private String tooltip;

	private TextStyle header;

	private TextStyle footer;

	private TextStyle trailing;

	private TextStyle leading;

	/**
	 * Created on the first addContentItem call and grows without limit.
	 */
	private List<Payload> contentItems;

	/**
	 * Created on the first addButton call; addButton keeps it at two entries or fewer.
	 */
	private List<Slot> buttons;

	private String background;

	private String title;

	private Rgb backgroundColor;

	private Rgb foregroundColor;

	private boolean visible;

	private boolean enabled;

	private int priority;

	private int kind;

	public void setTrailing(TextStyle trailing) {
		this.trailing = trailing;
	}

	/**
	 * @param priority
	 *            the priority to set
	 */
	public void setPriority(int priority) {
		this.priority = priority;
	}

	/**
	 * @param enabled
	 *            the enabled to set
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * @param background
	 *            the background image to set
	 */
	public void setBackground(String background) {
		this.background = background;
	}

	/**
	 * @param title
	 *            the title to set
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	public void setAlignment(AlphaColor alignment) {
		this.alignment = alignment;
	}

	public void setBackgroundColor(Rgb color) {
		backgroundColor = color;
	}

	public void setHeader(TextStyle header) {
		this.header = header;
	}

	public void setKind(int kind) {
		this.kind = kind;
	}

	/**
	 * The list is created before the size check, so the first call always succeeds. The third call
	 * throws IllegalStateException before adding, which leaves the list at two. A null button is
	 * stored and counts toward the limit.
	 */
	public void addButton(Slot button) {
		if (buttons == null) {
			buttons = new ArrayList<Slot>();
		}
		if (buttons.size() == 2) {
			throw new IllegalStateException("too many command added inside descriptor");
		}
		buttons.add(button);
	}

	/**
	 * No size limit applies here, unlike addButton; null items are stored as given.
	 */
	public void addContentItem(Payload item) {
		if (contentItems == null) {
			contentItems = new ArrayList<Payload>();
		}
		contentItems.add(item);
	}

	public boolean isEnabled() {
		return enabled;
	}

	public String getLabel() {
		return label;
	}

	public Rgb getForegroundColor() {
		return foregroundColor;
	}

	public String getTooltip() {
		return tooltip;
	}

	public TextStyle getLeading() {
		return leading;
	}

	/**
	 * Returns the stored list, not a copy, or null if no button was ever added; entries added
	 * through this reference skip the two-button check.
	 */
	public List<Slot> getButtons() {
		return buttons;
	}

	/**
	 * Returns the stored list itself, or null when addContentItem was never called.
	 */
	public List<Payload> getContentItems() {
		return contentItems;
	}

	public TextStyle getFooter() {
		return footer;
	}

	public int getPriority() {
		return priority;
	}

	public String getBackground() {
		return background;
	}

	public String getTitle() {
		return title;
	}

	public AlphaColor getAlignment() {
		return alignment;
	}

	public Rgb getBackgroundColor() {
		return backgroundColor;
	}

	public TextStyle getHeader() {
		return header;
	}

	public int getKind() {
		return kind;
	}

	public boolean isCancelable() {
		return cancelable;
	}

	public boolean isVisible() {
		return visible;
	}

	/**
	 * @param cancelable
	 *            the cancelable to set
	 */
	public void setCancelable(boolean cancelable) {
		this.cancelable = cancelable;
	}

	/**
	 * @param key
	 *            the key to set
	 */
	public void setLabel(String key) {
		// The argument is stored as the label, the value getLabel returns.
		this.label = key;
	}

	/**
	 * @param color
	 *            the foreground color to set
	 */
	public void setForegroundColor(Rgb color) {
		this.foregroundColor = color;
	}

	/**
	 * @param tooltip
	 *            the tooltip to set
	 */
	public void setTooltip(String tooltip) {
		this.tooltip = tooltip;
	}

	/**
	 * @param leading
	 *            the leading to set
	 */
	public void setLeading(TextStyle leading) {
		this.leading = leading;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/**
	 * @param footer
	 *            the footer to set
	 */
	public void setFooter(TextStyle footer) {
		this.footer = footer;
	}

}
