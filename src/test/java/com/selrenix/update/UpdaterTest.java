/*
 * Drives UpdateManager, UpdateChecker and UpdateDialogs against a live local HTTP server that
 * serves target/server. publish() writes a zipped installer there and registers it through
 * uploadUpdate, and the tests then check, fetch, download or install it. Callback results are
 * bridged into CompletableFutures (Result and Listener), so each test waits with a 20-second
 * limit. Published updates stay registered for the whole class, so tests keep theirs apart by
 * using the method name as both update name and app name.
 */
package com.selrenix.update;

import com.selrenix.rest.gui.progress.DownloadProgress;
import com.selrenix.rest.text.Messages;
import com.selrenix.tools.OperatingSystem;
import com.selrenix.tools.checksum.ChecksumTool;
import com.sun.net.httpserver.HttpServer;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.apache.http.concurrent.FutureCallback;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;

import stubs.UpdateServer;

import static org.junit.Assert.*;

/**
 * The updater's jobs against the update server stand-in (stubs/UpdateServer.java) on a free local port
 */
public class UpdaterTest {

    /**
     * The server's file folder: installers are written here and served back by file name, and
     * certificate.pem goes here too.
     */
    private static final File FOLDER = new File("target/server");
    /**
     * Downloaded files are expected here, so startServer deletes the folder to keep files from
     * earlier runs from changing results.
     */
    private static final File DOWNLOADS = new File(System.getProperty("user.home"), "Downloads");
    /**
     * Written to certificate.pem before the server starts;
     * fetchCertificateReturnsServersCertificate expects exactly this text back.
     */
    private static final String CERTIFICATE = "-----BEGIN CERTIFICATE-----\nMIIBtest\n-----END CERTIFICATE-----\n";
    /**
     * A URL on port 1, used wherever a test expects the server to be unreachable.
     */
    private static final String DOWN = "http://localhost:1/findUpdates/";
    private static HttpServer server;
    private static String url;

    @Rule
    public TestName test = new TestName();
    /**
     * Every checker made by checker(), so that stopTimers can reach each one after the test.
     */
    private final List<UpdateChecker> checkers = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        FileUtils.deleteDirectory(FOLDER);
        FileUtils.deleteDirectory(DOWNLOADS);
        FOLDER.mkdirs();
        Files.writeString(new File(FOLDER, "certificate.pem").toPath(), CERTIFICATE);
        // Port 0 lets the system choose a free port; url is then built from the port actually
        // bound.
        server = UpdateServer.start(0, FOLDER);
        url = "http://localhost:" + server.getAddress().getPort() + "/findUpdates/";
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @After
    public void stopTimers() {
        for (UpdateChecker checker : checkers) {
            // setCheckUpdates(true) leaves the timer running, as updateDialogShowsNewest...
            // asserts, so each timer is stopped before the next test.
            checker.timer.stop();
        }
    }

    /**
     * The found list must come newest first, and checkForUpdates reports a pair of [found,
     * exception] for three cases: updates, none, and an unreachable server.
     */
    @Test
    public void checkOnRequestReportsUpdatesNoneAndServerDown() throws Exception {
        publish("1.2", false);
        publish("1.10", false);
        UpdateChecker checker = checker(test.getMethodName(), url);
        Listener listener = new Listener();
        checker.setDownloader(listener);
        // True with no exception means updates were found; the list itself goes to the listener
        // set with setDownloader.
        assertArrayEquals(new Object[]{true, null}, check(checker));
        // 1.10 must come before 1.2, because versions order by numeric parts (10 > 2) even though
        // "1.10" sorts lower as text.
        assertEquals(Arrays.asList("1.10", "1.2"), versions(listener.found.get(20, TimeUnit.SECONDS)));

        // An app name with nothing published gives false and no exception.
        assertArrayEquals(new Object[]{false, null}, check(checker("nothing published", url)));

        // The unreachable URL also gives false, but this time with an exception.
        Object[] down = check(checker(test.getMethodName(), DOWN));
        assertEquals(false, down[0]);
        assertNotNull(down[1]);
    }

    @Test
    public void timerCheckDownloadsNewestWhenAutomaticDownloadIsOn() throws Exception {
        publish("1.0", false);
        UploadInfo newest = publish("2.0", false);
        UpdateChecker checker = checker(test.getMethodName(), url);
        Listener listener = new Listener();
        checker.setDownloader(listener);
        checker.setCheckUpdates(true);
        checker.setAutomaticDownload(true);
        checker.setLastCheck(0);
        // Fires the timer's first action directly instead of waiting for it; with checking and
        // automatic download on and the last check at time 0, the newest update (2.0) must be
        // saved to Downloads under its downLink.
        checker.timer.getActionListeners()[0].actionPerformed(null);
        assertEquals(new File(DOWNLOADS, newest.downLink), listener.downloaded.get(20, TimeUnit.SECONDS));
        // The whole list, newest first, is handed on together with the downloaded file.
        assertEquals(Arrays.asList("2.0", "1.0"), versions(listener.downloadedList));
    }

    @Test
    public void fetchReadsEveryFieldAndBetaOnlyWhenAsked() throws Exception {
        UploadInfo stable = publish("1.0", false);
        publish("1.1", true);
        UpdateChecker checker = checker(test.getMethodName(), url);
        // Only stable 1.0 is listed while beta is off, and every field must read back exactly as
        // it was uploaded.
        List<UploadInfo> updates = fetch(checker);
        assertEquals(1, updates.size());
        UploadInfo read = updates.get(0);
        assertEquals(Arrays.asList(stable.fileName, stable.version, stable.description, stable.comment, stable.downLink, stable.checksum),
                Arrays.asList(read.fileName, read.version, read.description, read.comment, read.downLink, read.checksum));
        assertFalse(read.isBeta);

        // With beta on, 1.1 is listed as well and comes first because it is newer.
        checker.setBeta(true);
        updates = fetch(checker);
        assertEquals(Arrays.asList("1.1", "1.0"), versions(updates));
        assertTrue(updates.get(0).isBeta);
    }

    @Test
    public void refusedUploadFails() throws Exception {
        // The server refuses an empty name with {"result":false,...}, and uploadUpdate must fail
        // with that response text in the message.
        UploadInfo info = info("", "1.0", false);
        info.checksum = "00";
        Result<Boolean> result = new Result<>();
        UpdateManager.uploadUpdate(url, info, result);
        assertTrue(failure(result).getMessage().contains("\"result\":false"));
    }

    @Test
    public void downloadChecksChecksumReusesVerifiedFileAndCanBeCancelled() throws Exception {
        UploadInfo info = publish("1.0", false);
        UpdateChecker checker = checker(test.getMethodName(), url);
        Result<File> result = new Result<>();
        // A null progress handler is accepted, and the saved bytes must equal the served
        // installer.
        UpdateManager.downloadUpdate(checker, info, null, result);
        File file = result.get(20, TimeUnit.SECONDS);
        assertArrayEquals(Files.readAllBytes(new File(FOLDER, info.downLink).toPath()), Files.readAllBytes(file.toPath()));

        Result<File> offline = new Result<>();
        // Pointed at the unreachable URL, the call still returns the same file, so an existing
        // download with a matching checksum must be reused without the server.
        UpdateManager.downloadUpdate(checker(test.getMethodName(), DOWN), info, null, offline);
        assertEquals(file, offline.get(20, TimeUnit.SECONDS));

        UploadInfo wrong = publish("2.0", false);
        wrong.checksum = "00";
        Result<File> failed = new Result<>();
        UpdateManager.downloadUpdate(checker, wrong, null, failed);
        // A wrong checksum must fail with exactly the message FilecheckException.
        assertEquals("FilecheckException", failure(failed).getMessage());
        File deleted = new File(DOWNLOADS, wrong.downLink);
        // Polls up to 100 × 20 ms = 2 s, because the bad file is removed only after the failure
        // callback has run.
        for (int i = 0; i < 100 && deleted.exists(); i++) {
            Thread.sleep(20); // deleted right after the callback
        }
        assertFalse(deleted.exists());

        Result<File> notFound = new Result<>();
        // This version was never published, so no file exists under its downLink, the server
        // answers 404, and the message must mention it.
        UpdateManager.downloadUpdate(checker, info(test.getMethodName(), "2.5", false), null, notFound);
        assertTrue(failure(notFound).getMessage().contains("404"));

        // With a 20-second timeout only the explicit cancel can fire, so the future must end
        // cancelled; Result.cancelled() does this through cancel(false), and get then throws
        // CancellationException.
        DownloadProgress progress = new DownloadProgress("Download", 20000);
        progress.cancel();
        Result<File> cancelled = new Result<>();
        UpdateManager.downloadUpdate(checker, publish("3.0", false), progress, cancelled);
        try {
            cancelled.get(20, TimeUnit.SECONDS);
            fail("download was not cancelled");
        } catch (CancellationException expected) {
        }
    }

    /**
     * OperatingSystem.isWindows reads os.name on every call, so setting it here forces the Windows
     * branch until finally restores the real value.
     */
    @Test
    public void windowsInstallFailsOnMissingFileAndZipWithMoreThanOneEntry() throws Exception {
        UpdateChecker checker = checker(test.getMethodName(), url);
        String os = System.getProperty("os.name");
        System.setProperty("os.name", "Windows 10");
        try {
            Result<Boolean> missing = new Result<>();
            UpdateManager.installUpdate(checker, "missing.zip", missing);
            // A file missing from Downloads must fail with a message containing "not found".
            assertTrue(failure(missing).getMessage().contains("not found"));

            DOWNLOADS.mkdirs();
            // Two empty entries are enough, since only the number of entries matters to the
            // expected failure.
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(DOWNLOADS, "two.zip")))) {
                zip.putNextEntry(new ZipEntry("setup.exe"));
                zip.putNextEntry(new ZipEntry("readme.txt"));
            }
            Result<Boolean> two = new Result<>();
            UpdateManager.installUpdate(checker, "two.zip", two);
            assertEquals("zip file contains more than 1 entry", failure(two).getMessage());
        } finally {
            System.setProperty("os.name", os);
        }
    }

    @Test
    public void updateDialogShowsNewestAsCurrentAndAutoCheckBoxSwitchesCheckingOff() throws Exception {
        UpdateChecker checker = checker(test.getMethodName(), url);
        checker.setCheckUpdates(true);
        // newest first, as the server's list comes
        ArrayList<UploadInfo> updates = new ArrayList<>(Arrays.asList(info("App", "4.2.2", false), info("App", "4.2.1", false)));
        JDialog[] dialog = new JDialog[1];
        // The dialog is built on the event thread, and invokeAndWait returns only once it exists.
        SwingUtilities.invokeAndWait(() -> dialog[0] = UpdateDialogs.showUpdateDialog(checker, updates, null, null));
        try {
            String html = find(dialog[0], JEditorPane.class, null).getText();
            // The newest version, 4.2.2, must carry the AktuelleVersion text and be listed above
            // 4.2.1.
            assertTrue(html, html.contains("4.2.2 - " + Messages.get("AktuelleVersion")));
            assertTrue(html, html.indexOf("4.2.2") < html.indexOf("4.2.1"));

            assertTrue(checker.timer.isRunning());
            // Clicking the auto-check box must switch checking off and stop the timer that
            // setCheckUpdates(true) left running.
            SwingUtilities.invokeAndWait(() -> find(dialog[0], AbstractButton.class, Messages.get("AutomatischUpdatePruefen")).doClick());
            assertFalse(checker.isCheckUpdates());
            assertFalse(checker.timer.isRunning());
        } finally {
            // Disposed in finally so the window does not outlive a failed assertion.
            SwingUtilities.invokeAndWait(dialog[0]::dispose);
        }
    }

    @Test
    public void downloadPanelFillsBarAndInstallOpensTheDownload() throws Exception {
        UploadInfo info = publish("3.0", false);
        UpdateChecker checker = checker(test.getMethodName(), url);
        JDialog dialog = new JDialog();
        JPanel[] panel = new JPanel[1];
        // Building the panel starts the download; the loop then waits up to 20 s, checking every
        // 50 ms, for the install button to become enabled.
        SwingUtilities.invokeAndWait(() -> panel[0] = UpdateDialogs.createDownloadPanel(checker, info, dialog));
        JButton install = find(panel[0], JButton.class, Messages.get("JetztInstallieren"));
        long end = System.currentTimeMillis() + 20000;
        while (!install.isEnabled() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue(install.isEnabled());
        // A finished download must leave the progress bar full at 100.
        assertEquals(100, find(panel[0], JProgressBar.class, null).getValue());

        // The status label is found by its finished text now, because the install changes that
        // text afterwards.
        JLabel status = find(panel[0], JLabel.class, Messages.get("Fertig"));
        // "true" is a command of Unix-like systems, so this test needs to run on one.
        new ProcessBuilder("true").start().waitFor(); // the JDK picks its process platform from os.name once
        String os = System.getProperty("os.name");
        System.setProperty("os.name", "Windows 10");
        try {
            // With os.name set to Windows the click takes the Windows install path; the property
            // is restored before the assertion runs.
            SwingUtilities.invokeAndWait(install::doClick);
            SwingUtilities.invokeAndWait(() -> { }); // the install runs in a later event
        } finally {
            System.setProperty("os.name", os);
        }
        // the installer was found and unpacked; only running a .exe fails here
        assertTrue(status.getText(), status.getText().startsWith("Cannot run program"));
        SwingUtilities.invokeAndWait(dialog::dispose);
    }

    @Test
    public void fetchCertificateReturnsServersCertificate() throws Exception {
        CompletableFuture<String> certificate = new CompletableFuture<>();
        checker(test.getMethodName(), url).fetchCertificate((text, exception) -> certificate.complete(text));
        assertEquals(CERTIFICATE, certificate.get(20, TimeUnit.SECONDS));
    }

    /**
     * Parts compare as numbers: 1.10 > 1.9 because 10 > 9, and a version with an extra part ranks
     * above its prefix, so 1.2.1 > 1.2.
     */
    @Test
    public void versionComparatorComparesNumbersPartByPart() {
        Comparator<String> comparator = new UpdateManager.VersionComparator();
        assertTrue(comparator.compare("1.10", "1.9") > 0);
        assertTrue(comparator.compare("1.2.1", "1.2") > 0);
        assertTrue(comparator.compare("1.2", "1.2.1") < 0);
        assertEquals(0, comparator.compare("1.2", "1.2"));
    }

    /**
     * Makes an UpdateChecker for version 1.0 with the given app name and server URL, plus a
     * product name built from the test name, and records it so its timer is stopped after the
     * test.
     */
    private UpdateChecker checker(String appName, String serverUrl) {
        String product = "test " + test.getMethodName();
        UpdateChecker checker = new UpdateChecker() {
            @Override
            public String getAppName() {
                return appName;
            }

            @Override
            public String getProductName() {
                return product;
            }

            @Override
            public String getUrl() {
                return serverUrl;
            }

            @Override
            public String getVersion() {
                return "1.0";
            }
        };
        checkers.add(checker);
        return checker;
    }

    /**
     * Leaves the checksum unset. downLink is "<test>-<version>.zip", which is unique per test and
     * version, and system is OSX on a Mac and WIN elsewhere, because the server lists only updates
     * whose system matches the request.
     */
    private UploadInfo info(String name, String version, boolean beta) {
        UploadInfo info = new UploadInfo();
        info.fileName = name;
        info.version = version;
        info.description = "Changes in " + version;
        info.comment = "Neu in " + version;
        info.downLink = test.getMethodName() + "-" + version + ".zip";
        info.system = OperatingSystem.isMac() ? "OSX" : "WIN";
        info.isBeta = beta;
        return info;
    }

    /** writes the installer into the server's folder and publishes it as UploadDialog does */
    private UploadInfo publish(String version, boolean beta) throws Exception {
        UploadInfo info = info(test.getMethodName(), version, beta);
        File installer = new File(FOLDER, info.downLink);
        // One setup.exe entry holding 1000 repeats of a version line, so each version's zip
        // differs in content and checksum.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(installer))) {
            zip.putNextEntry(new ZipEntry("setup.exe"));
            zip.write(("installer " + version).repeat(1000).getBytes(StandardCharsets.UTF_8));
        }
        // The checksum is taken from the file on disk, which the server later serves byte for
        // byte.
        info.checksum = ChecksumTool.fileChecksum(installer.getPath());
        Result<Boolean> result = new Result<>();
        UpdateManager.uploadUpdate(url, info, result);
        // Fails the test at once if the server refuses the upload.
        assertTrue(result.get(20, TimeUnit.SECONDS));
        return info;
    }

    private static ArrayList<UploadInfo> fetch(UpdateChecker checker) throws Exception {
        Result<ArrayList<UploadInfo>> result = new Result<>();
        UpdateManager.fetchUpdates(checker, result);
        return result.get(20, TimeUnit.SECONDS);
    }

    /**
     * Turns the callback into a [result, exception] pair, waiting at most 20 s.
     */
    private static Object[] check(UpdateChecker checker) throws Exception {
        CompletableFuture<Object[]> answer = new CompletableFuture<>();
        checker.checkForUpdates((result, exception) -> answer.complete(new Object[]{result, exception}));
        return answer.get(20, TimeUnit.SECONDS);
    }

    private static List<String> versions(List<UploadInfo> updates) {
        return updates.stream().map(update -> update.version).collect(Collectors.toList());
    }

    /**
     * Returns the cause the future failed with; a normal result fails the test, while a timeout or
     * cancellation propagates from get.
     */
    private static Throwable failure(Result<?> result) throws Exception {
        try {
            result.get(20, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            return e.getCause();
        }
        throw new AssertionError("did not fail");
    }

    /**
     * Depth-first search for the first component of the type whose label or button text equals
     * text, matching any text when text is null; other kinds of component have no text and so
     * never match a non-null text.
     */
    private static <T extends Component> T find(Container container, Class<T> type, String text) {
        for (Component component : container.getComponents()) {
            String componentText = component instanceof JLabel ? ((JLabel) component).getText()
                    : component instanceof AbstractButton ? ((AbstractButton) component).getText() : null;
            if (type.isInstance(component) && (text == null || text.equals(componentText))) {
                return type.cast(component);
            }
            if (component instanceof Container) {
                T found = find((Container) component, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Turns FutureCallback calls into future states: a failure makes get throw ExecutionException
     * with the cause, and a cancellation makes it throw CancellationException.
     */
    static class Result<T> extends CompletableFuture<T> implements FutureCallback<T> {
        @Override
        public void completed(T result) {
            complete(result);
        }

        @Override
        public void failed(Exception ex) {
            completeExceptionally(ex);
        }

        @Override
        public void cancelled() {
            cancel(false);
        }
    }

    /**
     * Records what UploadListener delivers: the found list from one method, and the downloaded
     * file together with its list from the other.
     */
    static class Listener implements UploadListener {
        final CompletableFuture<ArrayList<UploadInfo>> found = new CompletableFuture<>();
        final CompletableFuture<File> downloaded = new CompletableFuture<>();
        volatile ArrayList<UploadInfo> downloadedList;

        @Override
        public void upload(ArrayList<UploadInfo> uploadInfo) {
            found.complete(uploadInfo);
        }

        @Override
        public void upload(File file, ArrayList<UploadInfo> uploadInfo) {
            downloadedList = uploadInfo;
            downloaded.complete(file);
        }
    }
}
