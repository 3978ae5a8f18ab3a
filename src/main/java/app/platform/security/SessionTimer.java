package app.platform.security;

/**
 * Singleton timer tracking the remaining time of a session
 */
public class SessionTimer {
    /**
     * Lazily created without synchronization; call it from one thread only.
     */
    private static SessionTimer instance;

    /**
     * Long.MAX_VALUE marks "not started"; the first getRemaining() call starts the timer.
     */
    private long startTime = Long.MAX_VALUE;
    private int duration;

    /** private constructor. Use getInstance() instead */
    private SessionTimer() {
    }

    /**
     * Returns the SessionTimer instance
     */
    public static SessionTimer getInstance() {
        if (instance == null) {
            instance = new SessionTimer();
        }
        return instance;
    }

    /**
     * Returns the time remaining until the session expires in milliseconds
     */
    public long getRemaining() {
        if (startTime == Long.MAX_VALUE) {
            startTime = System.currentTimeMillis();
        }

        // With a duration of 60000 and 15000 ms elapsed, this returns 45000; it goes negative once
        // the duration has passed.
        return (duration - (System.currentTimeMillis() - startTime));
    }

    /**
     * Determine if the session has expired; an expired session restarts the timer
     *
     * @return true if the session has expired since the timer was (re)started, false otherwise
     */
    public boolean isExpired() {
        boolean expired = false;
        if (getRemaining() < 0) {
            expired = true;
            // Restarts the timer at the moment expiry is detected, so the next check counts a
            // whole new duration.
            startTime = System.currentTimeMillis();
        }
        return expired;
    }

    /**
     * Reset the session timer
     */
    public void reset() {
        startTime = Long.MAX_VALUE;
    }

    /**
     * Sets the session duration
     *
     * @param newDuration a session duration in milliseconds
     */
    public void setDuration(int newDuration) {
        this.duration = newDuration;
    }

}
