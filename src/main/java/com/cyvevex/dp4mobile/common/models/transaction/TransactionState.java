/*
 * Holds the transaction state: the list of items, the current item, a notifications stack,
 * language, version, an attempt limit, a sent flag and two timestamps. Items enter through
 * addItem, which skips an item whose name is already present. They leave through processItem,
 * which keeps approved items but deletes the stored credential of any other item before removing
 * it. Biometric prompting is tracked per item, but read and set across the whole list at once.
 */
package com.cyvevex.dp4mobile.common.models.transaction;

import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.managers.AbstractStorageManager;
import com.cyvevex.dp4mobile.common.managers.DialogManager;
import com.cyvevex.dp4mobile.common.models.NotificationsStack;
import com.cyvevex.dp4mobile.common.utils.FadParser;

import java.util.ArrayList;
import java.util.List;

public class TransactionState {
    private boolean completed;
    private TransactionData current;
    /**
     * Final, but getItems returns this live list, so callers can add to it without addItem's
     * duplicate check.
     */
    private final List<TransactionData> items;
    private NotificationsStack notifications;
    private int maxAttempts;
    private String language;
    private int version;
    private boolean sent;
    private String ivrSettings;
    /**
     * The server flag passed to getTimestamp and setTimestamp picks one of these two.
     */
    private long localTimestamp;
    private long serverTimestamp;

    /**
     * Language, IVR settings and the current item start null, and version starts at zero.
     */
    public TransactionState() {
        setMaxAttempts(5);
        items = new ArrayList();
        notifications = new NotificationsStack();
    }

    /**
     * Example: after setTimestamp(100, true), getTimestamp(true) gives 100 and getTimestamp(false)
     * still gives the local value.
     */
    public long getTimestamp(boolean server) {
        return server ? this.serverTimestamp : this.localTimestamp;
    }

    public String getLanguage() {
        return this.language;
    }

    public int getMaxAttempts() {
        return this.maxAttempts;
    }

    public int getVersion() {
        return this.version;
    }

    public TransactionData getCurrent() {
        return this.current;
    }

    public String getIvrSettings() {
        return this.ivrSettings;
    }

    public NotificationsStack getNotifications() {
        return this.notifications;
    }

    public List<TransactionData> getItems() {
        return this.items;
    }

    /**
     * True when the biometric protection was asked for every item; an empty list gives true.
     */
    public boolean isAllBiometricAsked() {
        // Stops at the first item not yet asked.
        for (int i = 0; i < this.items.size(); i++) {
            if (!this.items.get(i).isBiometricAsked()) {
                return false;
            }
        }
        return true;
    }

    public boolean isCompleted() {
        return this.completed;
    }

    public boolean isSent() {
        return this.sent;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setTimestamp(long timestamp, boolean server) {
        if (server) {
            this.serverTimestamp = timestamp;
        } else {
            this.localTimestamp = timestamp;
        }
    }

    /**
     * An approved item clears current and marks the state sent but stays in items. Any other item
     * is removed after deleting the credential kept for its label, and a ControllerException is
     * swallowed so the removal still happens.
     */
    public void processItem(TransactionData transactionData) {
        // The current item is cleared whichever item is passed in, and the approved item stays in
        // the list.
        if (transactionData.isApproved()) {
            this.current = null;
            this.sent = true;
        } else {
            try {
                // A null parser means there is no credential to delete, and the item is still
                // removed.
                FadParser parser = AbstractStorageManager.createCryptoInfo(transactionData);
                if (parser != null) {
                    DialogManager.getInstance().deleteCredential(parser.getLabel());
                }
            } catch (ControllerException ignored) {
            }
            // TransactionData defines no equals, so only the exact object is removed; an item that
            // isn't listed leaves the list unchanged.
            this.items.remove(transactionData);
        }
    }

    /**
     * Skips an item whose name equals an existing one. A null name never matches, so such items are
     * always added.
     */
    public void addItem(TransactionData transactionData) {
        boolean found;
        int i = 0;
        String name = transactionData.getName();
        // Example: with items named "a" and "b", an incoming "b" matches at index 1 and is
        // skipped, while "c" runs past the end and is added.
        while (true) {
            if (i < this.items.size()) {
                if (name != null && name.equals(this.items.get(i).getName())) {
                    found = true;
                    break;
                }
                i++;
            } else {
                found = false;
                break;
            }
        }
        if (!found) {
            this.items.add(transactionData);
        }
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public void setIvrSettings(String ivrSettings) {
        this.ivrSettings = ivrSettings;
    }

    /**
     * Does not add the item to the list.
     */
    public void setCurrent(TransactionData transactionData) {
        this.current = transactionData;
    }

    public void setNotifications(NotificationsStack notificationsStack) {
        this.notifications = notificationsStack;
    }

    public void setMaxAttempts(int maxAttempts) {
        this.maxAttempts = maxAttempts;
    }

    /**
     * Only items listed now are changed; items added later keep their own flag.
     */
    public void setAllBiometricAsked(boolean asked) {
        for (int i = 0; i < this.items.size(); i++) {
            this.items.get(i).setBiometricAsked(asked);
        }
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setSent(boolean sent) {
        this.sent = sent;
    }
}
