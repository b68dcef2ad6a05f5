package com.selrenix.rest.manager;

/**
 * Whether an update's installer has been started
 */
public class UpdateState {

    /**
     * Volatile so a change is seen by other threads without locking.
     */
    private static volatile boolean updateRunning;

    public static void setUpdateRunning(boolean running) {
        updateRunning = running;
    }
}
