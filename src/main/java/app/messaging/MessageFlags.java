package app.messaging;

/**
 * The flags of a secure-channel message, the crypto application that answers it and the transaction
 * data that it carries. Bit 0 of the
 * flags asks for a response (the MAC) to be computed and shown, bit 1 for the transaction data to
 * be shown for the user's confirmation, bit 2 for that confirmation before any response.
 */
public class MessageFlags {

    /**
     * Each bit is tested on its own, so the bits combine: flags 5 asks for a response and
     * confirmation-only, and hasConfirmation stays false.
     */
    private static final int RESPONSE = 1;

    private static final int CONFIRMATION = 2;

    private static final int CONFIRMATION_ONLY = 4;

    /**
     * Bits above 4 are kept here, but no method reads them.
     */
    private final int flags;

    private final int cryptoIndex;

    private final String data;

    /**
     * @param flags the message's flags
     * @param cryptoIndex the index of the crypto application that answers the message
     * @param data the transaction data, or null when the message has none
     */
    public MessageFlags(int flags, int cryptoIndex, String data) {
        this.flags = flags;
        this.cryptoIndex = cryptoIndex;
        this.data = data;
    }

    /**
     * Returns the transaction data of the message, or null.
     */
    public String getData() {
        return data;
    }

    /**
     * Returns the index of the crypto application that answers the message.
     */
    public int getCryptoIndex() {
        return cryptoIndex;
    }

    /**
     * Tells whether a response (the MAC) is computed and shown.
     */
    public boolean needsResponse() {
        return (flags & RESPONSE) != 0;
    }

    /**
     * Tells whether the transaction data are shown for the user's confirmation.
     */
    public boolean hasConfirmation() {
        return (flags & CONFIRMATION) != 0;
    }

    /**
     * Tells whether the data are confirmed before any response is computed.
     */
    public boolean isConfirmationOnly() {
        return (flags & CONFIRMATION_ONLY) != 0;
    }
}
