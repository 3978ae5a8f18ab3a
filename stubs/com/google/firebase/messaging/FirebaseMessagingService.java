package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Stands in for com.google.firebase.messaging.FirebaseMessagingService (Firebase Cloud Messaging),
 * which cannot be had in this build: a service that hands each message delivered to it (an intent
 * with the action com.google.firebase.MESSAGING_EVENT, the data payload in its extras) to
 * onMessageReceived.
 */
public class FirebaseMessagingService extends Service {

    /**
     * Called for each message received; the default does nothing.
     */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.google.firebase.MESSAGING_EVENT".equals(intent.getAction())) {
            Bundle extras = intent.getExtras();
            onMessageReceived(new RemoteMessage(extras != null ? extras : new Bundle()));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
