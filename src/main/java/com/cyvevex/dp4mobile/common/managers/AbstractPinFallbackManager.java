/*
 * Holds the one registered fallback implementation; getInstance throws until a subclass assigns
 * it. generateFallbackCode builds an Integer-to-String entry from a message and two button texts.
 */
package com.cyvevex.dp4mobile.common.managers;

import java.util.Map;

public abstract class AbstractPinFallbackManager {
    protected static AbstractPinFallbackManager instance;

    public static AbstractPinFallbackManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("AbstractPinFallbackManager not initialized");
        }

        return instance;
    }

    public abstract Map.Entry<Integer, String> generateFallbackCode(
            String message,
            String cancelText,
            String validateText);
}
