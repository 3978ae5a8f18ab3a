package com.cyvevex.dp4mobile.common.managers;

import com.cyvevex.dp4mobile.common.exceptions.ControllerException;

/**
 * Supplies the application's built-in secret key and its length; a platform subclass installs
 * the single instance.
 */
public abstract class AbstractSecretKeyManager {

    /**
     * Set by the platform subclass; nothing here assigns it, so getInstance throws until that
     * happens.
     */
    protected static AbstractSecretKeyManager instance;

    /**
     * Throws until a subclass assigns the static instance.
     */
    public static AbstractSecretKeyManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("AbstractSecretKeyManager not initialized");
        }

        return instance;
    }

    /**
     * The length of the secret key.
     */
    protected abstract int getKeyLength();

    /**
     * The secret key.
     */
    protected abstract String getSecretKey() throws ControllerException;
}
