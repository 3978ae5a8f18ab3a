package com.cyvevex.dp4mobile.common.models.config.server;

import java.util.ArrayList;
import java.util.List;

public class ServerResponse {
    private boolean ready;
    private Slot slot;
    private List<Slot> slots;
    private boolean enabled;
    private ErrorResponse errorResponse;
    private ServerTime serverTime;

    /**
     * Both flags start false, so a new response is neither ready nor enabled until a setter flips
     * them.
     */
    public ServerResponse() {
        slot = new Slot();
        slots = new ArrayList<>();
        // The first slot is preset, the remaining seven use defaults
        slots.add(new Slot(1, 16));
        // Starts at 1 because index 0 already holds the preset slot, giving eight slots in all.
        for (int i = 1; i < 8; i++)
            slots.add(new Slot());
        errorResponse = new ErrorResponse();
        serverTime = new ServerTime();
        setReady(false);
        setEnabled(false);
    }

    public ErrorResponse getErrorResponse() {
        return errorResponse;
    }

    public Slot getSlot() {
        return slot;
    }

    public List<Slot> getSlots() {
        return slots;
    }

    public ServerTime getServerTime() {
        return serverTime;
    }

    public boolean isReady() {
        return ready;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setReady(boolean val) {
        ready = val;
    }

    public void setEnabled(boolean val) {
        enabled = val;
    }
}
