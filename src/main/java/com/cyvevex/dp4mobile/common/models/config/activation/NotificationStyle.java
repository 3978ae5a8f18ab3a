/*
 * Holds the colors, notification image and text styles of the app layout, each given a default in
 * the constructor. The color fields are Rgb or AlphaColor objects with no setters, so getters hand
 * back the constructor's instances to be changed in place. The resize mode, notification image and
 * four text styles are replaced through setters that store whatever they receive, null included.
 */
package com.cyvevex.dp4mobile.common.models.config.activation;

import com.cyvevex.dp4mobile.common.models.config.form.AlphaColor;
import com.cyvevex.dp4mobile.common.models.config.form.Rgb;
import com.cyvevex.dp4mobile.common.models.config.form.TextStyle;

/**
 * The profile's Layout; the four text class styles start null and are set only through their
 * setters.
 */
public class NotificationStyle {
    /**
     * setBackgroundResizeMode stores any string without checking it against a set of modes.
     */
    private String backgroundResizeMode;
    private Rgb backgroundColor;
    private Rgb headerTitleColor;
    private AlphaColor headerBackgroundColor;
    private AlphaColor selectedMenuItemBackgroundColor;
    private Rgb menuItemBorderColor;
    private Rgb progressBarColor;
    private String notificationImage;
    private TextStyle titleStyle;
    private TextStyle editTextHintStyle;
    private TextStyle buttonStyle;
    private TextStyle iosNavigationButtonStyle;

    public NotificationStyle() {
        backgroundResizeMode = "stretch";
        // Background and header title both default to white, 255,255,255.
        backgroundColor = new Rgb(255, 255, 255);
        headerTitleColor = new Rgb(255, 255, 255);
        // Built with AlphaColor's no-argument constructor, so its starting components are whatever
        // that constructor sets, unlike the selected menu item color below.
        headerBackgroundColor = new AlphaColor();
        // The selected menu item background is the only AlphaColor built with explicit components,
        // here 248,151,29.
        selectedMenuItemBackgroundColor = new AlphaColor(248, 151, 29);
        // The menu item border defaults to mid grey, 136 in each channel.
        menuItemBorderColor = new Rgb(136, 136, 136);
        // Unlike the other Rgb fields, built with no components given, so its default comes from
        // Rgb's no-argument constructor.
        progressBarColor = new Rgb();
        // A bare file name with no directory part.
        notificationImage = "notification.png";
        // Callers of getTitleStyle, getEditTextHintStyle, getButtonStyle and
        // getIosNavigationButtonStyle must handle null until these are set.
        titleStyle = null;
        editTextHintStyle = null;
        buttonStyle = null;
        iosNavigationButtonStyle = null;
    }

    /**
     * Returns the instance built in the constructor, not a copy, so changes made through it are
     * kept.
     */
    public Rgb getBackgroundColor() {
        return backgroundColor;
    }

    public String getBackgroundResizeMode() {
        return backgroundResizeMode;
    }

    public TextStyle getButtonStyle() {
        return buttonStyle;
    }

    public TextStyle getEditTextHintStyle() {
        return editTextHintStyle;
    }

    public TextStyle getIosNavigationButtonStyle() {
        return iosNavigationButtonStyle;
    }

    public Rgb getMenuItemBorderColor() {
        return menuItemBorderColor;
    }

    public String getNotificationImage() {
        return notificationImage;
    }

    public Rgb getProgressBarColor() {
        return progressBarColor;
    }

    public AlphaColor getSelectedMenuItemBackgroundColor() {
        return selectedMenuItemBackgroundColor;
    }

    public AlphaColor getHeaderBackgroundColor() {
        return headerBackgroundColor;
    }

    public Rgb getHeaderTitleColor() {
        return headerTitleColor;
    }

    public TextStyle getTitleStyle() {
        return titleStyle;
    }

    public void setBackgroundResizeMode(String backgroundResizeMode) {
        this.backgroundResizeMode = backgroundResizeMode;
    }

    /**
     * Passing null here or to the other style setters puts that style back in its constructor
     * state.
     */
    public void setButtonStyle(TextStyle buttonStyle) {
        this.buttonStyle = buttonStyle;
    }

    public void setEditTextHintStyle(TextStyle editTextHintStyle) {
        this.editTextHintStyle = editTextHintStyle;
    }

    public void setIosNavigationButtonStyle(TextStyle iosNavigationButtonStyle) {
        this.iosNavigationButtonStyle = iosNavigationButtonStyle;
    }

    public void setNotificationImage(String notificationImage) {
        this.notificationImage = notificationImage;
    }

    public void setTitleStyle(TextStyle titleStyle) {
        this.titleStyle = titleStyle;
    }
}
