/*
 * Starts the updater: it loads message strings and defines an UpdateChecker with fixed product
 * identity. Both listener methods forward to UpdateDialogs.showUpdateDialog, and only the second
 * passes the file. It then calls deleteOldVersion, enables beta, disables forced mode and opens a
 * small window showing the app name and version.
 */
package updater;

import com.selrenix.rest.text.Messages;
import com.selrenix.update.UpdateDialogs;
import com.selrenix.update.UploadListener;
import com.selrenix.update.UploadInfo;
import com.selrenix.update.UpdateChecker;
import com.selrenix.update.UpdateManager;

import java.awt.BorderLayout;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class UpdaterApp {

    public static void main(String[] args) {

        // The bundle is set, then loaded, before any dialog asks Messages for text.
        Messages.setBundle("com.selrenix.updater.strings.Updaterstrings");
        Messages.load();

        final UpdateChecker checker = new UpdateChecker() {

            @Override
            public String getProductName() {
                return "1001000";
            }

            @Override
            public String getAppName() {
                return "Updater";
            }

            @Override
            public String getSectionName() {
                return "Updater";
            }

            @Override
            public String getUrl() {
                // Running with -Dupdater.url=... replaces this default endpoint.
                return System.getProperty("updater.url", "https://updates.example/findUpdates/");
            }

            @Override
            public String getVersion() {
                return "1.0";
            }

        };
        checker.setDownloader(new UploadListener() {
            @Override
            public void upload(ArrayList<UploadInfo> updates) {


                UpdateDialogs.showUpdateDialog(checker, updates, null, null);

            }

            @Override
            public void upload(File updateFile, ArrayList<UploadInfo> updates) {

                UpdateDialogs.showUpdateDialog(checker, updates, null, updateFile);

            }


        });

        UpdateManager.deleteOldVersion(checker);
        // Beta and forced are set after deleteOldVersion has already been called with the checker.
        checker.setBeta(true);
        checker.setForced(false);

        JDialog dialog = new JDialog();
        dialog.setContentPane(new JPanel(new BorderLayout()));
        // The window is 50 by 50 pixels; its label reads "Updater  1.0", with two spaces between
        // name and version.
        dialog.setSize(50, 50);
        dialog.getContentPane().add(new JLabel(checker.getAppName() + "  " + checker.getVersion()), BorderLayout.NORTH);
        dialog.setVisible(true);
    }

}
