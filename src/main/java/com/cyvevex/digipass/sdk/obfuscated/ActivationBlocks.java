package com.cyvevex.digipass.sdk.obfuscated;

/**
 * The blocks that DigipassProtocol reads from the model of a multi-device activation message.
 */
final class ActivationBlocks {

    /**
     * Holds only the nested types and is never instantiated.
     */
    private ActivationBlocks() {
    }

    /**
     * The keys of a license activation message.
     */
    static final class ActivationKeys {
        /** The session key under the key derived from the static vector. */
        byte[] encryptedKey = new byte[16];
        /** The first 3 bytes of the session key's MAC over a zero block. */
        byte[] keyCheck = new byte[3];
        /** The static vector carried by the message, if any. */
        byte[] dsn;
        /** The bytes to apply to the static vector, if any. */
        byte[] checkPatch;
    }

    /**
     * The keys of an instance activation message.
     */
    static final class ResponseData {
        /** The check of the password and session key. */
        byte[] passwordCheck = new byte[4];
        /** The token key under the session key. */
        byte[] encryptedKey = new byte[16];
        /** The extra key under the session key. */
        byte[] encryptedExtraKey = new byte[16];
        /**
         * The key types as the message carries them; hasExtraKey tells whether encryptedExtraKey
         * was sent.
         */
        byte keyType;
        byte extraKeyType;
        boolean hasExtraKey;
    }
}
