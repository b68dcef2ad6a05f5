package com.selrenix.update;

import java.io.IOException;

/**
 * Thrown when the user cancels a download
 */
public class CancelException extends IOException {

    /**
     * An IOException, so it can be thrown from OutputStream.write and told apart in IOException
     * handlers.
     */
    public CancelException(String message) {
        super(message);
    }
}
