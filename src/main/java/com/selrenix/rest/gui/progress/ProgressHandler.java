package com.selrenix.rest.gui.progress;

/**
 * A download polls isCancelled to stop early; reset makes the handler usable again.
 */
public interface ProgressHandler {

    /**
     * @return this handler, counted as cancelled when it gets no update within the timeout
     */
    ProgressHandler withTimeout(long timeoutMillis);

    void update(double progress, String message);

    void setStatus(String message);

    boolean isCancelled();

    void reset(String message);
}
