/*
 * Keeps the latest progress fraction and passes each update or status message to one optional
 * listener. update stores the fraction and then goes through setStatus, so both refresh the time
 * of last activity. isCancelled reports true after cancel() or once no status has arrived within
 * the timeout that the constructor or withTimeout sets. reset clears only the explicit flag, and
 * its update(0, ...) also restarts the clock.
 */
package com.selrenix.rest.gui.progress;

/**
 * Progress of a download: hands every update and status on to its listener
 */
public class DownloadProgress implements ProgressHandler {

    private volatile long timeoutMillis;
    private volatile long lastUpdate = System.currentTimeMillis();
    private volatile boolean cancelled;
    private volatile double progress;
    private ProgressListener listener;

    public DownloadProgress(String title, int timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    public void setListener(ProgressListener listener) {
        this.listener = listener;
    }

    public void cancel() {
        cancelled = true;
    }

    @Override
    public ProgressHandler withTimeout(long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
        return this;
    }

    @Override
    public void update(double progress, String message) {
        this.progress = progress;
        setStatus(message);
    }

    @Override
    public void setStatus(String message) {
        lastUpdate = System.currentTimeMillis();
        if (listener != null) {
            listener.onProgress(this, progress, message);
        }
    }

    @Override
    public boolean isCancelled() {
        // Example: with a 20000 ms timeout and the last status 25000 ms ago, 25000 > 20000 gives
        // true even though cancel() was never called.
        return cancelled || System.currentTimeMillis() - lastUpdate > timeoutMillis;
    }

    @Override
    public void reset(String message) {
        cancelled = false;
        update(0, message);
    }
}
