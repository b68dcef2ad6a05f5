/*
 * Builds the Swing dialogs that offer an update. showUpdateDialog creates or reuses one shared
 * dialog and fills it with the panel from createUpdatePanel, which shows every given update as an
 * HTML changelog, two checkboxes bound to the checker's settings, and a primary action. If no
 * installer file is given, that action swaps the dialog's content for the panel from
 * createDownloadPanel, which starts the download at once, reports progress through a listener and
 * enables installing when the download completes. If a file is given, the action calls
 * UpdateManager.installUpdate directly. main shows the dialog with a stub checker and two sample
 * updates.
 */
package com.selrenix.update;

import com.selrenix.core.gui.buttons.ButtonLayoutHelper;
import com.selrenix.rest.text.Messages;
import com.selrenix.rest.gui.DialogHelper;
import com.selrenix.rest.gui.progress.DownloadProgress;
import com.selrenix.rest.gui.progress.ProgressListener;
import com.selrenix.tools.GridBagHelper;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.apache.http.concurrent.FutureCallback;

/**
 * Every member is static, and the dialog built here is held in a static field, so only one update
 * dialog exists per class loader.
 */
public class UpdateDialogs
{
    /**
     * Created lazily by showUpdateDialog on its first call and reused afterwards; the parameter of
     * the same name in createUpdatePanel shadows this field.
     */
    private static JDialog updateDialog;

    /**
     * @param checker Update checker
     * @param updates List of updates
     * @param executable Installer executable if it is already available, otherwise null
     * @param updateDialog Dialog that holds this embedded panel
     * @return Panel to be shown containing all informations for the update
     */
    public static JPanel createUpdatePanel(UpdateChecker checker,
                                           final ArrayList<UploadInfo> updates, File executable, JDialog updateDialog)
    {
        GridBagLayout layout = new GridBagLayout();
        final JPanel panel = new JPanel(layout);
        int y = 1;
        // Empty labels in columns 0 and 30 act as outer spacers; GridBagLayout gives columns with
        // no components zero width, so the content columns 1 to 4 sit between these margins.
        GridBagHelper.add(panel, new JLabel(""), 0, y, 1, 1, 0, 0, GridBagConstraints.BOTH,
                new Insets(5, 5, 5, 5), GridBagConstraints.NORTH);
        GridBagHelper.add(panel, new JLabel(""), 30, y, 1, 1, 0, 0, GridBagConstraints.BOTH,
                new Insets(5, 5, 5, 5), GridBagConstraints.NORTH);
        JLabel messageLabel;
        // A null executable means the installer has not been downloaded yet, which selects both
        // this message and, further down, the download-then-install action instead of the
        // install-only action.
        if (executable == null)
            messageLabel = new JLabel(
                    Messages.get("UpdateverfuegbarHerunterladenIntallierenFrage"));
        else
            messageLabel = new JLabel(
                    Messages.get("DownloaderfuegbarHerunterladenIntallierenFrage"));
        GridBagHelper.add(panel, messageLabel, 1, y++, 4, 1, 1, 0, GridBagConstraints.BOTH,
                new Insets(15, 5, 10, 5), GridBagConstraints.NORTH);
        // Sorts the caller's list in place, in descending order under
        // UpdateManager.versionComparator, so index 0 is the highest version; both primary actions
        // rely on updates.get(0) being that entry. An empty list makes get(0) throw
        // IndexOutOfBoundsException, so callers must pass at least one update.
        updates.sort((o1, o2) -> UpdateManager.versionComparator.compare(o2.version, o1.version));
        UploadInfo latestUpdate = updates.get(0);
        String changelogHtml = "";
        for (UploadInfo upload : updates)
        {
            String description;
            // The German locale shows the comment field and every other language the description
            // field, so each update needs the field for the locales it will be shown in.
            if (Locale.getDefault().getLanguage().equalsIgnoreCase(Locale.GERMAN.getLanguage()))
                description = upload.comment;
            else
                description = upload.description;
            // An identity check, because latestUpdate is the same object as the first list
            // element. For versions 4.2.1 and 4.2.2, if the comparator ranks 4.2.2 higher, only
            // the 4.2.2 heading gets the current-version suffix.
            if (latestUpdate == upload)
                changelogHtml += "<h2 style=\"padding-left:10px\">" +
                         upload.version + " - " + Messages.get("AktuelleVersion") + "</h2>" +
                        "<div style=\"padding-left:20px\">" + description + "</div>";
            else
                changelogHtml += "<h2 style=\"padding-left:10px\">" +
                        upload.version + "</h2>" +
                        "<div style=\"padding-left:20px\">" + description + "</div>";
        }

        // Descriptions are concatenated without escaping, so HTML in the update text is rendered
        // as markup.
        JEditorPane textPanel = new JEditorPane("text/html", changelogHtml);
        textPanel.setEditable(false);
        // HONOR_DISPLAY_PROPERTIES makes the HTML pane use the component's font for unstyled text,
        // which is what lets the setFont call below take effect.
        textPanel.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
        // Remove this to get a using Java styled text pane
        textPanel.setFont(new JLabel().getFont());
        JScrollPane scrollPane = new JScrollPane(textPanel);
        // The only row with vertical weight 1, so the scrolling changelog takes all extra height
        // of the dialog.
        GridBagHelper.add(panel, scrollPane, 1, y++, 4, 1, 1, 1, GridBagConstraints.BOTH,
                new Insets(5, 5, 5, 5), GridBagConstraints.BASELINE);

        final JCheckBox autoUpdateCheck = new JCheckBox();
        final JCheckBox autoDownloadCheck = new JCheckBox();
        // All updates are read, only the current version will be installed
        final JButton laterButton = new JButton(new AbstractAction(Messages.get("Spaeter"))
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Disposes whichever window contains the panel; the dialog object stays in the
                // static field and can be shown again.
                SwingUtilities.getWindowAncestor(panel).dispose();
            }
        });
        // An empty full-width row that separates the changelog from the checkboxes.
        GridBagHelper.add(panel, new JLabel(""), 0, y++, 4, 1, 0, 0, GridBagConstraints.BOTH,
                new Insets(5, 5, 5, 5), GridBagConstraints.BASELINE);
        // The checkbox mirrors the checker's stored setting rather than holding its own state.
        autoUpdateCheck.setSelected(checker.isCheckUpdates());
        autoUpdateCheck.setAction(new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Toggles the checker's value and then writes it back into the checkbox, so the
                // checkbox always shows what the checker holds. Auto-download stays usable only
                // while update checking is on, and the later button is relabelled to match.
                checker.setCheckUpdates(!checker.isCheckUpdates());
                autoUpdateCheck.setSelected(checker.isCheckUpdates());
                autoDownloadCheck.setEnabled(checker.isCheckUpdates());
                if (checker.isCheckUpdates())
                    laterButton.setText(Messages.get("Spaeter"));
                else
                    laterButton.setText(Messages.get("Schliessen"));
            }
        });

        autoUpdateCheck.setText(Messages.get("AutomatischUpdatePruefen"));
        // y is not advanced here; the increment below puts the auto-download checkbox on the next
        // row.
        GridBagHelper.add(panel, autoUpdateCheck, 2, y, 4, 1, 1, 0, GridBagConstraints.BOTH,
                new Insets(5, 5, 5, 5), GridBagConstraints.CENTER);
        autoDownloadCheck.setSelected(checker.isAutomaticDownload());
        autoDownloadCheck.setAction(new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Same toggle-then-resync pattern as the update checkbox, applied to the
                // automatic-download setting.
                checker.setAutomaticDownload(!checker.isAutomaticDownload());
                autoDownloadCheck.setSelected(checker.isAutomaticDownload());
            }
        });
        y++;
        autoDownloadCheck.setText(Messages.get("UpdateAutomatischLadenFrage"));
        // Applies at construction the same enabling rule the update checkbox's action applies on
        // each click.
        autoDownloadCheck.setEnabled(checker.isCheckUpdates());
        GridBagHelper.add(panel, autoDownloadCheck, 2, y, 4, 1, 0, 0, GridBagConstraints.BOTH,
                new Insets(0, 5, 15, 5), GridBagConstraints.CENTER);
        y++;
        ButtonLayoutHelper.arrange(laterButton);
        // The later button spans columns 1 to 2 and the primary button sits in column 4 of the
        // same row.
        GridBagHelper.add(panel, laterButton, 1, y, 2, 1, 0, 0, GridBagConstraints.HORIZONTAL,
                new Insets(5, 5, 10, 5), GridBagConstraints.SOUTH);
        // Install
        final JButton primaryButton = new JButton();
        if (executable == null)
        {

            primaryButton.setAction(new AbstractAction(Messages
                    .get("JetztHerunterladenUndInstallieren"))
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    // Reads the dialog from the panel's window ancestor rather than the parameter,
                    // replaces its content with a download panel for the newest update, and
                    // resizes it for that smaller layout. The download starts as soon as
                    // createDownloadPanel runs.
                    JDialog updateDialog = (JDialog) SwingUtilities.getWindowAncestor(panel);
                    updateDialog.setContentPane(createDownloadPanel(checker, updates.get(0),
                            updateDialog));
                    updateDialog.setSize(500, 250);
                    updateDialog.revalidate();
                }
            });
        } else
        {
            // We have the installer executable
            primaryButton.setAction(new AbstractAction(Messages.get("JetztInstallieren"))
            {

                @Override
                public void actionPerformed(ActionEvent e)
                {
                    // Installs from the newest entry's downLink; the success and cancel callbacks
                    // leave the dialog as it is.
                    UpdateManager.installUpdate(checker, updates.get(0).downLink, new FutureCallback<Boolean>()
                    {
                        @Override
                        public void completed(Boolean result)
                        {
                            // Success
                        }

                        @Override
                        public void failed(Exception ex)
                        {
                            // After a failed install the primary button stays disabled, so no
                            // retry is possible from this panel.
                            primaryButton.setEnabled(false);
                            // Failed
                        }

                        @Override
                        public void cancelled()
                        {
                            // Cancelled
                        }
                    });
                }
            });
        }
        // Selected by enter key
        primaryButton.setDefaultCapable(true);
        // Uses the dialog parameter, which therefore must not be null; Enter then triggers the
        // primary action.
        updateDialog.getRootPane().setDefaultButton(primaryButton);
        ButtonLayoutHelper.arrange(primaryButton);
        GridBagHelper.add(panel, primaryButton, 4, y, 1, 1, 0, 0, GridBagConstraints.HORIZONTAL,
                new Insets(5, 5, 10, 5), GridBagConstraints.SOUTH);
        return panel;
    }

    /**
     * Builds the panel that downloads one update and then offers to install it, registering the
     * dialog's default button on the given dialog. The download is started before the panel is
     * returned, so creating this panel is enough to begin it.
     */
    public static JPanel createDownloadPanel(final UpdateChecker checker, final UploadInfo update,
                                             final JDialog dialog)
    {
        GridBagLayout layout = new GridBagLayout();
        final JPanel panel = new JPanel(layout);
        int y = 1;
        GridBagHelper.add(panel, new JLabel(""), 0, y, 1, 1, 0, 0, GridBagConstraints.BOTH,
                new Insets(5, 5, 5, 5), GridBagConstraints.NORTH);
        GridBagHelper.add(panel, new JLabel(""), 30, y, 1, 1, 0, 0, GridBagConstraints.BOTH,
                new Insets(5, 5, 5, 5), GridBagConstraints.NORTH);
        // The heading text is formatted with the update's file name.
        GridBagHelper.add(panel, new JLabel(Messages.get("_UpdateWirdHeruntergeladen",
                        new Object[]{update.fileName})), 1, y++, 4, 1, 1,
                1, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), GridBagConstraints.NORTH);
        final DownloadProgress progress = new DownloadProgress(Messages.get("Download"),
                y);
        final JProgressBar progressBar = new JProgressBar(JProgressBar.HORIZONTAL, 0, 100);
        final JLabel statusLabel = new JLabel();
        statusLabel.setForeground(new Color(100, 100, 100));
        progress.setListener(new ProgressListener()
        {
            @Override
            public void onProgress(DownloadProgress source, double progress, String message)
            {
                // The listener reports progress as a fraction, scaled here to the bar's 0 to 100
                // range and truncated by the cast; for example 0.375 becomes 37.
                progressBar.setValue((int) (100.0 * progress));
                statusLabel.setText(message);
                if (source.isCancelled())
                {
                }
            }
        });
        GridBagHelper.add(panel, progressBar, 1, y++, 4, 1, 1, 1, GridBagConstraints.HORIZONTAL,
                new Insets(5, 5, 5, 5), GridBagConstraints.SOUTH);
        GridBagHelper.add(panel, statusLabel, 1, y++, 4, 1, 1, 1, GridBagConstraints.BOTH,
                new Insets(5, 5, 5, 5), GridBagConstraints.NORTH);
        final JButton button = new JButton(new AbstractAction(Messages.get("Abbrechen"))
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // A click always closes the window, since dispose runs after either branch;
                // cancel() is requested only when the download is not already cancelled.
                if (progress.isCancelled())
                    SwingUtilities.getWindowAncestor(panel).dispose();
                else
                    progress.cancel();
                SwingUtilities.getWindowAncestor(panel).dispose();
            }
        });
        ButtonLayoutHelper.arrange(button);
        GridBagHelper.add(panel, button, 1, y, 2, 1, 1, 1, GridBagConstraints.HORIZONTAL,
                new Insets(5, 5, 10, 5), GridBagConstraints.SOUTH);
        final JButton installButton = new JButton();
        installButton.setAction(new AbstractAction(Messages.get("JetztInstallieren"))
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Relabelling and disabling the button before installing prevents a second click
                // from starting another install.
                installButton.setText(Messages.get("UpdateWirdInstalliert"));
                installButton.setEnabled(false);
                // invokeLater defers the install to a later event, so the button's new text and
                // disabled state can be painted first.
                SwingUtilities.invokeLater(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The install reports no fractional progress here, so the bar switches to
                        // indeterminate mode.
                        progressBar.setIndeterminate(true);
                        UpdateManager.installUpdate(checker, update.downLink, new FutureCallback<Boolean>()
                        {
                            @Override
                            public void completed(Boolean result)
                            {
                                // Success
                            }

                            @Override
                            public void failed(Exception ex)
                            {
                                // A failed install leaves the button disabled and shows the
                                // exception's message in the status label.
                                installButton.setEnabled(false);
                                statusLabel.setText(ex.getMessage());
                                // Failed
                            }

                            @Override
                            public void cancelled()
                            {
                                // Cancelled
                            }
                        });
                    }
                });
            }
        });
        installButton.setDefaultCapable(true);
        // Enter targets the install button, but it does nothing until the download completion
        // callback enables it.
        dialog.getRootPane().setDefaultButton(installButton);
        ButtonLayoutHelper.arrange(installButton);
        // Install stays disabled until the download's completed callback enables it.
        installButton.setEnabled(false);
        GridBagHelper.add(panel, installButton, 4, y, 1, 1, 1, 1, GridBagConstraints.HORIZONTAL,
                new Insets(5, 5, 10, 5), GridBagConstraints.SOUTH);
        // The download runs with the progress object whose listener drives the bar and status
        // label. Completion fills the bar and enables install; failure or cancellation empties the
        // bar, shows the reason and relabels the cancel button.
        UpdateManager.downloadUpdate(checker, update, progress, new FutureCallback<File>()
        {
            @Override
            public void completed(File file)
            {
                // After a successful download the cancel button keeps its label; a click still
                // closes the dialog.
                button.setText(Messages.get("Abbrechen"));
                progressBar.setValue(100);
                statusLabel.setText(Messages.get("Fertig"));
                installButton.setEnabled(true);
                // Install will be triggered by installButton
            }

            @Override
            public void failed(Exception ex)
            {
                button.setText(Messages.get("Schliessen"));
                progressBar.setValue(0);
                statusLabel.setText(ex.getMessage());
            }

            @Override
            public void cancelled()
            {
                button.setText(Messages.get("Schliessen"));
                progressBar.setValue(0);
                statusLabel.setText(Messages.get("Downloadabgebrochen"));
            }
        });
        return panel;
    }

    /**
     * Creates and shows a dialog when a Update was found.
     *
     * @param parent The parent
     * @return Dialog
     */

    public static JDialog showUpdateDialog(UpdateChecker checker, ArrayList<UploadInfo> updates,
                                           Window parent, File executable)
    {
        // The parent from the first call becomes the owner; later calls with another parent reuse
        // the existing dialog.
        if (updateDialog == null)
        {
            updateDialog = new JDialog(parent);
            updateDialog.setResizable(false);
            updateDialog.setAlwaysOnTop(true);
            updateDialog.setTitle(Messages.get("UpdateVerfuegbar"));
        }
        // While the dialog is visible, further calls leave its content untouched and just return
        // it, so the updates passed in such calls are not shown.
        if (!updateDialog.isVisible())
        {
            // A fresh update panel is built on each showing, so a previously shown download panel
            // is replaced.
            updateDialog.setContentPane(createUpdatePanel(checker, updates, executable, updateDialog));
            updateDialog.setSize(550, 450);
            DialogHelper.position(parent, updateDialog);
            updateDialog.setVisible(true);
        }
        return updateDialog;
    }

    /* Arguments: None */
    public static void main(String[] args)
    {
        // A stub checker with fixed values, enough to build and show the dialog without a real
        // application.
        UpdateChecker checker = new UpdateChecker()
        {
            @Override
            public String getVersion()
            {
                return "1";
            }

            @Override
            public String getAppName()
            {
                return "AppName";
            }

            @Override
            public String getProductName()
            {
               return "UpdaterTest";
            }

            @Override
            public String getUrl()
            {
                return null;
            }
        };
        // Turning checking off makes the dialog open with the update checkbox cleared,
        // auto-download disabled and the later button carrying its close label.
        checker.setCheckUpdates(false);
        // The message bundle is loaded before any panel is built, because every label is read
        // through Messages.get.
        Messages.setBundle("com.selrenix.rest.strings.Reststrings");
        Messages.load();
        // Two sample updates whose comment fields are what a German locale displays in the
        // changelog.
        UploadInfo lastUpdate = new UploadInfo();
        lastUpdate.comment = "<h3>Wichtiges Update</h3><ul><li><b>Das ist eine Update</b></li><li>Tolle neue Funktionen 123</li></ul>";
        lastUpdate.fileName = "update5";
        lastUpdate.product = "Fuzzlecheck";
        lastUpdate.version = "4.2.1";
        UploadInfo update = new UploadInfo();
        update.comment = "<h3>Kleines Update</h3><ul><li>Ein anderes Update</b></li><li>Schnellere Tabelle/li></ul>";
        update.fileName = "update6";
        update.product = "Fuzzlecheck";
        update.version = "4.2.2";
        ArrayList<UploadInfo> updates = new ArrayList<>();
        updates.add(lastUpdate);
        updates.add(update);
        // A null executable exercises the download-then-install path, and a null parent gives the
        // dialog no owner.
        showUpdateDialog(checker, updates, null, null);
    }
}
