package com.cyvevex.dp4mobile.common.models.config.activation;

import com.cyvevex.dp4mobile.common.models.config.form.AlphaColor;
import com.cyvevex.dp4mobile.common.models.config.form.Rgb;
import com.cyvevex.dp4mobile.common.models.config.form.TextStyle;

/**
 * Notification appearance defaults; the four icon styles start null and are set only through their
 * setters.
 */
public class NotificationStyle {
    private String imageMode;
    private Rgb backgroundColor;
    private Rgb borderColor;
    private AlphaColor titleColor;
    private AlphaColor accentColor;
    private Rgb subtitleColor;
    private Rgb shadowColor;
    private String iconName;
    private TextStyle icon;
    private TextStyle largeIcon;
    private TextStyle smallIcon;
    private TextStyle badge;

    public NotificationStyle() {
        imageMode = "stretch";
        // Background and border both default to white, 255,255,255.
        backgroundColor = new Rgb(255, 255, 255);
        borderColor = new Rgb(255, 255, 255);
        titleColor = new AlphaColor();
        // Accent is the only AlphaColor built with explicit components, here 248,151,29.
        accentColor = new AlphaColor(248, 151, 29);
        // Subtitle defaults to mid grey, 136 in each channel.
        subtitleColor = new Rgb(136, 136, 136);
        shadowColor = new Rgb();
        iconName = "notification.png";
        // Callers of getIcon, getLargeIcon, getSmallIcon and getBadge must handle null until these
        // are set.
        icon = null;
        largeIcon = null;
        smallIcon = null;
        badge = null;
    }

    /**
     * The colour objects have no setters, so callers change them through the returned references.
     */
    public Rgb getBackgroundColor() {
        return backgroundColor;
    }

    public String getImageMode() {
        return imageMode;
    }

    public TextStyle getSmallIcon() {
        return smallIcon;
    }

    public TextStyle getLargeIcon() {
        return largeIcon;
    }

    public TextStyle getBadge() {
        return badge;
    }

    public Rgb getSubtitleColor() {
        return subtitleColor;
    }

    public String getIconName() {
        return iconName;
    }

    public Rgb getShadowColor() {
        return shadowColor;
    }

    public AlphaColor getAccentColor() {
        return accentColor;
    }

    public AlphaColor getTitleColor() {
        return titleColor;
    }

    public Rgb getBorderColor() {
        return borderColor;
    }

    public TextStyle getIcon() {
        return icon;
    }

    public void setImageMode(String imageMode) {
        this.imageMode = imageMode;
    }

    public void setSmallIcon(TextStyle smallIcon) {
        this.smallIcon = smallIcon;
    }

    public void setLargeIcon(TextStyle largeIcon) {
        this.largeIcon = largeIcon;
    }

    public void setBadge(TextStyle badge) {
        this.badge = badge;
    }

    public void setIconName(String iconName) {
        this.iconName = iconName;
    }

    public void setIcon(TextStyle icon) {
        this.icon = icon;
    }
}
