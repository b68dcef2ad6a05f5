/*
 * Receives each progress change together with the DownloadProgress that sent it.
 */
package com.selrenix.rest.gui.progress;

public interface ProgressListener {

    void onProgress(DownloadProgress source, double progress, String message);
}
