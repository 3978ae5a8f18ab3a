/*
 * Turns one FormatSpec into a Label whose text comes from the spec, reversed when the spec says
 * so. Its style starts as a copy of the Dynamic's style, and the spec's alignment, bold, color and
 * italic settings then override it. Overrides only add to the inherited style: a spec that is not
 * bold or italic, or whose codes are unknown, leaves the inherited value in place.
 */
package com.cyvevex.dp4mobile.common.models.view;

import sdk.text.format.spec.FormatSpec;
import com.cyvevex.dp4mobile.common.models.config.form.Dynamic;
import com.cyvevex.dp4mobile.common.models.config.form.Label;
import com.cyvevex.dp4mobile.common.models.config.form.Rgb;
import com.cyvevex.dp4mobile.common.models.config.form.TextStyle;

public class FormattedTextBuilder {

	public static Label buildStyledText(
			FormatSpec formatInstruction,
			Dynamic model) {
		String text;

		// Reverses the text one char at a time from the end, so "abc" becomes "cba".
		if (formatInstruction.isReversed()) {
			StringBuffer reverse = new StringBuffer();
			String rawText = formatInstruction.getText();
			for (int j = 0; j < rawText.length(); j++) {
				reverse.append(rawText.charAt(rawText.length() - 1 - j));
			}
			text = reverse.toString();
		} else {
			text = formatInstruction.getText();
		}

		// The Label gets its text now and its style only after every override is applied.
		Label staticText = new Label(text);

		// Must inherit form's text style
		TextStyle style = new TextStyle();
		// Overrides below go to this new TextStyle, not to the object model.getStyle() returns.
		style.copyFrom(model.getStyle());

		applyAlignment(style, formatInstruction);

		// If formatted text is bold, apply over Dynamic's
		if (formatInstruction.isBold()) {
			// Only ever sets true, so the spec can add bold but never clear an inherited bold.
			style.setBold(formatInstruction.isBold());
		}

		applyColor(style, formatInstruction);

		// If formatted text is italic, apply over Dynamic's
		if (formatInstruction.isItalic()) {
			// As with bold, italic can be added here but never removed.
			style.setItalic(formatInstruction.isItalic());
		}

		staticText.setStyle(style);

		return staticText;
	}

	private static void applyAlignment(
			TextStyle style,
			FormatSpec formatInstruction) {

		// Spacing codes map L to 4, C to 1 and D to 8; any other code keeps the inherited alignment.
		switch (formatInstruction.getSpacingCode()) {
		// These are the numbers TextRun documents as left 4, center 1 and right 8.
		case 'L':
			style.setAlignment(4);
			break;
		case 'C':
			style.setAlignment(1);
			break;
		case 'D':
			style.setAlignment(8);
			break;
		default:
			break;
		}
	}

	private static void applyColor(
			TextStyle style,
			FormatSpec formatInstruction) {

		// R, G, B and K give pure red, green, blue and black on a 0–255 scale, for example 'R'
		// gives (255, 0, 0). Any other code keeps the inherited color.
		switch (formatInstruction.getColorCode()) {
		case 'R':
			style.setColor(new Rgb(255, 0, 0));
			break;

		case 'G':
			style.setColor(new Rgb(0, 255, 0));
			break;

		case 'B':
			style.setColor(new Rgb(0, 0, 255));
			break;

		case 'K':
			style.setColor(new Rgb(0, 0, 0));
			break;

		default:
			break;
		}
	}
}
