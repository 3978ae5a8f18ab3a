package app.sdk.result;

import com.cyvevex.digipass.sdk.utils.utilities.result.BaseResult;

/**
 * Result of computing a data field for a challenge: the return code and the data field.
 */
public class SignatureResult extends BaseResult {

    private String dataField;

    public SignatureResult(int returnCode) {
        super(returnCode);
    }

    public SignatureResult(int returnCode, Throwable cause) {
        super(returnCode, cause);
    }

    /**
     * Only this form sets dataField; the error forms leave it null.
     */
    public SignatureResult(int returnCode, String dataField) {
        super(returnCode);
        this.dataField = dataField;
    }

    /**
     * Returns the computed data field, or null on failure.
     */
    public String getDataField() {
        return dataField;
    }
}
