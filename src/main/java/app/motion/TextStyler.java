package app.motion;

import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvevex.dp4mobile.common.models.config.form.TextStyle;

import app.ui.view.TextViewFactory;

/**
 * Places a text view in its parent by the alignment of its text style.
 */
public class TextStyler {

    private TextStyler() {
    }

    /**
     * Gives the text view, already added to a LinearLayout, the layout gravity of the style's
     * alignment; a view in any other parent is left as it is.
     */
    public static void applyStyle(TextView textView, TextStyle style) {
        // A view that is not yet in a parent has null params, so instanceof is false and the view
        // is left unchanged.
        ViewGroup.LayoutParams params = textView.getLayoutParams();
        if (params instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) params).gravity = TextViewFactory.getGravity(style);
            // Setting the params again makes the view lay itself out anew, so the changed gravity
            // takes effect.
            textView.setLayoutParams(params);
        }
    }
}
