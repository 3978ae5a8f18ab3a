package app.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.cyvevex.dp4mobile.common.models.config.form.Rgb;
import com.cyvevex.dp4mobile.common.models.config.form.TextStyle;

import app.motion.LayoutFactory;

/**
 * Builds the text views of the screens from the profile's text styles, and gives the padding of
 * the date and time pickers.
 */
public class TextViewFactory {

    private TextViewFactory() {
    }

    /**
     * A text view showing the text in the style's font, size (in scaled pixels), bold and italic
     * (carried by a StyledText), colour, underline and alignment.
     *
     * @param padding the view's padding, or null for none
     */
    public static TextView createTextView(Context context, String text, TextStyle style, Spacing padding) {
        TextView textView = new TextView(context);

        // Bold and italic combine into one style: both set gives BOLD | ITALIC. The typeface
        // itself is created NORMAL, and StyledText carries the style.
        int typefaceStyle = (style.isBold() ? Typeface.BOLD : 0) | (style.isItalic() ? Typeface.ITALIC : 0);
        // The profile gives sizes in sp, so they follow the user's font scale. For example, 14 sp
        // at a scaled density of 2.0 is 28 px.
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, style.getFontSize(),
                context.getResources().getDisplayMetrics());
        textView.setText(new StyledText(Typeface.create(style.getFontName(), Typeface.NORMAL),
                (text != null) ? text : "", typefaceStyle, textSize));

        Rgb color = style.getColor();
        // Color.rgb makes the text fully opaque, whatever alpha the profile's colour has.
        textView.setTextColor(Color.rgb(color.getRed(), color.getGreen(), color.getBlue()));
        if (style.isUnderlined())
            textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        textView.setGravity(getGravity(style));

        if (padding != null)
            Spacing.applyPadding(textView, padding);

        return textView;
    }

    /**
     * The horizontal gravity of the style's alignment. TextStyle keeps the alignment that the
     * profile's "align" gives: 1 centre, 8 right, 4 (or anything else) left.
     */
    public static int getGravity(TextStyle style) {
        // Any alignment other than 1 or 8 falls back to left.
        switch (style.getAlignment()) {
            case 1:
                return Gravity.CENTER_HORIZONTAL;
            case 8:
                return Gravity.RIGHT;
            default:
                return Gravity.LEFT;
        }
    }

    /**
     * The padding of the date picker: a scaled 8 above and below.
     */
    public static Spacing getDatePickerPadding() {
        return new Spacing(0, LayoutFactory.scaleByPercent(8), 0, LayoutFactory.scaleByPercent(8));
    }

    /**
     * The padding of the time picker: a scaled 8 above and below.
     */
    public static Spacing getTimePickerPadding() {
        return new Spacing(0, LayoutFactory.scaleByPercent(8), 0, LayoutFactory.scaleByPercent(8));
    }
}
