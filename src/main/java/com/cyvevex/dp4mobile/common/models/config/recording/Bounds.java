/*
 * Stores the four edges of a rectangle as doubles, each 0.0 until set, and Recording keeps a list
 * of these as authorized zones. The edges are not ordered against each other, so a left greater
 * than right is stored as given.
 */
package com.cyvevex.dp4mobile.common.models.config.recording;

public class Bounds {
  private double left;
  private double top;
  private double right;
  private double bottom;

  public double getBottom() {
    return this.bottom;
  }

  public double getLeft() {
    return this.left;
  }

  public double getRight() {
    return this.right;
  }

  public double getTop() {
    return this.top;
  }

  public void setBottom(double bottom) {
    this.bottom = bottom;
  }

  public void setLeft(double left) {
    this.left = left;
  }

  public void setRight(double right) {
    this.right = right;
  }

  public void setTop(double top) {
    this.top = top;
  }
}
