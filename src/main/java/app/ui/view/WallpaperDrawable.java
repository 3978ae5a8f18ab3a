/*
 * Draws a content drawable across a host view in one of three modes. Wallpaper covers the host and
 * crops the overflow evenly, logo fits inside and centers, and stretch fills exactly; any other
 * mode gives empty bounds. Each draw also stores the host height in the static viewportHeight and
 * rewrites the margins of the registered shared views so they spread evenly over it. Alpha, color
 * filter and opacity pass through to the content.
 */
package app.ui.view;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class WallpaperDrawable extends Drawable {

  private final View host;
  private final String mode;

  private Drawable content;
  /**
   * Set through setSharedViews and shared by all instances; each draw rewrites these views'
   * margins.
   */
  private static ArrayList<View> hookedSharedViews = new ArrayList<View>();


  public static int viewportHeight = 0;


  public WallpaperDrawable(View host, Drawable content, String mode) {
    this.host = host;
    this.content = content;
    this.mode = mode;
  }

  public static void setSharedViews(ArrayList<View> hookedSharedViews) {
    WallpaperDrawable.hookedSharedViews = hookedSharedViews;
  }


  /**
   * Each view's share of the viewport minus its own height. Example: a viewport of 1200 and 3
   * views of height 300 give 400 - 300 = 100.
   */
  public int computeOffset(View sharedView, int tokenWrapperQty) {

    int totalHeight = WallpaperDrawable.viewportHeight;
    int itemHeight  = sharedView.getHeight();

    return totalHeight / tokenWrapperQty - itemHeight;
  }



  @Override
  public void draw(Canvas canvas) {
    int hostWidth = host.getWidth();
    int hostHeight = host.getHeight();

    int contentWidth = content.getIntrinsicWidth();
    int contentHeight = content.getIntrinsicHeight();

    int left = 0, top = 0, right = 0, bottom = 0;

    float renderWidth, renderHeight;

    float contentRatio = contentWidth / (float) contentHeight;
    float hostRatio = hostWidth / (float) hostHeight;

    if ("wallpaper".equals(mode)) {
      float scale;

      // Example: a host of 1080x1920 and content of 2000x1000 give ratio 2 > 0.5625 and scale
      // 1.92. The content renders 3840 wide with halfOverflow 1380, so its bounds run from -1380
      // to 2460 across and from 0 to 1920 down.
      if (contentRatio > hostRatio) { // scale on height
        scale = hostHeight / (float) contentHeight;
      } else { // scale on width
        scale = hostWidth / (float) contentWidth;
      }

      renderWidth = contentWidth * scale;
      renderHeight = contentHeight * scale;

      if (contentRatio > hostRatio) {
        // The rendered width exceeds the host width: center it horizontally.
        // Note: remember that left is *outside* of the View (ie. a negative position).

        int halfOverflow = ((int) renderWidth - hostWidth) / 2;

        left = -halfOverflow;
        right = hostWidth + halfOverflow;
        bottom = (int) renderHeight;
      } else {
        // The rendered height exceeds the host height: center it vertically.

        int halfOverflow = ((int) renderHeight - hostHeight) / 2;

        top = -halfOverflow;
        bottom = hostHeight + halfOverflow;
        right = (int) renderWidth;
      }
    } else if ("logo".equals(mode)) {

      float scale;

      boolean fitsWidth;

      // Unlike wallpaper mode, wider content fits the width and is letterboxed. Example: a host of
      // 1000x500 and content of 400x100 give scale 2.5 and a height of 250, so top is 125 and
      // bottom is 375.
      if (contentRatio > hostRatio) {
        fitsWidth = true;
      } else {
        fitsWidth = false;
      }



      if (fitsWidth) {
        scale = hostWidth / (float) contentWidth;
      } else {
        scale = hostHeight / (float) contentHeight;
      }

      renderWidth = contentWidth * scale;
      renderHeight = contentHeight * scale;

      if (fitsWidth) {

        top = (hostHeight - ((int)renderHeight))/2;
        bottom = hostHeight-top;

        left = 0;
        right = hostWidth;

      } else{

        top = 0;
        bottom = hostHeight;

        left =  (hostWidth - ((int)renderWidth))/2;
        right = left+((int)renderWidth);

      }


    } else if ("stretch".equals(mode)) {
      left = 0;
      top = 0;
      right = hostWidth;
      bottom = hostHeight;
    } else {
      // Unknown modes, including null, get zero-size bounds, so nothing is drawn.
      left = 0;
      top = 0;
      right = 0;
      bottom = 0;
    }

    content.setBounds(left, top, right, bottom);
    content.draw(canvas);

    // we obtain the view port height that we can now adjust the first and last margins of the tokens wrapper,
    // in order to have them well centered vertically.

    WallpaperDrawable.viewportHeight = hostHeight;

    // An empty list skips the loop, so computeOffset never divides by zero.
    int tokenWrapperQty = WallpaperDrawable.hookedSharedViews.size();

    for (int i = 0; i < tokenWrapperQty; i++) {

      View sharedView = WallpaperDrawable.hookedSharedViews.get(i);

      int offset = computeOffset(sharedView, tokenWrapperQty);

      LinearLayout.LayoutParams newParams = new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

      // Half the offset goes on each inner side: the first view gets it only below, the last only
      // above, and the middle ones on both. With a single view, only the bottom margin is set.
      // With the offset of 100 above, each gap is 50.
      int deltaOffset = offset / 2;

      if (i == 0) {

        newParams.setMargins(0, 0, 0, deltaOffset);

      } else if (i == (tokenWrapperQty - 1)) {

        newParams.setMargins(0, deltaOffset, 0, 0);

      } else {

        newParams.setMargins(0, deltaOffset, 0, deltaOffset);
      }

      // Setting new layout params makes each shared view lay out again.
      sharedView.setLayoutParams(newParams);
    }
  }

  @Override
  public void setAlpha(int alpha) {
    content.setAlpha(alpha);
  }

  @Override
  public void setColorFilter(ColorFilter cf) {
    content.setColorFilter(cf);
  }

  @Override
  public int getOpacity() {
    return content.getOpacity();
  }
}
