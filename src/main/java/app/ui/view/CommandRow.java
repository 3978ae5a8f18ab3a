/*
 * Builds one tappable row of a command list inside a RoundedTableLayout with a corner radius of 4
 * and the given stroke color. The first column holds an optional square icon loaded from the app
 * assets, and a stretching second column holds one or two text lines. The constructor sizes the
 * icon through computeImageSize, which works from screen height and orientation. The command id is
 * returned through HasCommandId.
 */
package app.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.cyvevex.digipass.sdk.utils.utilities.CryptoUtil;
import com.cyvevex.dp4mobile.common.models.config.form.AlphaColor;
import com.cyvevex.dp4mobile.common.models.config.form.Rgb;
import com.cyvevex.dp4mobile.common.models.config.form.TextStyle;

import app.motion.LayoutFactory;
import app.ui.motion.RowAnimator;

import java.io.IOException;
import java.io.InputStream;

public class CommandRow extends RoundedTableLayout implements HasCommandId {

  private int commandId;
  private int rowSize;
  private int imageSize;

  /**
   * Spacing in scaleByPercent units, taken off the per-row height.
   */
  private static int DEFAULT_SPACING_DP = 8;

  @SuppressLint("NewApi")
  public CommandRow(Context context, int commandId, String imageName, String text, TextStyle style, Spacing margin, Spacing padding, Spacing imagePadding, AssetManager assets, String line2, TextStyle style2, AlphaColor backgroundColor, Rgb strokeColor, DisplayMetrics metrics) {

    super(context, 4, strokeColor);

    this.commandId = commandId;

    this.setGravity(Gravity.CENTER_VERTICAL);

    if (CryptoUtil.isNullOrEmpty(imageName)) {

      // without an image, the row gets a larger vertical padding
      try {
        // The change is made on a clone so the caller's Spacing, possibly a shared ThemeValues
        // constant, keeps its values; for example, top 8 and bottom 8 become 24 and 24. If cloning
        // fails, the original padding is used.
        Spacing tmpSpacing = padding.clone();
        tmpSpacing.setTop(tmpSpacing.getTop() * 3);
        tmpSpacing.setBottom(tmpSpacing.getBottom() * 3);
        padding = tmpSpacing;
      } catch (CloneNotSupportedException ex) {
      }
    }

    this.setPaddingWithSpacing(padding);

    // setBackground exists only from API 16, so older devices use the older setter.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
      this.setBackgroundDrawable(this.createBackground(backgroundColor));
    } else {
      this.setBackground(this.createBackground(backgroundColor));
    }


    // The row takes focus and clicks from both keys and touch. Because it is not focusable in
    // touch mode, a tap fires the click at once instead of first taking focus.
    this.setFocusable(true);
    this.setClickable(true);
    this.setSelected(true);
    this.setFocusableInTouchMode(false);

    LinearLayout.LayoutParams tablelp = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT);

    tablelp.setMargins(margin.getLeft(),
        margin.getTop(),
        margin.getRight(),
        margin.getBottom());

    this.setLayoutParams(tablelp);

    final TableRow tableRow = new TableRow(context);
    tableRow.setGravity(Gravity.CENTER_VERTICAL);
    LinearLayout.LayoutParams trlp = new LinearLayout.LayoutParams(
        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    tableRow.setLayoutParams(trlp);

    // Column 0 holds the icon at its natural width, and column 1, the texts, takes the rest.
    this.setColumnStretchable(0, false);
    this.setColumnStretchable(1, true);

    final LinearLayout llImage;

    TextView tv;

    if (!CryptoUtil.isNullOrEmpty(imageName)) {

      llImage = new LinearLayout(context);

      final ImageView img = new ImageView(context);

      try {

        // Icons come from the images folder of the assets, and the stream is closed once the
        // drawable has decoded it.
        final InputStream istr = assets.open("images/" + imageName);

        final BitmapDrawable icon = new BitmapDrawable(context.getResources(), istr);
        istr.close();

        // Must run before scaling, since it sets imageSize.
        this.computeImageSize(metrics);

        Bitmap bmp = icon.getBitmap();

        // The bitmap is resized to a square of imageSize on each side, whatever its aspect ratio.
        img.setImageBitmap(Bitmap.createScaledBitmap(bmp, this.imageSize, this.imageSize, true));
        img.setAdjustViewBounds(true);

        img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        llImage.addView(img);

        Spacing.applyPadding(llImage, imagePadding);

      } catch (IOException e) {
        // the image container stays empty
      }
    } else {
      llImage = null;
    }

    LinearLayout textsLayout = new LinearLayout(context);

    textsLayout.setOrientation(LinearLayout.VERTICAL);

    if (style != null) {
      tv = TextViewFactory.createTextView(context, text, style, null);
    } else {
      tv = null;
    }

    tv.setLayoutParams(new TableLayout.LayoutParams(
        TableLayout.LayoutParams.MATCH_PARENT,
        TableLayout.LayoutParams.WRAP_CONTENT));

    textsLayout.addView(tv);

    final TextView tv2;

    // The second line appears only when line2 is non-null, and it uses style2.
    if (line2 != null) {
      tv2 = TextViewFactory.createTextView(context, line2, style2, null);
    } else {
      tv2 = null;
    }

    // The icon goes in before the texts so that it lands in column 0.
    if (llImage != null) {
      tableRow.addView(llImage);
    }

    if (tv2 != null) {
      textsLayout.addView(tv2);
    }

    TableRow.LayoutParams textParams = new TableRow.LayoutParams(
        TableRow.LayoutParams.MATCH_PARENT,
        TableRow.LayoutParams.WRAP_CONTENT,
        1);

    // RowAnimator receives the row while it holds at most the icon; the text column is added right
    // after.
    RowAnimator.animateRow(tableRow, commandId);

    tableRow.addView(textsLayout, textParams);
    this.addView(tableRow);
  }

  /**
   * Derives rowSize and imageSize from the screen height. After scaleByPercent(35) is taken off,
   * it uses a sixth of the height in portrait or a quarter in landscape, then subtracts the
   * default spacing. imageSize is clamped to 30..96, and rowSize rises to 30 when the icon was
   * clamped up. Example: with 1200 pixels left in portrait and a scaled spacing of 20, height is
   * 200, rowSize is 180 and imageSize is 96.
   */
  public void computeImageSize(DisplayMetrics metrics) {

    boolean isImgSmall = false;

    this.rowSize = 0;

    int divisor = 6;

    int orientation = getResources().getConfiguration().orientation;

    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
      divisor = 4;
    } else {
      divisor = 6;
    }

    int height = ((metrics.heightPixels - LayoutFactory.scaleByPercent(35)) / divisor);

    this.rowSize = height - LayoutFactory.scaleByPercent(DEFAULT_SPACING_DP);

    this.imageSize = this.rowSize;

    if (this.imageSize < 30) {
      isImgSmall = true;
      this.imageSize = 30;
    } else if (this.imageSize > 96) {
      this.imageSize = 96;
    }

    if (isImgSmall) {
      this.rowSize = this.imageSize;
    }
  }

  @Override
  public int getCommandId() {
    return this.commandId;
  }
}
