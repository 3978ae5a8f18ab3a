package com.cyvevex.digipass.sdk.models;

import com.cyvevex.digipass.sdk.obfuscated.BlockBuffer;
import com.cyvevex.digipass.sdk.obfuscated.DataHolder;
import com.cyvevex.digipass.sdk.obfuscated.DigitCodec;
import com.cyvevex.digipass.sdk.utils.utilities.CryptoUtil;

/**
 * This class is used to keep track of the current session state
 */
public final class SessionState {

    /**
     * The current channel count
     */
    public int channelCount;

    public DataHolder counters;

    /**
     * The settings
     */
    public BlockBuffer settings;

    /**
     * The channels
     */
    private DigitCodec[] channels;

    /**
     * The channel returned for the id 100
     */
    public DigitCodec specialChannel;

    /**
     * The bytes that salt the password check (the static vector)
     */
    public byte[] checkData;

    /**
     * Default constructor
     */
    public SessionState() {

        // Channels start as eight null slots; channelCount must never exceed the filled slots,
        // because the loops read entries below it without null checks.
        counters = new DataHolder();
        settings = new BlockBuffer();
        channels = new DigitCodec[8];
        specialChannel = new DigitCodec();
    }

    /**
     * Fetches the channel of the passed in kind
     * @param channelId The kind of the channel to fetch
     * @return The requested channel, or null if none matches
     */
    public DigitCodec findChannel(int channelId) {

        // Id 100 is served by specialChannel even when no regular channel matches, and is never
        // looked up in the array.
        if (channelId == 100) {
            return specialChannel;
        }

        int i;
        // Returns the first match only, so a duplicate id shadows later entries.
        for (i = 0; i < channelCount; ++i) {
            if (channels[i].id == channelId) {
                return channels[i];
            }
        }
        return null;
    }

    /**
     * Wipes only the arrays listed here; counters, status and channels keep their values.
     */
    public void clearSensitiveData() {

        CryptoUtil.wipe(settings.keyData);
        CryptoUtil.wipe(settings.derivedKey);
        CryptoUtil.wipe(settings.sessionKey);
        CryptoUtil.wipe(settings.secondWrappedKey);
        CryptoUtil.wipe(counters.key);
        CryptoUtil.wipe(settings.pinData);
        CryptoUtil.wipe(settings.pukData);
        CryptoUtil.wipe(settings.seed);
        CryptoUtil.wipe(settings.vector);
    }

    /**
     * Flags whether the session is currently locked or not
     * @return boolean
     */
    public boolean isLocked() {

        // A status of 0x01 counts as both locked and busy, so isLocked and isBusy are not
        // exclusive.
        return settings.verifyStatus == 0x01;
    }

    /**
     * Flags whether the session is currently unlocked or not
     * @return boolean
     */
    public boolean isUnlocked() {
        return settings.verifyStatus == 0x0;
    }

    /**
     * Flags whether the session is busy or not
     * @return boolean
     */
    public boolean isBusy() { return settings.verifyStatus == 0x01 || settings.verifyStatus == 0x03; }

    /**
     * Checks whether any channel has its flag set
     * @return boolean
     */
    public boolean hasFlaggedChannel() {

        for (int i = 0; i < channelCount; ++i) {

            if (channels[i].flagged == true) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fetches The list of channels
     * @return the channels array
     */
    public DigitCodec[] getChannels() {return channels;}
}
