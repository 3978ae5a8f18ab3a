package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;

/**
 * Stands in for androidx.core.app.NotificationCompat (androidx core), which cannot be had in this
 * build: only the builder members and the big-text style that the code calls, each passed on to
 * Android's own Notification.Builder.
 */
public class NotificationCompat {

    /**
     * Builds a notification; every setter is handed to a Notification.Builder.
     */
    public static class Builder {
        private final Notification.Builder builder;

        /**
         * A builder that posts on the given notification channel (Android O and later).
         */
        public Builder(Context context, String channelId) {
            this.builder = new Notification.Builder(context, channelId);
        }

        /**
         * A builder without a channel, for releases before Android O.
         */
        @SuppressWarnings("deprecation")
        public Builder(Context context) {
            this.builder = new Notification.Builder(context);
        }

        @SuppressWarnings("deprecation")
        public Builder setDefaults(int defaults) {
            builder.setDefaults(defaults);
            return this;
        }

        @SuppressWarnings("deprecation")
        public Builder setPriority(int priority) {
            builder.setPriority(priority);
            return this;
        }

        public Builder setSmallIcon(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        public Builder setContentTitle(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        @SuppressWarnings("deprecation")
        public Builder setSound(Uri sound) {
            builder.setSound(sound);
            return this;
        }

        public Builder setStyle(Style style) {
            builder.setStyle(style.toPlatformStyle());
            return this;
        }

        public Builder setColor(int argb) {
            builder.setColor(argb);
            return this;
        }

        public Builder setAutoCancel(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        public Builder setContentIntent(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        public Notification build() {
            return builder.build();
        }
    }

    /**
     * A style of notification, turned into Android's own when the builder takes it.
     */
    public abstract static class Style {
        abstract Notification.Style toPlatformStyle();
    }

    /**
     * Shows a long text in the expanded notification.
     */
    public static class BigTextStyle extends Style {
        private CharSequence bigText;

        public BigTextStyle bigText(CharSequence text) {
            this.bigText = text;
            return this;
        }

        @Override
        Notification.Style toPlatformStyle() {
            return new Notification.BigTextStyle().bigText(bigText);
        }
    }
}
