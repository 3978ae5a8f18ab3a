package com.cyvevex.digipass.sdk.utils.utilities.result;

/**
 * A result whose text is set only through the (int, String) constructor; the other constructors
 * leave it null.
 */
public class StringResult extends BaseResult
{
    private String text;
    
    /**
     * Return the text.
     * @return string (or null), use text only if {@link BaseResult#getReturnCode()} equals 0
     */
    public String getText() {
        return text;
    }
    
    /**
     * Initializes the return code.
     * @param value error code
     */
    public StringResult(int value) {
        super(value);
    }    
    
    /**
     * Initializes the return code and throwable cause of the error.
     * @param value error code
     * @param error throwable cause of the error
     */
    public StringResult(int value, Throwable error) {
        super(value, error);
    }
    
    /**
     * With this constructor, the return code is initialized and return text
     * is initialized. 
     * @param value return code
     * @param string a String object representing the text
     */
    public StringResult(int value, String string) {
        super(value);
        // The code is stored as given, so a caller can pair text with a non-zero code; readers
        // should check getReturnCode first.
        text = string;
    }  
}
