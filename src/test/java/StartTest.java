/*
 * Starts the whole program through I3S.main on a freshly made database whose folder is stored as
 * the only known data directory. It checks what was read before the main window appeared, and then
 * the window itself. The same run reloads after a new folder is added and switches to a second
 * database, waiting each time for the title to show the new counts. A second test checks that
 * I3S_Prefs writes into the launcher's preference node.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.prefs.Preferences;

import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The core's start: a known database folder is prepared, listed and read, and the main window
 * shows its name, type and counts.
 */
public class StartTest {

	/**
	 * Makes three fingerprints in two individuals plus one in the error-log folder, each with
	 * references at (1, 1), (9, 1), (1, 9) and one keypoint at (4, 5).
	 */
	static File makeDatabase(String name) throws Exception {
		File dir = Files.createTempDirectory(name).toFile();
		MetaDataList m = new MetaDataList();
		m.setDatabaseName(name);
		m.setDatabaseType("Newt");
		m.setRef1("head");
		m.setRef2("tail");
		m.setRef3("leg");
		assertTrue(new MetaDataXML(dir + File.separator + "metadata.xml").write(m, new StringBuffer()));
		String[][] entries = { { "A1", "a" }, { "A1", "b" }, { "B2", "c" }, { "_ErrorLogs", "d" } };
		for (String[] e : entries) {
			File ind = new File(dir, e[0]);
			ind.mkdir();
			FingerPrint fp = new FingerPrint();
			// Reading a path that has no file yet gives the FingerPrint the path that write then
			// uses.
			fp.read(new File(ind, e[1] + ".fgp").getPath(), new StringBuffer());
			fp.ref1.set(1, 1);
			fp.ref2.set(9, 1);
			fp.ref3.set(1, 9);
			fp.keypoints.add(new FingerPrint.Keypoint(4, 5, 2));
			assertTrue(fp.write(new StringBuffer()));
		}
		return dir;
	}

	static void waitForTitle(String end) throws Exception {
		// Title changes arrive later on the event thread; this polls for up to ten seconds.
		for (int i=0; i<100 && !I3S.frame.getTitle().endsWith(end); i++) {
			Thread.sleep(100);
		}
		assertTrue(I3S.frame.getTitle(), I3S.frame.getTitle().endsWith(end));
	}

	@Test
	public void startOpensTheKnownDatabaseThenReloadsAndChangesIt() throws Exception {
		File dir = makeDatabase("Pond");
		File small = new File(dir, "_ErrorLogs/old.log");
		new FileWriter(small).close();
		I3S_Prefs.putDataDirs(dir.getPath());
		System.setProperty("sun.arch.data.model", "32");
		Runtime32.premain(null);
		// System.out is saved and put back after main in case main changed it.
		PrintStream out = System.out;
		I3S.main(new String[0]);
		System.setOut(out);
		// the splash read the database before the window is built
		assertEquals(3, I3S.db.size());
		assertEquals(2, I3S.db.getNrIndividuals());
		assertEquals(4, I3S.db.getFingerPrint(0).keypoints.get(0).getX(), 0);
		// The empty old log was removed at start, leaving a single log in the folder.
		assertFalse(small.exists());
		assertEquals(1, new File(dir, "_ErrorLogs").listFiles(new LogFilter()).length);
		// An empty task waits until the window work already queued on the event thread has run.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
		assertTrue(I3S.frame.isVisible());
		assertTrue(I3S.frame.getTitle().endsWith("Database: Pond  Type: Newt (3 images, 2 individuals)"));

		// Database > Reload database lists the folder again
		new File(dir, "C3").mkdir();
		Files.copy(new File(dir, "B2/c.fgp").toPath(), new File(dir, "C3/e.fgp").toPath());
		I3S.updateDatabase();
		waitForTitle("(4 images, 3 individuals)");

		// Database > Change database: the panel, the title and the entries follow
		File other = makeDatabase("Lake");
		assertTrue(I3S.db.changeDatabase(other.getPath()));
		I3S.updateDatabase();
		I3S.finalizeDatabaseChange();
		waitForTitle("Database: Lake  Type: Newt (3 images, 2 individuals)");
		assertEquals(other.getPath(), I3S.getCurrentDir());
	}

	@Test
	public void preferencesAreSharedWithTheLauncher() {
		Preferences launcher = Preferences.userRoot().node(Starter.optionsTag);
		I3S_Prefs.putUpdateCheck(3);
		I3S_Prefs.putVersionNumber(I3S.version);
		// Values stored through I3S_Prefs are read back under the launcher's keys, showing both
		// use the same node.
		assertEquals(3, launcher.getInt("UpdateCheckOption", -1));
		assertEquals(I3S.version, launcher.getInt("CurrentVersion", -1));
	}
}
