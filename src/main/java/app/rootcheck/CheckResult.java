package app.rootcheck;

/**
 * Represents the result returned by the root detector
 */
public class CheckResult {

    /**
     * A result built this way carries a null exception.
     */
    public CheckResult(int code) {
        this.code = code;
    }

    /**
     * Used for unexpected failures so the caller can inspect the cause.
     */
    public CheckResult(Exception exception, int code) {
        this.exception = exception;
        this.code = code;
    }

    /**
     * Gets the exception that was caught
     * @return      information about the current exception
     */
    public Exception getException() {
        return exception;
    }

    /**
     * Gets the status code number
     * @return      the status code of the check
     */
    public int getCode() {
        return code;
    }

    /**
     * 0 means the check passed; negative values are failure codes.
     */
    private int code;

    private Exception exception;



}
