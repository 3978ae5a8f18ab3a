/*
 * Holds the appearance and text options for a fingerprint prompt, built through the nested
 * Builder. The config keeps a reference to the builder itself, and its getters read the builder's
 * fields on every call. Setters called on the builder after build() therefore still change what an
 * existing config returns. The private helpers produce the default strings at runtime, each by
 * passing an int array through fixed arithmetic.
 */
package com.cyvevex.digipass.sdk.utils.biometricsensor;

import android.content.Context;
import android.text.TextUtils;

@Deprecated
public class BiometricSensorConfig {
    private final Builder options;

    /**
     * Each helper loops with a hard-coded bound that must equal its array's length, and the final
     * & 255 keeps every character in the range 0 to 255.
     */
    private static String defaultSubtitle() {
        StringBuilder sb = new StringBuilder();
        int[] codes = {222, 82, 85, 73, 66, 75, 85, 70, 68, 62, 85, 70, 80, 75, 1, 67, 62, 70, 77, 66, 69, 11};
        for (int i = 0; i < 22; i++) {
            sb.append((char) ((((codes[i] - 154) ^ 162) - 165) & 255));
        }
        return sb.toString();
    }

    private static String defaultDescription() {
        StringBuilder sb = new StringBuilder();
        int[] codes = {152, 118, 125, 120, 114, 123};
        for (int i = 0; i < 6; i++) {
            sb.append((char) (((((codes[i] ^ 241) + 46) ^ 162) ^ 118) & 255));
        }
        return sb.toString();
    }

    private static String defaultTitle() {
        StringBuilder sb = new StringBuilder();
        int[] codes = {206, 235, 229, 226, 245, 232, 176, 165, 251, 250, 237, 169, 3, 250, 1, 255, 174, 245, 249, 255, 249, 248, 6, 5, 8, 0, 6, 13, 186, 14, 255, 254, 12, 13, 5, 19, 194, 23, 19, 197, 7, 28, 28, 17, 15, 25, 32, 22, 17, 16, 36, 22, 224};
        for (int i = 0; i < 53; i++) {
            int value = codes[i] - 226;
            // The value << 8 term is removed by the & 255 that follows, so this step keeps only
            // the low byte of value before the index and the constant are applied.
            sb.append((char) ((((((value & 255) | (value << 8)) & 255) - i) + 100) & 255));
        }
        return sb.toString();
    }

    private static String defaultNegativeText() {
        StringBuilder sb = new StringBuilder();
        int[] codes = {194, 230, 234, 235, 226, 226, 237, 246};
        for (int i = 0; i < 8; i++) {
            sb.append((char) ((((codes[i] ^ 5) ^ 129) - i) & 255));
        }
        return sb.toString();
    }

    public int getTextColor() {
        return this.options.textColor;
    }

    /**
     * Several getters return fields with other names: this one returns description,
     * getFailureMessage returns subtitle, getFallbackButtonText returns negativeText and
     * getLogoName returns hintText.
     */
    public String getCancelButtonText() {
        return this.options.description;
    }

    public String getFailureMessage() {
        return this.options.subtitle;
    }

    public String getTitle() {
        return this.options.title;
    }

    public int getStatusTextColor() {
        return this.options.errorColor;
    }

    public String getFallbackButtonText() {
        return this.options.negativeText;
    }

    public String getLogoName() {
        return this.options.hintText;
    }

    public int getBackgroundColor() {
        return this.options.backgroundColor;
    }

    /**
     * Returns confirmationRequired, while isLogoVisible returns deviceCredentialAllowed, which the
     * Builder sets only to false, so that getter always returns false.
     */
    public boolean isFallbackButtonVisible() {
        return this.options.confirmationRequired;
    }

    public boolean isLogoVisible() {
        return this.options.deviceCredentialAllowed;
    }

    private BiometricSensorConfig(Builder builder) {
        this.options = builder;
    }

    @Deprecated
    public static class Builder {
        /**
         * The colors are ARGB ints: -16777216 is 0xFF000000 (opaque black), -1 is 0xFFFFFFFF
         * (white) and -65536 is 0xFFFF0000 (opaque red).
         */
        private int backgroundColor = -16777216;
        private int textColor = -1;
        private int errorColor = -65536;
        /**
         * Each new Builder computes the default strings again when it is constructed.
         */
        private String title = BiometricSensorConfig.defaultTitle();
        private String subtitle = BiometricSensorConfig.defaultSubtitle();
        private String description = BiometricSensorConfig.defaultDescription();
        private String negativeText = BiometricSensorConfig.defaultNegativeText();
        private boolean confirmationRequired = false;
        private String hintText = null;
        private boolean deviceCredentialAllowed = false;
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * TextUtils.isEmpty is true for null as well as for "", so both throw -5203, and the field
         * the setter targets keeps its previous value.
         */
        private void validateNotEmpty(String text) throws BiometricSensorSDKException {
            if (TextUtils.isEmpty(text)) {
                throw new BiometricSensorSDKException(-5203);
            }
        }

        /**
         * Does no checks of its own; the only validation is in the string setters.
         */
        public BiometricSensorConfig build() {
            return new BiometricSensorConfig(this);
        }

        public Builder setDescription(String text) throws BiometricSensorSDKException {
            validateNotEmpty(text);
            this.description = text;
            return this;
        }

        public Builder setSubtitle(String text) throws BiometricSensorSDKException {
            validateNotEmpty(text);
            this.subtitle = text;
            return this;
        }

        public Builder setTitle(String text) throws BiometricSensorSDKException {
            validateNotEmpty(text);
            this.title = text;
            return this;
        }

        public Builder setNegativeText(String text) throws BiometricSensorSDKException {
            validateNotEmpty(text);
            this.negativeText = text;
            return this;
        }

        public Builder setConfirmationRequired(boolean confirmationRequired) {
            this.confirmationRequired = confirmationRequired;
            return this;
        }
    }
}
