/*
 * A span that sets the typeface, and optionally the style and size, on the paint. It is applied
 * both when measuring and when drawing, so line layout matches the rendered glyphs.
 */
package app.ui.view;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

public class TypefaceSpan extends MetricAffectingSpan {

    private final Typeface typeface;
    private final Integer style;
    private final Float textSize;


    public TypefaceSpan(Typeface typeface, Integer style, Float textSize) {
        this.typeface = typeface;
        this.style = style;
        this.textSize = textSize;
    }

    /**
     * A null style keeps the typeface as given; otherwise Typeface.create derives the styled
     * variant, such as Typeface.BOLD. textSize is in pixels, and when it is null the paint keeps
     * its size.
     */
    private void applyStyle(TextPaint paint) {

        if (style != null) {
            paint.setTypeface(Typeface.create(typeface, style));
        } else {
            paint.setTypeface(typeface);
        }

        if (textSize != null) {
            paint.setTextSize(textSize);
        }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        applyStyle(ds);
    }

    @Override
    public void updateMeasureState(TextPaint p) {
        applyStyle(p);
    }
}
