package com.selrenix.update;

import com.selrenix.rest.SClient.callback.ServerResponse;
import com.selrenix.rest.manager.SettingsManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Timer;

import org.apache.http.concurrent.FutureCallback;

public abstract class UpdateChecker {
   
    protected static final String SECTION = "Updater";

    protected static int CHECK_INTERVAL = 1000 * 60 * 30; // 30 Minutes
    protected static final long RETRY_DELAY = 1000 * 60 * 10; // 10 Minutes
    protected static long UPDATE_PERIOD = 1000 * 60 * 60 * 24 * 2; // 2 Days

    protected ArrayList<UploadInfo> updates = null;
    protected final Timer timer = new Timer(CHECK_INTERVAL, new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            checkForUpdates(null);
        }
    });

    protected UploadListener listener;

    public UpdateChecker() {
        timer.setInitialDelay(10000);
        timer.setRepeats(true);
        if (isCheckUpdates()) {
            timer.start();
        }

    }

    public UpdateChecker setListener(UploadListener listener) {
        this.listener = listener;
        return this;
    }

    public boolean isForced() {
        return false;
    }

    public String getSectionName() {
        return getAppName();
    }

    public static String formatDuration(long millis) {
        String mMS = millis / 1000000 + "";
        String sMS = (millis - millis / 1000000 * 1000000) / 1000 + "";
        return mMS + "." + sMS;
    }

    public abstract String getAppName();

    public abstract String getProductKey();

    public abstract String getServerUrl();

    public abstract String getCurrentVersion();

    public void onServerResponse(ServerResponse response) {
        checkForUpdates(response);
    }

    protected void checkForUpdates(final ServerResponse response) {
        if (response != null || (getLastCheck() + UPDATE_PERIOD < new Date().getTime() && isCheckUpdates())) {

            new Thread() {
                @Override
                public void run() {
                    setLastCheck(new Date().getTime());
                    UpdateRequest.fetchUpdates(UpdateChecker.this, new FutureCallback<ArrayList<UploadInfo>>() {
                        @Override
                        public void completed(ArrayList<UploadInfo> uploads) {
                            setLastCheck(new Date().getTime());
                            if (uploads != null && !uploads.isEmpty()) {
                                updates = uploads;
                                if (isAutomaticDownload() && response == null) {
                                    UpdateRequest.downloadUpdate(UpdateChecker.this, uploads.get(0), null, new FutureCallback<File>() {
                                        @Override
                                        public void completed(File result) {
                                            listener.onUpdateDownloaded(result, updates);
                                        }

                                        @Override
                                        public void failed(Exception ex) {
                                            Logger.getLogger(UpdateChecker.class.getName()).log(Level.WARNING, "Cant download Update 2384957", ex);

                                            // next check is due after RETRY_DELAY
                                            setLastCheck(new Date().getTime() + UPDATE_PERIOD - RETRY_DELAY);

                                        }

                                        @Override
                                        public void cancelled() {

                                        }
                                    });
                                } else {
                                    if (response != null) {
                                        response.complete(true, null);
                                    }
                                    listener.onUpdatesFound(updates);
                                }
                            } else if (response != null) {
                                response.complete(false, null);
                            }

                        }

                        @Override
                        public void failed(Exception excptn) {
                            Logger.getLogger(UpdateChecker.class.getName()).log(Level.INFO, "Connection to UpdateServer failed", excptn);

                            setLastCheck(new Date().getTime() + UPDATE_PERIOD - RETRY_DELAY);
                            if (response != null) {
                                response.complete(false, excptn);
                            }
                        }

                        @Override
                        public void cancelled() {
                            Logger.getLogger(UpdateChecker.class.getName()).log(Level.INFO, "Connection to UpdateServer cancceled");
                            setLastCheck(new Date().getTime() + UPDATE_PERIOD - RETRY_DELAY);
                            if (response != null) {
                                response.complete(false, null);
                            }
                        }
                    });
                }
            }.start();
        }

    }

    public long getLastCheck() {
        long lastCheck = -1l;
        String lastCheckS = SettingsManager.getSettings(getProductKey(), SECTION).getValue("lastCheck");
        if (lastCheckS != null) {
            lastCheck = Long.valueOf(lastCheckS);
        }

        return lastCheck;
    }

    public void setLastCheck(long lastCheck) {
        SettingsManager.getSettings(getProductKey(), SECTION).setValue("lastCheck", lastCheck + "");
    }

    public boolean isAutomaticDownload() {
        long lastCheck = -1l;
        String onString = SettingsManager.getSettings(getProductKey(), SECTION).getValue("automaticDownload");
        if (onString != null && onString.equalsIgnoreCase("true")) {
            return true;
        }
        return false;
    }

    public void setAutomaticDownload(boolean set) {
        if (set) {
            SettingsManager.getSettings(getProductKey(), SECTION).setValue("automaticDownload", "true");
        } else {
            SettingsManager.getSettings(getProductKey(), SECTION).setValue("automaticDownload", "false");
        }

    }

    public boolean isCheckUpdates() {
        long lastCheck = -1l;
        String onString = SettingsManager.getSettings(getProductKey(), SECTION).getValue("checkUpdates");
        if (onString != null && onString.equalsIgnoreCase("false")) {
            return false;
        }
        return true;
    }

    public void setCheckUpdates(boolean set) {
        if (set) {
            SettingsManager.getSettings(getProductKey(), SECTION).setValue("checkUpdates", "true");
            if (!timer.isRunning()) {
                timer.start();
            }
        } else {
            SettingsManager.getSettings(getProductKey(), SECTION).setValue("checkUpdates", "false");
            if (timer.isRunning()) {
                timer.stop();
            }
        }

    }

}
