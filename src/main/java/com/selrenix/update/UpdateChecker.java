/*
 * Asks an update server, through UpdateManager, whether newer releases exist, and hands any it
 * finds to an UploadListener, either after automatically downloading the first entry or as a list.
 * A Swing timer, started in the constructor when checks are enabled, triggers checks; each check
 * runs on a new thread. Unprompted checks proceed only once updateInterval has passed since the
 * last-check time stored in a preference node under the product name. The same node holds the
 * automatic-download and check-enabled flags. Subclasses supply the app, product, URL and version.
 */
package com.selrenix.update;

import com.selrenix.rest.SClient.callback.BooleanCallback;
import com.selrenix.rest.SClient.callback.Callback;
import com.selrenix.rest.manager.PreferenceManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Timer;

import org.apache.http.concurrent.FutureCallback;

/**
 * this class checks for Updates
 */
public abstract class UpdateChecker {


    //<editor-fold defaultstate="collapsed" desc="static vars">
    protected final static String NODE_NAME = "Updater";
    /**
     * Timer period in milliseconds (1,800,000). It is read only when the constructor builds the
     * timer, so changing it later leaves existing timers unaffected.
     */
    protected static int checkDelay = 1000 * 60 * 30; // 30 Minutes

    protected final static long RETRY_DELAY = 1000 * 60 * 10; // 10 Minutes
    /**
     * 172,800,000 ms still fits in an int, so the multiplication does not overflow before it
     * widens to long.
     */
    protected static long updateInterval = 1000 * 60 * 60 * 24 * 2; // 2 Days
    //</editor-fold>
    protected AtomicReference<String> certificate = new AtomicReference<>();
    /**
     * Stays null until a check returns a non-empty list, then holds the latest list that is passed
     * to the downloader.
     */
    protected ArrayList<UploadInfo> updates = null;
    protected final Timer timer;
    /**
     * Must be set before a check finds updates, because the completion handlers call it without a
     * null check.
     */
    protected UploadListener downloader;
    protected boolean beta;
    protected boolean forced;

    //<editor-fold defaultstate="collapsed" desc="Constructors">

    public UpdateChecker() {
        // Ticks pass a null callback, so each tick is still gated by the interval and the enabled
        // flag in checkForUpdates.
        timer = new Timer(checkDelay, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                checkForUpdates(null, false, false);
            }
        });
        // The first tick comes 10 seconds after start, then one every checkDelay.
        timer.setInitialDelay(1000 * 10);
        timer.setRepeats(true);
        // An absent preference counts as enabled, so a fresh install starts the timer.
        if (isCheckUpdates()) {
            timer.start();
        }
    }

    /**
     * Returns this so construction can be chained.
     */
    public UpdateChecker setDownloader(UploadListener downloader) {
        this.downloader = downloader;
        return this;
    }

    public void setBeta(boolean beta) {
        this.beta = beta;
    }

    public boolean needsBeta() {
        return beta;
    }

    public void setForced(boolean forced) {
        this.forced = forced;
    }

//</editor-fold>
    /**
     * overwrite this to switch off or on Update Check
     */
    public boolean isUpdateAllowed() {
        return false; // off by default
    }

    public boolean isForced() {
        return forced;
    }

    public String getSectionName() {
        return getAppName();
    }


    /**
     * Takes microseconds and returns seconds with three millisecond digits; for 1,234,567 the
     * seconds are 1 and (1,234,567 − 1,000,000) / 1000 = 234, giving "1.234".
     */
    public static String formatSeconds(long micro) {
        String sec = "" + micro / 1000000;
        String msec = String.format("%03d", (micro - ((micro / 1000000) * 1000000)) / 1000);
        return sec + "." + msec;
    }

    public abstract String getAppName();

    public abstract String getProductName();

    public abstract String getUrl();

    public abstract String getVersion();

    public void onServerResponse(BooleanCallback callback) {
        checkForUpdates(callback);
    }


    /**
     * Answers at once from the cached certificate. Otherwise it runs forced checks and rereads the
     * field after each one, giving up after five checks in total (the counter reaches 5).
     */
    public void fetchCertificate(final Callback<String, Exception> callback) {
        String cert = certificate.get();
        final AtomicInteger attempts = new AtomicInteger(0);
        if(cert!=null){
            callback.onResult(cert,null);
        } else {
        checkForUpdates(new BooleanCallback() {
            @Override
            public void onResult(Boolean result, Exception exception) {
                String cert = certificate.get();
                if(cert!=null){
                    callback.onResult(cert,null);
                } else if(attempts.incrementAndGet()<5) {
                    try {
                        // The one-second pause runs on the thread that delivered the check result,
                        // before the next forced check is started.
                        Thread.sleep(1000);
                        // With force set, the check only reports false, so it neither stores the
                        // list nor writes the last-check time.
                        checkForUpdates(this, true, true);
                    } catch (InterruptedException e) {
                        callback.onResult(null,new IOException("Cant load Certificate"));
                    }
                } else{
                    callback.onResult(null,new IOException("Cant load Certificate"));
                }
            }
        },true,true);

        }
    }

    public void checkForUpdates(BooleanCallback callback) {
        checkForUpdates(callback, false, false);
    }

    protected void checkForUpdates(final BooleanCallback callback, final boolean interactive, final boolean force) {
        // A non-null callback bypasses both the interval and the enabled flag. When no time has
        // been stored, getLastCheck yields −1, so −1 + updateInterval is below the current time
        // and the first check proceeds.
        if (callback != null || (getLastCheck() + updateInterval < new Date().getTime() && isCheckUpdates())) {
            new Thread() {
                @Override
                public void run() {
                    if (!force) {
                        // Writing the start time before the request makes timer ticks that fire
                        // while it is pending fail the interval gate.
                        setLastCheck(new Date().getTime());
                    }
                    UpdateManager.fetchUpdates(UpdateChecker.this, new FutureCallback<ArrayList<UploadInfo>>() {
                        @Override
                        public void completed(ArrayList<UploadInfo> updates) {
                            // Forced calls need a non-null callback, since it is dereferenced
                            // here.
                            if (force) {
                                callback.onResult(false, null);
                                return;
                            }
                            setLastCheck(new Date().getTime());
                            if (updates != null && ! updates.isEmpty()) {
                                UpdateChecker.this.updates = updates;
                                // Only unprompted checks download automatically. A caller-supplied
                                // callback is told true, and the list goes to the downloader
                                // instead.
                                if (isAutomaticDownload() && callback == null) {
                                    // Only the first entry of the returned list is downloaded.
                                    UpdateManager.downloadUpdate(UpdateChecker.this, updates.get(0), null, new FutureCallback<File>() {
                                        @Override
                                        public void completed(File update) {
                                            downloader.upload(update, UpdateChecker.this.updates);
                                        }

                                        @Override
                                        public void failed(Exception e) {
                                            Logger.getLogger(UpdateChecker.class.getName()).log(Level.WARNING, "Cant download Update 2384957", e);
                                            // Stores a time RETRY_DELAY short of one interval
                                            // ahead. Unprompted checks resume once the current
                                            // time passes that stored value plus updateInterval.
                                            setLastCheck(new Date().getTime() + updateInterval - RETRY_DELAY);
                                        }

                                        @Override
                                        public void cancelled() {

                                        }
                                    });
                                } else {
                                    if (callback != null) {
                                        callback.onResult(true, null);
                                    }
                                    downloader.upload(UpdateChecker.this.updates);
                                }
                            } else {
                                if (callback != null) {
                                    callback.onResult(false, null);
                                }
                            }
                        }

                        @Override
                        public void failed(Exception e) {
                            Logger.getLogger(UpdateChecker.class.getName()).log(Level.INFO, "Connection to UpdateServer failed", e);
                            // Moves the stored time forward the same way as a failed download, and
                            // reports the exception to the caller.
                            setLastCheck(new Date().getTime() + updateInterval - RETRY_DELAY);
                            if (callback != null) {
                                callback.onResult(false, e);
                            }
                        }

                        @Override
                        public void cancelled() {
                            Logger.getLogger(UpdateChecker.class.getName()).log(Level.INFO, "Connection to UpdateServer cancceled");
                            setLastCheck(new Date().getTime() + updateInterval - RETRY_DELAY);
                            if (callback != null) {
                                callback.onResult(false, null);
                            }
                        }
                    });
                }
            }.start();
        }
    }

//<editor-fold defaultstate="collapsed" desc="getter / setter">
    /**
     * return the last check of the updater
     */
    public long getLastCheck() {
        // Returns −1 when nothing is stored. A non-numeric stored value makes Long.valueOf throw
        // NumberFormatException.
        long lastCheck = -1;
        String strLastCheck = PreferenceManager.getNode(getProductName(), NODE_NAME).getValue("lastCheck");
        if (strLastCheck != null) {
            lastCheck = Long.valueOf(strLastCheck);
        }
        return lastCheck;
    }

    public void setLastCheck(long timeInMillis) {
        PreferenceManager.getNode(getProductName(), NODE_NAME).setValue("lastCheck", "" + timeInMillis);
    }

    /**
     * is the updater set to automatic download a new version
     */
    public boolean isAutomaticDownload() {
        String strAutomaticDownload = PreferenceManager.getNode(getProductName(), NODE_NAME).getValue("automaticDownload");
        // Only "true", in any letter case, enables it; a missing or other value leaves automatic
        // download off.
        if (strAutomaticDownload != null && strAutomaticDownload.equalsIgnoreCase("true")) {
            return true;
        }
        return false;
    }

    /**
     * set the updater to automatic download an new version
     */
    public void setAutomaticDownload(boolean automaticDownload) {
        if (automaticDownload) {
            PreferenceManager.getNode(getProductName(), NODE_NAME).setValue("automaticDownload", "true");
        } else {
            PreferenceManager.getNode(getProductName(), NODE_NAME).setValue("automaticDownload", "false");
        }
    }

    /**
     * is the updater set to check for updates
     */
    public boolean isCheckUpdates() {
        String strCheckUpdates = PreferenceManager.getNode(getProductName(), NODE_NAME).getValue("checkUpdates");
        // The opposite default of isAutomaticDownload: only "false", in any letter case, disables
        // checks.
        if (strCheckUpdates != null && strCheckUpdates.equalsIgnoreCase("false")) {
            return false;
        }
        return true;
    }

    /**
     * set the updater to check for updates
     */
    public void setCheckUpdates(boolean checkUpdates) {
        if (checkUpdates) {
            PreferenceManager.getNode(getProductName(), NODE_NAME).setValue("checkUpdates", "true");
            // Starting the timer again waits the 10-second initial delay before the first tick,
            // and the running checks keep this call from starting or stopping the timer twice.
            if (!timer.isRunning()) {
                timer.start();
            }
        } else {
            PreferenceManager.getNode(getProductName(), NODE_NAME).setValue("checkUpdates", "false");
            if (timer.isRunning()) {
                timer.stop();
            }
        }
    }

    //</editor-fold>
}
