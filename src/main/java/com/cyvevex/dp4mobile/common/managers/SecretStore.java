/*
 * Holds one secret in memory for the global password feature and drops it after a period of
 * inactivity. storeSecret passes the string through AbstractKeyManager with a key from
 * ResponseCalculator and starts the timer. getSecret passes the stored bytes back through the same
 * call path with the same key and mode to rebuild the string. clearSecret zeroes and drops the
 * bytes and stops the timer. The static methods synchronize on the class, so a clear from the
 * timer thread waits for any store or read in progress.
 */
package com.cyvevex.dp4mobile.common.managers;

import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.utils.ResponseCalculator;

public class SecretStore {
    /**
     * Read once when each timer is built, so a new timeout setting applies only to timers started
     * afterwards.
     */
    private final int timeoutSeconds;
    /**
     * Null means that no secret is held.
     */
    private static byte[] encryptedSecret;
    private static SecretStore.InactivityTimer timerThread;

    private SecretStore() {
        timeoutSeconds = AppContext.getActivationSettings().getGeneral().getGlobalPassword().getTimeoutSeconds();
    }

    /**
     * Only sets the timer's flag; a sleeping timer sees it at its next one-second check and then
     * exits without clearing.
     */
    public synchronized static void stopTimer() {
        if (timerThread != null) {
            timerThread.interrupt();
            timerThread = null;
        }
    }

    public synchronized static String getSecret() throws ControllerException {
        String secret;
        // With no secret, an empty string is returned, so only hasSecret tells an empty stored
        // secret apart from none.
        if (encryptedSecret == null) {
            secret = "";
        } else {
            // Key protecting the secret held in memory
            String secretKey = ResponseCalculator.computeResponse("C50E65F6CC1AE23F293A40B956F8FD59",
                    "2EB93A24A3C22DF7C6FDFD376E2FCD3315DB0EB38C1297E44BF36850B52F770134619F53CB32E4C7EE023FA0A9EA449CFD6FB4F5B4A4F13AF2E676512AC6CF6E");
            // new String uses the default charset, matching getBytes in storeSecret.
            secret = new String(AbstractKeyManager.getInstance().encrypt(encryptedSecret, secretKey, (byte) 3));
        }

        return secret;
    }

    public synchronized static boolean hasSecret() {
        return encryptedSecret != null;
    }

    /**
     * Also serves as the activity signal. A live timer has its clock reset, and nothing starts
     * when settings are missing, the feature is off or no secret is held.
     */
    public synchronized static void startTimer() {
        if (AppContext.getActivationSettings() != null &&
                AppContext.getActivationSettings().getGeneral().getGlobalPassword().isEnabled() &&
                encryptedSecret != null) {
            // A timer that has already ended, for example after a timeout, is replaced by a new
            // one.
            if (timerThread != null && timerThread.isAlive()) {
                timerThread.resetActivity();
            } else {
                // The inner class needs an outer instance, which also supplies the timeout.
                timerThread = new SecretStore().new InactivityTimer();
                timerThread.start();
            }
        }
    }

    public synchronized static void clearSecret() {
        if (encryptedSecret != null) {
            // Overwritten before the reference is dropped, so the bytes do not stay in the array.
            for (int i = 0; i < encryptedSecret.length; i++) {
                encryptedSecret[i] = 0;
            }
            encryptedSecret = null;
            // The timer is stopped, so that it does not clear a secret stored later.
            stopTimer();
        }
    }

    /**
     * A null secret is stored as empty. When the feature is off, nothing is stored and any earlier
     * secret is kept.
     */
    public synchronized static void storeSecret(String secret) throws ControllerException {
        if (secret == null) {
            secret = "";
        }

        if (AppContext.getActivationSettings().getGeneral().getGlobalPassword().isEnabled()) {
            // Key protecting the secret held in memory
            String secretKey = ResponseCalculator.computeResponse("C50E65F6CC1AE23F293A40B956F8FD59",
                    "2EB93A24A3C22DF7C6FDFD376E2FCD3315DB0EB38C1297E44BF36850B52F770134619F53CB32E4C7EE023FA0A9EA449CFD6FB4F5B4A4F13AF2E676512AC6CF6E");
            encryptedSecret = AbstractKeyManager.getInstance().decrypt(secret.getBytes(), secretKey, (byte) 3);
            startTimer(); // Activate the timer as soon as we put something in
        }
    }

    private final class InactivityTimer extends Thread {
        /**
         * Volatile because caller threads write these fields while the timer thread reads them.
         */
        private volatile long lastActivity;
        private volatile boolean interrupted = false;

        public InactivityTimer() {
            resetActivity();
        }

        public void resetActivity() {
            lastActivity = System.currentTimeMillis();
        }

        @Override
        public void interrupt() {
            // Only sets the flag and does not wake a thread in sleep.
            interrupted = true;
        }

        @Override
        public void run() {
            // Integer division floors the elapsed time. With a 300-second timeout, 299.9 s gives
            // 299 and the loop goes on; at 300 s it ends.
            while ((System.currentTimeMillis() - lastActivity) / 1000 < timeoutSeconds && !interrupted) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // An interrupt that did not come from stopTimer still clears the secret.
                    if (!interrupted) {
                        clearSecret();
                    }
                    return;
                }
            }

            // A timer that was stopped leaves the secret as it is.
            if (!interrupted) {
                clearSecret();
            }
        }
    }
}
