/*
 * Runs a real panel on a temporary folder that holds a default metadata.xml. The panel and a new
 * toolbar are placed in the application's static fields, so code that reaches them works without a
 * main window. Helpers draw a spotted or blank image and convert image points to mouse positions
 * through the panel's private factor and offsets. They also replay a full annotation by clicks.
 * The tests then check point placement and removal, saving and reopening, printing, undo and redo,
 * the metadata dialog and keypoint extraction.
 */
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.Test;

/** The panel's annotation jobs and the keypoint detector's rules. */
public class AnnotationTest {
	File dir;
	SharkPanel sp;
	MetaDataList mdl;

	@Before
	public void setUp() throws Exception {
		// A new folder per test keeps files from one test out of the next.
		dir = Files.createTempDirectory("annot").toFile();
		// The database and panel opened below see a definition with all default values.
		assertTrue(new MetaDataXML(new File(dir, "metadata.xml").getPath()).write(new MetaDataList(), new StringBuffer()));
		I3S.db = new Database(dir.getPath(), false);
		sp = I3S.sp = new SharkPanel(dir.getPath());
		mdl = sp.getMetaDataList();
		// The static private field is set by reflection with a null target, so status updates from
		// the panel have a toolbar to write to.
		Field tb = I3S.class.getDeclaredField("toolbar");
		tb.setAccessible(true);
		SharkToolbar t = new SharkToolbar();
		t.createToolBar();
		tb.set(null, t);
		// The fixed 800x600 bounds give the panel a laid-out viewport before any image is shown.
		I3S.pane = new JScrollPane(sp);
		I3S.pane.setBounds(0, 0, 800, 600);
		I3S.pane.doLayout();
	}

	/** A 400x300 jpg, white, with dark blobs every 40 pixels when spots is true. */
	String image(String name, boolean spots) throws Exception {
		BufferedImage bi = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = bi.createGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, 400, 300);
		g.setColor(Color.black);
		// Blob centres run from 20 to 380 in x and from 20 to 260 in y, which gives 10 by 7 blobs.
		// Their sizes vary with x%3 and y%3.
		for (int x = 20; spots && x < 400; x += 40)
			for (int y = 20; y < 300; y += 40)
				g.fillOval(x - 5 - (y % 3), y - 5, 10 + 2 * (y % 3), 10 + (x % 3));
		File f = new File(dir, name);
		ImageIO.write(bi, "jpg", f);
		return f.getPath();
	}

	double get(String field) throws Exception {
		Field f = SharkPanel.class.getDeclaredField(field);
		f.setAccessible(true);
		// Reads a private numeric field as a double whatever its declared type.
		return ((Number) f.get(sp)).doubleValue();
	}

	void click(int x, int y, int button) throws Exception {
		double k = get("factor");
		// Maps an image point to the screen as point times factor plus offset plus half a factor,
		// to hit the pixel's centre. With factor 2, offset 10 and x 30: 60 + 10 + 1 = 71.
		int sx = (int) (x * k + get("xOffset") + k / 2), sy = (int) (y * k + get("yOffset") + k / 2);
		// Only a clicked event is sent, with click count 1; button chooses left or right.
		sp.dispatchEvent(new MouseEvent(sp, MouseEvent.MOUSE_CLICKED, 0, 0, sx, sy, 1, false, button));
	}

	/** Reference points, then the ROI (50,50)-(350,250), closed by a click on its start. */
	void annotate() throws Exception {
		assertTrue(sp.updateImage(image("a.jpg", true), new StringBuffer()));
		sp.toggleEditMode();
		// The first three clicks are the reference points. The last five trace the ROI corners and
		// end on its start to close it.
		int[][] pts = { { 30, 30 }, { 370, 30 }, { 30, 270 }, { 50, 50 }, { 350, 50 }, { 350, 250 }, { 50, 250 }, { 50, 50 } };
		for (int[] p : pts)
			click(p[0], p[1], MouseEvent.BUTTON1);
	}

	@Test
	public void annotationClicksSetPointsAndExtractKeypoints() throws Exception {
		annotate();
		FingerPrint fp = sp.getFingerPrint();
		// The one-pixel tolerance absorbs rounding in the screen conversion.
		assertEquals(370, fp.ref2.getX(), 1);
		assertTrue(fp.roi.isFinal());
		int n = fp.getCnt();
		// The ROI holds 8 by 5 blob centres, so far more than ten keypoints are expected.
		assertTrue(n > 10);
		assertFalse(sp.getFileSaved());
		FingerPrint.Keypoint k = fp.keypoints.get(3);
		// A right click on a keypoint removes it, and one on ref2 clears that point.
		click((int) k.getX(), (int) k.getY(), MouseEvent.BUTTON3);
		assertEquals(n - 1, fp.getCnt());
		click(370, 30, MouseEvent.BUTTON3);
		assertFalse(fp.ref2.isInitialized());
	}

	@Test
	public void saveWritesTheFingerprintAndOpenReadsIt() throws Exception {
		assertTrue(sp.updateImage(image("a.jpg", true), new StringBuffer()));
		StringBuffer err = new StringBuffer();
		// Saving before any annotation must fail with a message naming the missing closed ROI.
		assertFalse(sp.writeFingerprint(err));
		assertTrue(err.toString().contains("closed region of interest"));
		annotate();
		sp.getFingerPrint().setMetaData("sex", "female");
		assertTrue(sp.writeFingerprint(err));
		assertTrue(sp.getFileSaved());
		// A copy is kept for comparison because the panel is closed and reopened below.
		FingerPrint saved = new FingerPrint(sp.getFingerPrint());
		sp.close();
		assertTrue(sp.updateImage(new File(dir, "a.jpg").getPath(), err));
		FingerPrint fp = sp.getFingerPrint();
		// The fingerprint file takes the image's name with .fgp in the same folder.
		assertEquals(new File(dir, "a.fgp").getPath(), fp.getFileName());
		assertTrue(fp.sameAs(saved));
		assertEquals("female", fp.getMetaData("sex"));
	}

	@Test
	public void printDrawsImageAndAnnotation() throws Exception {
		annotate();
		BufferedImage page = new BufferedImage(612, 792, BufferedImage.TYPE_INT_RGB);
		assertEquals(Printable.PAGE_EXISTS, sp.print(page.createGraphics(), new PageFormat(), 0));
		// ref1 (30, 30) lies at (116, 177) on a letter page.
		assertEquals(new Color(I3S_Prefs.getRefRed(), I3S_Prefs.getRefGreen(), I3S_Prefs.getRefBlue()).getRGB(), page.getRGB(119, 177));
		// Page 1 does not exist, so the printout has a single page.
		assertEquals(Printable.NO_SUCH_PAGE, sp.print(page.createGraphics(), new PageFormat(), 1));
	}

	@Test
	public void undoAndRedoFollowTheClicks() throws Exception {
		annotate();
		FingerPrint fp = sp.getFingerPrint();
		int n = fp.getCnt();
		// The first undo restores the deleted ROI with its keypoints, and the second undoes the
		// closing click.
		sp.deleteROI();
		assertEquals(0, fp.getCnt());
		sp.undoAction();
		assertEquals(n, fp.getCnt());
		sp.undoAction();
		assertFalse(fp.roi.isFinal());
		sp.redoAction();
		assertTrue(fp.roi.isFinal());
		// Twenty undos cover every click, and once all changes are undone the file counts as saved
		// again.
		for (int i = 0; i < 20; i++)
			sp.undoAction();
		assertFalse(fp.ref1.isInitialized());
		assertTrue(sp.getFileSaved());
		sp.redoAction();
		assertTrue(fp.ref1.isInitialized());
		assertFalse(sp.getFileSaved());
	}

	@Test
	public void metadataDialogStoresValues() throws Exception {
		java.util.ArrayList<String> names = new java.util.ArrayList<String>();
		names.add("location");
		mdl.setFields(names);
		assertTrue(sp.updateImage(image("a.jpg", false), new StringBuffer()));
		// The dialog is modal, so it is opened later on the event thread. The loop polls up to 200
		// × 25 ms = 5 s for it to show.
		SwingUtilities.invokeLater(() -> sp.editCommentField());
		MetaDataInput in = null;
		for (int i = 0; i < 200 && in == null; i++) {
			Thread.sleep(25);
			for (Window w : Window.getWindows())
				if (w.isShowing() && w instanceof MetaDataInput)
					in = (MetaDataInput) w;
		}
		// The grid is the content pane's first component. In the grid, index 0 is the first label
		// and index 1 its text field.
		JPanel grid = (JPanel) in.getContentPane().getComponent(0);
		((JTextField) grid.getComponent(1)).setText("reef 7");
		JButton ok = in.getRootPane().getDefaultButton();
		// invokeAndWait clicks on the event thread and waits, so the assertion sees the stored
		// value.
		SwingUtilities.invokeAndWait(() -> ok.doClick());
		assertEquals("reef 7", sp.getFingerPrint().getMetaData("location"));
		assertFalse(sp.getFileSaved());
	}

	@Test
	public void keypointsLieInsideTheRoiWithCountAndSpacingOfTheMetadataAndNoneOnABlankImage() throws Exception {
		// The assertion uses the ROI's 300-pixel width as its size, so the six keypoints must lie
		// at least 0.2 × 300 = 60 apart.
		mdl.setNrElements(6);
		mdl.setRelKeypointDist(0.2);
		annotate();
		FingerPrint fp = sp.getFingerPrint();
		assertEquals(6, fp.getCnt());
		Polygon roi = new Polygon(new int[] { 50, 350, 350, 50 }, new int[] { 50, 50, 250, 250 }, 4);
		for (int i = 0; i < 6; i++) {
			assertTrue(roi.contains(fp.keypoints.get(i).getX(), fp.keypoints.get(i).getY()));
			for (int j = 0; j < i; j++)
				assertTrue(fp.keypoints.get(i).dist(fp.keypoints.get(j)) >= 0.2 * 300);
		}
		// On a blank image the points are set directly. Extraction still reports success but finds
		// no keypoints.
		assertTrue(sp.updateImage(image("b.jpg", false), new StringBuffer()));
		fp = sp.getFingerPrint();
		fp.ref1.set(1, 1);
		for (int[] p : new int[][] { { 50, 50 }, { 350, 50 }, { 350, 250 }, { 50, 50 } })
			fp.roi.add(new Point2D(p[0], p[1]));
		assertTrue(sp.extractKeypoints());
		assertEquals(0, fp.getCnt());
	}
}
