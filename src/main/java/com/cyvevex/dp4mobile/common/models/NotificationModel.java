package com.cyvevex.dp4mobile.common.models;

import java.io.Serializable;

/**
 * Serializable so it can be written out as part of a NotificationsStack. Fields start as empty
 * strings so matches() can compare them even when a constructor leaves some unset.
 */
public class NotificationModel implements Serializable {

    private String serial = "";
    private String name = "";
    private String tdsActionId = "";
    private String challengeKey = "";
    private String secureChannelActionId = "";

    /**
     * @param serial serial number of the notification
     * @param name name of the notification
     * @param tdsActionId action id of the notification request
     */
    public NotificationModel(String serial, String name, String tdsActionId) {
        this.serial = serial;
        this.name = name;
        this.tdsActionId = tdsActionId;
    }

    /**
     * @param serial serial number of the notification
     * @param name name of the notification
     * @param challengeKey challenge key of the notification
     * @param secureChannelActionId secure channel action id
     */
    public NotificationModel(String serial, String name, String challengeKey, String secureChannelActionId){
        this.serial = serial;
        this.name = name;
        this.challengeKey = challengeKey;
        this.secureChannelActionId = secureChannelActionId;
    }

    /**
     * @param notification dp4 notification
     * @return true if notification has the same serial, action ids and challenge key as its own
     */
    public boolean matches(NotificationModel notification) {
        return notification.getSerial().equals(this.serial)
                && notification.getTdsActionId().equals(this.tdsActionId)
                && notification.getChallengeKey().equals(this.challengeKey)
                && notification.getSecureChannelActionId().equals(this.secureChannelActionId);
    }

    /**
     * @return challenge key of the notification
     */
    public String getChallengeKey() {
        return challengeKey;
    }

    /**
     * @return the name of the notification
     */
    public String getName() {
        return this.name;
    }

    /**
     * @return secure channel action id
     */
    public String getSecureChannelActionId() {
        return secureChannelActionId;
    }

    /**
     * @return serial number of the notification
     */
    public String getSerial() {
        return this.serial;
    }

    /**
     * @return action id of the TDS notification request
     */
    public String getTdsActionId() {
        return this.tdsActionId;
    }
}
