/*
 * Drives OptionWindow's modal dialog from the test thread, posting every widget change to the
 * event thread and reading the stored results back through I3S_Prefs. A static SharkPanel over an
 * empty temporary database is set on I3S once, and the options preference node is cleared before
 * each test so defaults apply. Closing through the dialog's last button stores the choices. The
 * frame's close button keeps only the expert-mode setting.
 */
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Options rules through OptionWindow's own dialog.
 */
public class OptionsTest {
	/**
	 * The upper thread limit the dialog enforces, two per processor; on 4 processors it is 8.
	 */
	static final int MAX_THREADS = 2 * Runtime.getRuntime().availableProcessors();

	@BeforeClass
	public static void panel() throws Exception {
		File dir = Files.createTempDirectory("options").toFile();
		new MetaDataXML(new File(dir, "metadata.xml").getPath()).write(new MetaDataList(), new StringBuffer());
		I3S.sp = new SharkPanel(dir.getPath());
	}

	@Before
	public void clearPrefs() throws Exception {
		Preferences.userRoot().node(I3S.optionsTag).clear();
	}

	/** Opens the modal dialog on the event thread and waits until it shows. */
	static OptionWindow open(int choice) throws Exception {
		// The previous dialog is remembered so a stale one still referenced by the static field is
		// not taken for the new one.
		JDialog old = OptionWindow.dialog;
		// The constructor blocks while the modal dialog shows, so it runs later on the event
		// thread while this loop polls up to 200 times every 25 ms, five seconds in all.
		SwingUtilities.invokeLater(() -> new OptionWindow(choice));
		for (int i = 0; i < 200; i++) {
			JDialog d = OptionWindow.dialog;
			if (d != null && d != old && d.isShowing()) {
				return (OptionWindow)d.getContentPane();
			}
			Thread.sleep(25);
		}
		fail("options dialog did not show");
		return null;
	}

	static void edt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	static void close(OptionWindow ow) throws Exception {
		// The dialog's last component is taken to be its close button.
		edt(() -> ((JButton)ow.getComponent(ow.getComponentCount() - 1)).doClick());
		assertFalse(OptionWindow.dialog.isShowing());
	}

	@Test
	public void closeStoresResultOptions() throws Exception {
		OptionWindow ow = open(0);
		assertTrue(ow.loggingOff.isSelected());
		edt(() -> {
			ow.loggingOn.setSelected(true);
			ow.showFolder.setSelected(true);
			ow.batchTop.setValue(37);
		});
		close(ow);
		assertTrue(I3S_Prefs.getLogging());
		assertTrue(I3S_Prefs.getFileOrFolder());
		assertEquals(37, I3S_Prefs.getNrBatchResults());
	}

	@Test
	public void frameButtonDiscardsAllButExpertMode() throws Exception {
		OptionWindow ow = open(1);
		edt(() -> {
			ow.warningOff.setSelected(true);
			ow.nrThreads.setValue(1);
			ColorChooser.apply(new Color(1, 2, 3), "Choose spot color", ow);
			ow.expModeOn.doClick();
		});
		JDialog d = OptionWindow.dialog;
		// WINDOW_CLOSING imitates the frame's close button; afterwards dialog is null, expert mode
		// is kept, and threads and spot colour stay at 2 and red 255.
		edt(() -> d.dispatchEvent(new WindowEvent(d, WindowEvent.WINDOW_CLOSING)));
		assertNull(OptionWindow.dialog);
		assertTrue(I3S_Prefs.getExpertMenu());
		assertTrue(I3S_Prefs.getWarnMouseDrag());
		assertEquals(2, I3S_Prefs.getNrOfThreads());
		assertEquals(255, I3S_Prefs.getCircleRed());
	}

	@Test
	public void threadsAreCutToTwiceTheCoresAndCloseStoresColour() throws Exception {
		OptionWindow ow = open(1);
		assertTrue(ow.control.isShowing());
		// invokeLater is used because a value above the limit opens a modal message; MAX_THREADS +
		// 3 is cut to MAX_THREADS, and the message ends with that number.
		SwingUtilities.invokeLater(() -> ow.nrThreads.setValue(MAX_THREADS + 3));
		JDialog msg = null;
		for (int i = 0; i < 200 && msg == null; i++) {
			Thread.sleep(25);
			for (Window w : Window.getWindows()) {
				if (w.isShowing() && w instanceof JDialog
					&& ((JDialog)w).getContentPane().getComponent(0) instanceof JOptionPane) {
					msg = (JDialog)w;
				}
			}
		}
		assertNotNull(msg);
		JOptionPane pane = (JOptionPane)msg.getContentPane().getComponent(0);
		assertTrue(pane.getMessage().toString().endsWith("" + MAX_THREADS));
		assertEquals(MAX_THREADS, ((Number)ow.nrThreads.getValue()).intValue());
		// Setting the option pane's value closes the message dialog.
		edt(() -> pane.setValue(JOptionPane.OK_OPTION));
		// Zero is raised to the minimum of one.
		edt(() -> ow.nrThreads.setValue(0));
		assertEquals(1, ((Number)ow.nrThreads.getValue()).intValue());
		edt(() -> ColorChooser.apply(new Color(1, 2, 3), "Choose spot color", ow));
		close(ow);
		assertEquals(1, I3S_Prefs.getNrOfThreads());
		assertEquals(new Color(1, 2, 3), new Color(I3S_Prefs.getCircleRed(), I3S_Prefs.getCircleGreen(),
			I3S_Prefs.getCircleBlue()));
	}
}
