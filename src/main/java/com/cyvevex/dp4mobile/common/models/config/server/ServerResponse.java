package com.cyvevex.dp4mobile.common.models.config.server;

import java.util.ArrayList;
import java.util.List;

public class ServerResponse {
    private boolean advancedActivationV1;
    private Slot challenge;
    private List<Slot> dataFields;
    private boolean checksumV1;
    private ErrorResponse activationResponse;
    private ServerTime synchronizeTimeResponse;

    /**
     * Both flags start false, so AdvancedActivationV1 and ChecksumV1 are off until a setter turns
     * them on.
     */
    public ServerResponse() {
        challenge = new Slot();
        dataFields = new ArrayList<>();
        // The first data field is preset, the remaining seven use defaults
        dataFields.add(new Slot(1, 16));
        // Starts at 1 because index 0 already holds the preset field, giving eight fields in all.
        for (int i = 1; i < 8; i++)
            dataFields.add(new Slot());
        activationResponse = new ErrorResponse();
        synchronizeTimeResponse = new ServerTime();
        setAdvancedActivationV1(false);
        setChecksumV1(false);
    }

    public ErrorResponse getActivationResponse() {
        return activationResponse;
    }

    public Slot getChallenge() {
        return challenge;
    }

    public List<Slot> getDataFields() {
        return dataFields;
    }

    public ServerTime getSynchronizeTimeResponse() {
        return synchronizeTimeResponse;
    }

    public boolean isAdvancedActivationV1() {
        return advancedActivationV1;
    }

    public boolean isChecksumV1() {
        return checksumV1;
    }

    public void setAdvancedActivationV1(boolean enabled) {
        advancedActivationV1 = enabled;
    }

    public void setChecksumV1(boolean enabled) {
        checksumV1 = enabled;
    }
}
