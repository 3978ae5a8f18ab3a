/*
 * A SpannableString whose whole text carries one TypefaceSpan with the given typeface, optional
 * style and optional size.
 */
package app.ui.view;

import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;

public class StyledText extends SpannableString{


	public StyledText(Typeface typeface,
                      CharSequence text, Integer style, Float textSize) {
		super(text);
		// With INCLUSIVE_EXCLUSIVE, text inserted at the start would join the span but text at the
		// end would not.
		setSpan(new TypefaceSpan(typeface, style, textSize), 0, text.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
	}
}
