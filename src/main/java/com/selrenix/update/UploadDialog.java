/*
 * Command-line tool that prepares an installer upload, lets the user confirm it in a Swing dialog
 * and passes it to UpdateManager.uploadUpdate. main fills an UploadInfo from the trimmed arguments
 * plus a checksum of the installer file, and shows those values above two editable text areas and
 * a beta checkbox. On confirmation it copies the edited text and checkbox state into the same
 * UploadInfo. The exit code then comes from an upload callback or from the exit after the dialog.
 */
package com.selrenix.update;

import com.selrenix.rest.text.Messages;
import com.selrenix.tools.GridBagHelper;
import com.selrenix.tools.checksum.ChecksumTool;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.apache.http.concurrent.FutureCallback;

public class UploadDialog {
    // args: installer path, download link, version, file name, system, upload url

    public static void main(String[] args) {
        try {
            // With fewer than six arguments this throws ArrayIndexOutOfBoundsException, which the
            // catch at the end only logs.
            String installer = (args[0]).trim();
            UploadInfo uploadInfo = new UploadInfo();

            uploadInfo.downLink = (args[1]).trim();
            uploadInfo.version = (args[2]).trim();
            uploadInfo.fileName = (args[3]).trim();
            // The checksum is computed before any dialog opens, so a failure reading the installer
            // jumps to the catch without showing anything.
            uploadInfo.checksum = ChecksumTool.fileChecksum(installer);
            uploadInfo.system = (args[4]).trim();
            String url = args[5].trim();


            // The text is wrapped in html tags so the JLabel renders the br tags as line breaks
            // and the file name in bold.
            String message = "<html><p><b> Upload File: " + uploadInfo.fileName + "</b><br/>";
            message = message + "Version: " + uploadInfo.version + " <br/>";
            message = message + "downLink: " + uploadInfo.downLink + " <br/>";
            message = message + "checksum: " + uploadInfo.checksum + " <br/>";
            message = message + "System: " + uploadInfo.system + " <br/></html>";

            JPanel panel = new JPanel(new BorderLayout(15, 15));
            panel.add(new JLabel(message), BorderLayout.NORTH);

            JTextArea comment = new JTextArea(7, 30);
            comment.setText("Beschreibung");

            JTextArea description = new JTextArea(7, 30);
            description.setText("Description");

            GridBagHelper.configure(comment);

            // Checked by default, so an upload is marked beta unless the user clears the box.
            JCheckBox isBeta = new JCheckBox("isBeta", true);
            JPanel main = new JPanel(new GridBagLayout());

            // All three components sit in column 0, in rows 0 to 2, each with weights 1.0 so they
            // share extra space evenly.
            GridBagHelper.add(main, comment, 0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), GridBagConstraints.CENTER);
            GridBagHelper.add(main, description, 0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), GridBagConstraints.CENTER);
            GridBagHelper.add(main, isBeta, 0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), GridBagConstraints.CENTER);
            panel.add(new JScrollPane(main), BorderLayout.CENTER);

            String[] options = {Messages.get("Versenden"), Messages.get("Abbrechen")};
            // Returns the index of the pressed button: 0 for the first option, 1 for the second,
            // and JOptionPane.CLOSED_OPTION (-1) when the window is closed.
            int n = JOptionPane.showOptionDialog(null, panel, Messages.get("FehlerMelden"),
                    JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
                    null, options, options[0]);

            if (n == 0 && comment.getText() != null) {
                System.out.print("upload");
                // The fields are read only after confirmation, so whatever the user typed into the
                // prefilled areas is what gets uploaded, trimmed.
                uploadInfo.description = description.getText().trim();
                uploadInfo.comment = comment.getText().trim();
                uploadInfo.isBeta = isBeta.isSelected();

                // Each callback ends the process: 0 on completion or cancellation, and 1 with the
                // exception message on failure.
                UpdateManager.uploadUpdate(url, uploadInfo, new FutureCallback<Boolean>() {
                    @Override
                    public void completed(Boolean t) {
                        System.out.print("done");
                        System.exit(0);
                    }


                    @Override
                    public void failed(Exception excptn) {
                        System.out.print("Failed! " + excptn.getMessage());
                        System.exit(1);
                    }

                    @Override
                    public void cancelled() {
                        System.out.print("cancelled");
                        System.exit(0);
                    }

                });
            }
            // Exit status 4 applies whenever no callback has already ended the process, for
            // example after choosing the second button or closing the dialog.
            System.exit(4);

        } catch (Exception ex) {
            // The log entry has a null message, and this path makes no System.exit call.
            Logger.getLogger(UploadDialog.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

}
