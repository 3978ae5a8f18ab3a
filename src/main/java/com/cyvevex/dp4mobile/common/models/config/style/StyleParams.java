package com.cyvevex.dp4mobile.common.models.config.style;

/**
 * Plain holder of style values. Defaults: scales 1.0, pivotY 1.0, everything else numeric 0, and
 * string fields the text "0".
 */
public class StyleParams {
  private boolean visible = false;
  private double scaleX = 1.0;
  private double translateX = 0;
  private double scaleY = 1.0;
  private double translateY = 0;
  private double pivotX = 0;
  /**
   * pivotY defaults to 1.0 while pivotX defaults to 0, so the pivot is not centred by default.
   */
  private double pivotY = 1.0;
  private double skew = 0;
  private String labelText = "0";
  /**
   * Opacity starts at 0 and visible at false.
   */
  private double opacity = 0;
  private String valueText = "0";
  private double marginLeft = 0;
  private String fontName = "0";
  private double marginTop = 0;
  private String unit = "0";
  private double rotation = 0;
  public void setRotation(double rotation) {
    this.rotation = rotation;
}
public void setTranslateY(double translateY) {
  this.translateY = translateY;
}
  public void setScaleX(double scaleX) {
    this.scaleX = scaleX;
  }
public void setTranslateX(double translateX) {
  this.translateX = translateX;
}
public void setScaleY(double scaleY) {
  this.scaleY = scaleY;
}
  public double getPivotX() {
    return this.pivotX;
}
public double getPivotY() {
  return this.pivotY;
}
  public double getSkew() {
    return this.skew;
  }
  public String getLabelText() {
    return this.labelText;
}
  public double getOpacity() {
    return this.opacity;
  }
public String getFontName() {
  return this.fontName;
}
public double getMarginTop() {
  return this.marginTop;
 }
public String getValueText() {
  return this.valueText;
}
  public double getMarginLeft() {
    return this.marginLeft;
}
  public String getUnit() {
  return this.unit;
}
  public double getRotation() {
    return this.rotation;
}
  public double getTranslateY() {
    return this.translateY;
  }
  public double getScaleX() {
    return this.scaleX;
 }
  public double getTranslateX() {
    return this.translateX;
}
  public double getScaleY() {
    return this.scaleY;
  }
  public void setPivotX(double pivotX) {
    this.pivotX = pivotX;
  }
  public void setPivotY(double pivotY) {
    this.pivotY = pivotY;
  }
  /**
   * visible has a setter but no getter.
   */
  public void setVisible(boolean visible) {
  this.visible = visible;
 }
  public void setSkew(double skew) {
    this.skew = skew;
  }
  public void setLabelText(String labelText) {
    this.labelText = labelText;
  }
  public void setOpacity(double opacity) {
    this.opacity = opacity;
  }
public void setFontName(String fontName) {
  this.fontName = fontName;
}
public void setMarginTop(double marginTop) {
  this.marginTop = marginTop;
}
  public void setValueText(String valueText) {
  this.valueText = valueText;
}
  public void setMarginLeft(double marginLeft) {
    this.marginLeft = marginLeft;
}
 public void setUnit(String unit) {
  this.unit = unit;
}
}
