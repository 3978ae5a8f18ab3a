package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.Base64;

/**
 * Stands in for com.google.firebase.messaging.FirebaseMessaging (Firebase Cloud Messaging), which
 * cannot be had in this build: the push token is made locally, once per process, from random
 * bytes, in place of the one the messaging service would issue.
 */
public class FirebaseMessaging {
    private static FirebaseMessaging instance;

    private final String token;

    private FirebaseMessaging() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        this.token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /**
     * Returns the single instance, made on first use.
     */
    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    /**
     * Returns a completed task holding this process's push token.
     */
    public Task<String> getToken() {
        return Tasks.forResult(token);
    }
}
