/*
 * Downloads one URL to a local file in the background and reports the outcome through a
 * FutureCallback. The constructor builds the download task and queues it on a shared single-thread
 * executor, so it returns before any bytes arrive. While the response body is written, an
 * output-stream subclass counts bytes, pushes progress to the handler and checks for cancellation
 * after each write. getProgress and getProgressText read the byte counters that the worker thread
 * updates.
 */
package com.selrenix.update;

import com.selrenix.rest.gui.progress.ProgressHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.concurrent.FutureCallback;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public class HttpDownloader {

    /**
     * Static and single-threaded, so downloads from every instance run one at a time in the order
     * they were submitted.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Stays -1 until the entity is known, and stays negative if the entity reports an unknown
     * length, which keeps getProgress at 0.
     */
    private volatile long totalBytes = -1;
    /**
     * Only the worker thread writes this counter. It is volatile so that getProgress, called from
     * other threads, sees the latest count.
     */
    private volatile long downloadedBytes = 0;

    public HttpDownloader(final String url, final File file, final FutureCallback<File> callback, final ProgressHandler handler) {
        // Progress updates go to the timeout-wrapped handler, while the cancellation check below
        // polls the original handler.
        final ProgressHandler progress = handler.withTimeout(120000L);
        Runnable task = new Runnable() {

            @Override
            public void run() {
                try (CloseableHttpClient httpclient = HttpClients.createDefault();
                     CloseableHttpResponse response = httpclient.execute(new HttpGet(url))) {
                    // Any final status of 300 or above is turned into an IOException and reaches
                    // callback.failed through the catch below.
                    if (response.getStatusLine().getStatusCode() >= 300) {
                        throw new IOException(response.getStatusLine().toString());
                    }
                    // Creates the parent directories before the stream is opened, because
                    // FileOutputStream cannot create missing directories.
                    file.getParentFile().mkdirs();
                    file.createNewFile();
                    HttpEntity entity = response.getEntity();
                    if (entity != null) {
                        totalBytes = entity.getContentLength();
                        // Bytes are counted in each write overload, so progress follows whichever
                        // writes entity.writeTo happens to issue.
                        try (FileOutputStream out = new FileOutputStream(file) {
                            @Override
                            public void write(byte[] b) throws IOException {
                                super.write(b);
                                downloadedBytes = downloadedBytes + b.length;
                                reportProgress(downloadedBytes);
                                checkCancelled();
                            }

                            @Override
                            public void write(int b) throws IOException {
                                super.write(b);
                                downloadedBytes++;
                                reportProgress(downloadedBytes);
                                checkCancelled();
                            }

                            @Override
                            public void write(byte[] b, int off, int len) throws IOException {
                                super.write(b, off, len);
                                downloadedBytes = downloadedBytes + len;
                                reportProgress(downloadedBytes);
                                checkCancelled();
                            }

                            private void reportProgress(long downloaded) {
                                progress.update(getProgress(), getProgressText());
                            }

                            // Throwing here aborts the running writeTo call.
                            private void checkCancelled() throws IOException {
                                if (handler.isCancelled()) {
                                    // The handler is reset before the throw, so its cancelled
                                    // state does not carry over to its next use.
                                    handler.reset(null);
                                    throw new CancelException("Canceled by User");
                                }
                            }
                        }) {
                            entity.writeTo(out);
                        }
                        // Runs only after try-with-resources has closed the stream, so the file is
                        // complete when the callback sees it.
                        callback.completed(file);
                    } else {
                        callback.failed(new IOException("Entity is null"));
                    }
                } catch (IOException ex) {
                    Logger.getLogger(HttpDownloader.class.getName()).log(Level.SEVERE, null, ex);
                    // A user cancel is logged like a failure but is reported as cancelled, not
                    // failed.
                    if (ex instanceof CancelException) {
                        callback.cancelled();
                    } else {
                        callback.failed(ex);
                    }
                } catch (Throwable ex) {
                    Logger.getLogger(HttpDownloader.class.getName()).log(Level.SEVERE, null, ex);
                    if (ex instanceof Exception) {
                        callback.failed((Exception) ex);
                    } else {
                        callback.failed(new IOException(ex.getMessage()));
                    }
                }
            }
        };
        executor.submit(task);
    }

    public double getProgress() {
        if (totalBytes < 0) {
            return 0;
        }
        if (downloadedBytes < 0) {
            return 0;
        }
        // For example, 500 of 2000 bytes gives 0.25. 2500 of 2000 bytes would give 1.25, which is
        // clamped to 1.0.
        double d = downloadedBytes / (double) totalBytes;
        if (d > 1.0) {
            d = 1.0;
        }
        if (d < 0) {
            d = 0;
        }
        return d;
    }

    public String getProgressText() {
        return com.selrenix.rest.SClient.util.ProgressFormatter.format(getProgress(), totalBytes, downloadedBytes);
    }


}
