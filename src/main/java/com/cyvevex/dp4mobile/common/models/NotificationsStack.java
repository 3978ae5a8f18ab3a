package com.cyvevex.dp4mobile.common.models;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * An ArrayList used as a stack: the last element is the top.
 */
public class NotificationsStack implements Serializable {

    private ArrayList<NotificationModel> notificationsStack = new ArrayList<>();

    /**
     * Adds the notification on top of the stack,
     * removing a matching entry first if one is present
     * @param notification new notification
     */
    public void addOrReplace(NotificationModel notification) {
        for (int i = 0; i < notificationsStack.size(); ++i) {
            if (notification.matches(notificationsStack.get(i))) {
                notificationsStack.remove(i);
                notificationsStack.add(notification);
                return;
            }
        }

        notificationsStack.add(notification);
    }

    /**
     * @return the notification on top of the stack
     */
    public NotificationModel peek() {
        int size = notificationsStack.size();
        if (size == 0) {
            return null;
        }

        return this.notificationsStack.get(size - 1);
    }

    /**
     * @return list of notifications in the stack
     */
    public ArrayList<NotificationModel> getNotificationsStack() {
        return this.notificationsStack;
    }

    /**
     * Removes the top element of the stack, in case it is not empty
     */
    public void pop() {
        // Nothing to remove
        if (notificationsStack.size() <= 0) {
            return;
        }

        notificationsStack.remove(notificationsStack.size() - 1);
    }

    /**
     * Serialize current object
     * @return serialized object
     */
    public byte[] serialize() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutput oos = new ObjectOutputStream(baos);
            oos.writeObject(this);
            byte[] notificationsByteStack = baos.toByteArray();
            oos.close();
            baos.close();
            return notificationsByteStack;
        } catch (Exception e) {
            return new byte[0];
        }
    }
}
