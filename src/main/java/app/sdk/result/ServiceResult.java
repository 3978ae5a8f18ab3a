package app.sdk.result;

import com.cyvevex.digipass.sdk.utils.utilities.result.BaseResult;

/**
 * Result of decoding a token's activation record: the return code, the token settings and one
 * {@link DataFieldSpec} per application on the token.
 */
public class ServiceResult extends BaseResult {

    private String serialNumber;
    /**
     * Java bytes are signed, so a stored value above 127 reads as negative here. The same holds
     * for flags, code and stage; (b & 0xFF) gives 0 to 255.
     */
    private byte sequenceNumber;
    private boolean sequenceNumberUsed;
    private long gmtTime;
    private byte[] data;
    private byte flags;
    private int length;
    private int count;
    private byte code;
    private byte stage;
    private int formatVersion;
    private boolean locked;
    private boolean secure;
    private boolean marked;
    private boolean ready;
    private boolean expired;
    private boolean local;
    private boolean remote;
    private DataFieldSpec[] dataFieldSpecs;

    /**
     * @param returnCode the SDK error code
     */
    public ServiceResult(int returnCode) {
        // In the error form every field keeps its default of null, 0 or false. getDataFieldSpecs
        // then returns null.
        super(returnCode);
    }

    /**
     * Builds a successful or failed result with every decoded value; the parameters match the
     * getters of the same name.
     */
    public ServiceResult(int returnCode, String serialNumber, byte sequenceNumber, boolean sequenceNumberUsed,
            long gmtTime, byte[] data, byte flags, int length, int count, byte code, byte stage,
            int formatVersion, boolean locked, boolean secure, boolean marked, boolean ready,
            boolean expired, boolean local, boolean remote, DataFieldSpec[] dataFieldSpecs) {
        // Values are stored without checks, and arrays are kept by reference, not copied.
        super(returnCode);
        this.serialNumber = serialNumber;
        this.sequenceNumber = sequenceNumber;
        this.sequenceNumberUsed = sequenceNumberUsed;
        this.gmtTime = gmtTime;
        this.data = data;
        this.flags = flags;
        this.length = length;
        this.count = count;
        this.code = code;
        this.stage = stage;
        this.formatVersion = formatVersion;
        this.locked = locked;
        this.secure = secure;
        this.marked = marked;
        this.ready = ready;
        this.expired = expired;
        this.local = local;
        this.remote = remote;
        this.dataFieldSpecs = dataFieldSpecs;
    }

    /** Returns the token's serial number. */
    public String getSerialNumber() {
        return serialNumber;
    }

    /** Returns the token's sequence number. */
    public byte getSequenceNumber() {
        return sequenceNumber;
    }

    /** Tells whether the sequence number is in use. */
    public boolean hasSequenceNumber() {
        return sequenceNumberUsed;
    }

    /** Returns the token's time (GMT). */
    public long getGmtTime() {
        return gmtTime;
    }

    /** Returns the decoded record bytes. */
    public byte[] getData() {
        return data;
    }

    /** Returns the flags byte (read as the password tries). */
    public byte getFlags() {
        return flags;
    }

    /** Returns the length value of the record. */
    public int getLength() {
        return length;
    }

    /** Returns the count value of the record (read as the password minimum length). */
    public int getCount() {
        return count;
    }

    /** Returns the record's code (read as its version). */
    public byte getCode() {
        return code;
    }

    /** Returns the stage: 0 open, 1 or 3 pending, 2 sealed, 4 final. */
    public byte getStage() {
        return stage;
    }

    /** Returns the record's format version (7 and below is the short layout). */
    public int getFormatVersion() {
        return formatVersion;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isSecure() {
        return secure;
    }

    public boolean isMarked() {
        return marked;
    }

    public boolean isReady() {
        return ready;
    }

    public boolean isExpired() {
        return expired;
    }

    public boolean isLocal() {
        return local;
    }

    public boolean isRemote() {
        return remote;
    }

    /** Returns the token's applications. */
    public DataFieldSpec[] getDataFieldSpecs() {
        // Returns the stored array itself, so a change to it also changes this result.
        return dataFieldSpecs;
    }

    /**
     * One application on the token: its index, its kind, its counter and the number and lengths
     * of the data fields it takes.
     */
    public static class DataFieldSpec {

        /**
         * A signed byte, like fieldCount; indexes above 127 read as negative.
         */
        private final byte index;
        private final boolean enabled;
        private final boolean timeBased;
        private final boolean eventBased;
        /**
         * A long, so the counter is not cut to the int range.
         */
        private final long counter;
        private final byte fieldCount;
        /**
         * These are indexed by field position, and the constructor does not check their lengths
         * against fieldCount.
         */
        private final byte[] minLengths;
        private final byte[] maxLengths;
        private final boolean feature;
        private final boolean secureChannel;

        /**
         * The parameters match the getters of the same name; feature is returned by
         * {@link #hasFeature()}.
         */
        public DataFieldSpec(byte index, boolean enabled, boolean timeBased, boolean eventBased,
                long counter, byte fieldCount, byte[] minLengths, byte[] maxLengths, boolean feature,
                boolean secureChannel) {
            this.index = index;
            this.enabled = enabled;
            this.timeBased = timeBased;
            this.eventBased = eventBased;
            this.counter = counter;
            this.fieldCount = fieldCount;
            this.minLengths = minLengths;
            this.maxLengths = maxLengths;
            this.feature = feature;
            this.secureChannel = secureChannel;
        }

        /** Returns the application's index (1-based). */
        public byte getIndex() {
            return index;
        }

        public boolean isEnabled() {
            return enabled;
        }

        /** Tells whether the application is time based. */
        public boolean isTimeBased() {
            return timeBased;
        }

        /** Tells whether the application is event (counter) based. */
        public boolean isEventBased() {
            return eventBased;
        }

        /** Returns the application's event counter. */
        public long getCounter() {
            return counter;
        }

        /** Returns the number of data fields the application takes. */
        public byte getFieldCount() {
            return fieldCount;
        }

        /** Returns the minimum length of each data field. */
        public byte[] getMinLengths() {
            return minLengths;
        }

        /** Returns the maximum length of each data field. */
        public byte[] getMaxLengths() {
            return maxLengths;
        }

        /** Tells whether the application has the feature that an action may require. */
        public boolean hasFeature() {
            return feature;
        }

        /** Tells whether the application can answer secure-channel transactions. */
        public boolean supportsSecureChannel() {
            return secureChannel;
        }
    }
}
