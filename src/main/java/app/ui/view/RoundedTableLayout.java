/*
 * A TableLayout that paints a rounded outline in the given stroke color around its children. It
 * also offers a state-based background whose color shows only while the view is focused or
 * pressed. Subclasses such as CommandRow pass the corner radius and stroke color to the
 * constructor, then call createBackground and setPaddingWithSpacing while building their content.
 */
package app.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.TableLayout;

import com.cyvevex.digipass.mobile.android.core.ErrorReporter;
import com.cyvevex.dp4mobile.common.models.config.form.AlphaColor;
import com.cyvevex.dp4mobile.common.models.config.form.Rgb;

import app.ui.config.ThemeValues;

public class RoundedTableLayout extends TableLayout implements ThemeValues {

  private Paint strokePaint;
  private Paint fillPaint;

  private final int cornerRadius;


  public RoundedTableLayout(Context context, int cornerRadius, Rgb strokeColor) {
    super(context);

    this.cornerRadius = cornerRadius;

    this.fillPaint = new Paint();
    // Alpha 0 makes the fill invisible, so only the outline shows.
    this.fillPaint.setAlpha(0);
    this.fillPaint.setAntiAlias(true);

    this.strokePaint = new Paint();

    this.strokePaint.setColor(Color.rgb(strokeColor.getRed(), strokeColor.getGreen(), strokeColor.getBlue()));
    this.strokePaint.setAlpha(255);
    this.strokePaint.setAntiAlias(true);
    // With the default stroke width of 0, the outline is drawn as a one-pixel hairline.
    this.strokePaint.setStyle(Paint.Style.STROKE);

    this.setFilterTouchesWhenObscured(true);
  }

  /**
   * Focused but not pressed, or pressed, shows the given ARGB color; any other state is
   * transparent. StateListDrawable takes the first matching entry, so the empty catch-all must
   * stay last. The minus sign means the state must be absent.
   */
  protected StateListDrawable createBackground(AlphaColor color) {

    int alpha = color.getAlpha();
    int blue = color.getBlue();
    int green = color.getGreen();
    int red = color.getRed();

    ColorDrawable transparent = new ColorDrawable(RoundedTableLayout.TRANSPARENT_COLOR);

    ColorDrawable focused = new ColorDrawable(Color.argb(alpha, red, green, blue));
    ColorDrawable pressed = new ColorDrawable(Color.argb(alpha, red, green, blue));

    StateListDrawable sld = new StateListDrawable();

    sld.addState(new int[]{android.R.attr.state_focused, -android.R.attr.state_pressed}, focused);
    sld.addState(new int[]{android.R.attr.state_pressed}, pressed);
    sld.addState(new int[]{}, transparent);

    return sld;
  }

  @Override
  protected void dispatchDraw(Canvas canvas) {
    try {
      RectF rect = new RectF();
      rect.set(
          0,
          0,
          this.getMeasuredWidth(),
          this.getMeasuredHeight());

      canvas.drawRoundRect(rect, this.cornerRadius, this.cornerRadius, this.fillPaint);

      canvas.drawRoundRect(rect, this.cornerRadius, this.cornerRadius, this.strokePaint);

      super.dispatchDraw(canvas);

    } catch (Exception th) {
      ErrorReporter.showError(th);
    }
  }

  public void setPaddingWithSpacing(Spacing spacing){
    Spacing.applyPadding(this, spacing);
  }
}
