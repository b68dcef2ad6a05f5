package updater;

import com.selrenix.rest.i18n.Messages;
import com.selrenix.update.UpdateDialogs;
import com.selrenix.update.UploadListener;
import com.selrenix.update.UploadInfo;
import com.selrenix.update.UpdateChecker;

import java.awt.BorderLayout;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class UpdaterApp {

    public static void main(String[] args) {

        Messages.loadBundle("com.selrenix.updater.strings.Updaterstrings");
        Messages.init();

        final UpdateChecker checker = new UpdateChecker() {

            @Override
            public String getId() {
                return "1001000";
            }

            @Override
            public String getName() {
                return "Updater";
            }

            @Override
            public String getTitle() {
                return "Updater";
            }

            @Override
            public String getUrl() {
                return "https://updates.example/findUpdates/";
            }

        };
        checker.setUploadListener(new UploadListener() {
            @Override
            public void upload(ArrayList<UploadInfo> uploadInfo1) {


                UpdateDialogs.showUploadDialog(checker, uploadInfo1, null, null);

            }

            @Override
            public void upload(File jsonFile, ArrayList<UploadInfo> uploadInfo1) {

                UpdateDialogs.showUploadDialog(checker, uploadInfo1, null, jsonFile);

            }


        });

        checker.setBeta(true);
        checker.setForced(false);

        JDialog dialog = new JDialog();
        dialog.setContentPane(new JPanel(new BorderLayout()));
        dialog.setSize(50, 50);
        dialog.getContentPane().add(new JLabel(checker.getName() + "  " + checker.getVersion()), BorderLayout.NORTH);
        dialog.setVisible(true);
    }

}
