/*
 * Four pixel insets in left, top, right, bottom order, which applyPadding copies onto a View's
 * padding. Only top and bottom have setters. clone gives an independent copy, so callers can
 * change those values without touching a shared instance.
 */
package app.ui.view;

import android.view.View;

public class Spacing implements Cloneable {


  private int left;
  private int top;
  private int right;
  private int bottom;

  public Spacing(int left, int top, int right, int bottom) {
    this.left = left;
    this.top = top;
    this.right = right;
    this.bottom = bottom;
  }

  public static void applyPadding(View view, Spacing spacing) {
    view.setPadding(
        spacing.getLeft(),
        spacing.getTop(),
        spacing.getRight(),
        spacing.getBottom());
  }


  @Override
  public Spacing clone() throws CloneNotSupportedException {
    Spacing result = (Spacing)super.clone();
    result.left = this.left;
    result.top = this.top;
    result.right = this.right;
    result.bottom = this.bottom;
    return result;
  }

  public int getBottom() {
    return bottom;
  }

  public int getLeft() {
    return left;
  }

  public int getRight() {
    return right;
  }

  public int getTop() {
    return top;
  }

  public void setBottom(int bottom) {
    this.bottom = bottom;
  }

  public void setTop(int top) {
    this.top = top;
  }

  public @Override
  String toString() {
    // For example, cardPadding prints as left=5 top=5 right=5 bottom=5.
    return "left="+left+" top="+top+" right="+right+" bottom="+bottom;
  }
}
