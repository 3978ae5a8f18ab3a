package com.cyvevex.digipass.sdk.utils.utilities.result;

/**
 * Carries an operation's outcome as a code, with 0 meaning success, and an optional throwable that
 * is set only by the two-argument constructor.
 */
public class BaseResult {
    private int code;
    private Throwable cause;
    
    /**
     * Returns a throwable that explains the cause of the error.
     * @return java.lang.Throwable cause or null if the error was not caused by an exception.
     */
    public Throwable getCause() {
        return cause;
    }
    
    /**
     * Returns the return code of the operation.
     * @return 0 if the operation was performed successfully, standard error code otherwise.
     */
    public int getReturnCode() {
        return code;
    }
    
    /**
     * Initializes the return code.
     * @param value error code
     */
    public BaseResult(int value) {
        // The cause stays null here, so getCause reports no exception.
        code = value;
    }
    
    /**
     * Initializes the return code and throwable cause of the error.
     * @param value error code
     * @param error throwable cause of the error
     */
    public BaseResult(int value, Throwable error) {
        code = value;
        cause = error;
    }

}
