/*
 * Runs the Updates job against a local HTTP server that serves files from the updatesite folder.
 * The server is set as the HTTP proxy, so the program's own update address stays unchanged. Each
 * test writes a version file for the server, sets the update-check option and runs Updates while a
 * background thread answers or closes its dialogs and records every message. Installed files go to
 * the folder named by the I3SP_UPDATE_TEST environment variable. Before each test the
 * launcher-node preferences are reset so the last check looks long past.
 */
import static org.junit.Assert.*;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** The update job of Updates against the update site stand-in, reached as the HTTP proxy. */
public class UpdatesTest {
    /**
     * The address named in the version files; requests go through the proxy to the local server,
     * which serves by the last path segment.
     */
    static final String URL = "http://www.pattern-updates.example/i3s/download/updates/";
    static File site = new File("updatesite");
    /**
     * I3SP_UPDATE_TEST must be set, because new File(null) throws NullPointerException when the
     * class loads.
     */
    static File dest = new File(System.getenv("I3SP_UPDATE_TEST"));
    static HttpServer server;
    /**
     * Messages of every dialog seen, in the order they were found.
     */
    final List<String> messages = new ArrayList<>();
    final Preferences prefs = Preferences.userRoot().node(Starter.optionsTag);
    /** The dialog with this title is closed by its window's close button instead of answered. */
    String closeTitle = "";

    @BeforeClass
    public static void startSite() throws Exception {
        site.mkdirs();
        Files.writeString(new File(site, "new.txt").toPath(), "the update's content");
        // Port 0 lets the server pick a free port, which is then given as the proxy port.
        server = UpdateSite.start(0, site);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
    }

    @AfterClass
    public static void stopSite() {
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @Before
    public void clean() {
        dest.mkdirs();
        // The nested folder goes before its parent, since File.delete removes only empty folders;
        // this undoes the blocking folder from the install-failure test.
        new File(dest, "new.txt/kept").delete();
        new File(dest, "new.txt").delete();
        prefs.remove("CurrentVersion");
        prefs.putLong("LastUpdateCheckTimeStamp", 0);
    }

    /** Runs Updates with the version file and option; answers each dialog with its first button. */
    void update(String versionFile, int option) throws Exception {
        Files.writeString(new File(site, "I3SPattern_Version.txt").toPath(), versionFile);
        prefs.putInt("UpdateCheckOption", option);
        // new Updates() blocks while its modal dialogs show, so a daemon thread checks every 100
        // ms and answers them on the event thread.
        Thread clicker = new Thread(() -> {
            while (!Thread.interrupted()) {
                try {
                    SwingUtilities.invokeAndWait(this::answerDialogs);
                    Thread.sleep(100);
                }
                catch (Exception e) {
                    // An interrupt during the sleep or the wait ends the loop here.
                    return;
                }
            }
        });
        clicker.setDaemon(true);
        clicker.start();
        new Updates();
        // Updates has returned, so the clicker is stopped and joined before the messages are
        // checked.
        clicker.interrupt();
        clicker.join();
    }

    void answerDialogs() {
        for (Window w : Window.getWindows()) {
            // Option dialogs are recognised by a JOptionPane as the first content component.
            if (w.isShowing() && w instanceof JDialog && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
                JOptionPane pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
                messages.add(String.valueOf(pane.getMessage()));
                if (((JDialog) w).getTitle().equals(closeTitle)) {
                    w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
                    continue;
                }
                Object[] options = pane.getOptions();
                // With custom options the first is chosen, otherwise YES; setting the value closes
                // the dialog.
                pane.setValue(options != null ? options[0] : Integer.valueOf(JOptionPane.YES_OPTION));
            }
        }
    }

    @Test
    public void minorUpdateIsDownloadedDecryptedAndMoved() throws Exception {
        // VERSION 402 counts as newer, 401 in a later test does not; the file is fetched as
        // new.txt.enc, decrypted and moved to the destination.
        update("VERSION=402\nMAJOR=400\nSIZE=32\nFILE=" + URL + "new.txt.enc $I3SP_UPDATE_TEST\n", 0);
        assertEquals("the update's content", Files.readString(new File(dest, "new.txt").toPath()));
        assertTrue(messages.toString(), messages.get(0).endsWith("Do you want to update?"));
        assertEquals("Update completed", messages.get(messages.size() - 1));
    }

    @Test
    public void closingAnUpdateQuestionInstallsNothing() throws Exception {
        String[] titles = { "I3S Pattern update check", "I3S Pattern update available" };
        for (int i = 0; i < 2; i++) {
            closeTitle = titles[i];
            messages.clear();
            prefs.putLong("LastUpdateCheckTimeStamp", 0);
            // Closing the first question stops after one message and closing the second after two;
            // nothing is installed either way.
            update("VERSION=402\nMAJOR=400\nSIZE=32\nFILE=" + URL + "new.txt.enc $I3SP_UPDATE_TEST\n", 1);
            assertFalse(new File(dest, "new.txt").exists());
            assertEquals(messages.toString(), i + 1, messages.size());
        }
    }

    @Test
    public void aFileThatCannotBeReplacedFailsTheInstall() throws Exception {
        File inTheWay = new File(dest, "new.txt");
        // A non-empty folder with the target's name cannot be replaced, so the install fails and
        // the folder survives.
        new File(inTheWay, "kept").mkdirs();
        update("VERSION=402\nMAJOR=400\nSIZE=32\nFILE=" + URL + "new.txt.enc $I3SP_UPDATE_TEST\n", 0);
        assertTrue(messages.toString(), messages.get(messages.size() - 1).startsWith("Update failed while installing."));
        assertTrue(new File(inTheWay, "kept").isDirectory());
    }

    @Test
    public void versionNotAboveCurrentInstallsNothing() throws Exception {
        // With option 3, a check that finds no newer version leaves the option at 2.
        update("VERSION=401\nMAJOR=400\nSIZE=32\nFILE=" + URL + "new.txt.enc $I3SP_UPDATE_TEST\n", 3);
        assertFalse(new File(dest, "new.txt").exists());
        assertEquals("[You have the latest version of I3S Pattern.]", messages.toString());
        assertEquals(2, prefs.getInt("UpdateCheckOption", -1));
    }

    @Test
    public void fileNotEndingInEncIsRefused() throws Exception {
        // A FILE entry without .enc fails while downloading, and the second message reports it.
        update("VERSION=402\nMAJOR=400\nSIZE=32\nFILE=" + URL + "new.txt $I3SP_UPDATE_TEST\n", 0);
        assertFalse(new File(dest, "new.txt").exists());
        assertTrue(messages.toString(), messages.get(1).startsWith("Update failed while downloading."));
    }
}
