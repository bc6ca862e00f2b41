/*
 * Builds a small database on disk once from generated fingerprint files, then runs matching,
 * metadata filtering, the results window, batch comparison and evaluations over it. Each generated
 * file places the same 20 keypoints of one individual in a frame set by three reference points.
 * Views of one individual therefore differ only by position, scale, turn and a little noise.
 * Database reads the whole folder at class setup, and all tests share it and its latest match
 * results. Several tests set I3S_Prefs values that they rely on.
 */
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Search, ranking, batch and evaluation on a database made here: A, B, C with three noisy views of
 * their pattern each, D with one.
 */
public class SearchTest {

	static File dir;
	/**
	 * Loaded once; match keeps its results here, so each test runs its own match before reading
	 * getResults.
	 */
	static Database db;

	/** Pattern of individual k in the reference frame, moved to the frame given by ref1, ref2, ref3. */
	static String fgp(int k, double noise, double[] r, String meta) {
		// rnd is seeded by k alone, so every view of an individual draws the same base
		// coordinates; nz also depends on the first reference x, giving each view its own noise.
		Random rnd=new Random(k), nz=new Random(1000*k+(long)(r[0]*7));
		StringBuilder sb=new StringBuilder();
		for (int i=0; i<3; i++) {
			sb.append("ref"+(i+1)+" "+r[2*i]+" "+r[2*i+1]+"\n");
		}
		sb.append("roi open\n");
		for (int i=0; i<20; i++) {
			// a and b are coordinates in the frame spanned by ref2 − ref1 and ref3 − ref1; with
			// noise 0 every view of one individual has identical frame coordinates.
			double a=rnd.nextDouble()+noise*nz.nextGaussian(), b=rnd.nextDouble()+noise*nz.nextGaussian();
			// Maps (a, b) to image coordinates as ref1 + a·(ref2 − ref1) + b·(ref3 − ref1); with a
			// = 0.5 and b = 0 the point lies halfway between ref1 and ref2.
			sb.append("keypoint "+(r[0]+a*(r[2]-r[0])+b*(r[4]-r[0]))+" "+(r[1]+a*(r[3]-r[1])+b*(r[5]-r[1]))+" 2.0\n");
		}
		return sb.append("meta sex="+meta+"\n").toString();
	}

	static double[] refs(double x, double y, double angle, double s) {
		// ref2 is ref1 moved by length s at the angle, and ref3 by length s at the angle plus a
		// quarter turn; angle 0 and s 300 from (100, 80) give (400, 80) and (100, 380).
		double c=s*Math.cos(angle), d=s*Math.sin(angle);
		return new double[] {x, y, x+c, y+d, x-d, y+c};
	}

	static void write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		Files.writeString(f.toPath(), text);
	}

	@BeforeClass
	public static void makeDatabase() throws Exception {
		// The database folder is made in the working directory; batch and redo folders are made
		// later beside it under the same parent.
		dir=Files.createTempDirectory(new File("").getAbsoluteFile().toPath(), "searchdb").toFile();
		String[] ind={"A", "B", "C"};
		for (int k=0; k<3; k++) {
			for (int j=0; j<3; j++) {
				// Nine views, three for each of A, B and C, with shifted origins, turns of 0, 0.2
				// and 0.4 radians and growing scale; only B carries sex m.
				write(new File(dir, ind[k]+"/"+ind[k]+j+".fgp"), fgp(k, 0.003, refs(100+40*j, 80+10*k, 0.2*j, 300+50*j), k==1 ? "m" : "F"));
			}
		}
		// D has a single noiseless view, so no other view of D exists to match it.
		write(new File(dir, "D/D0.fgp"), fgp(3, 0, refs(50, 50, 0, 200), "F"));
		new File(dir, "_ErrorLogs").mkdir();
		db=new Database(dir.getPath(), true);
	}

	@Test
	public void searchRanksOwnIndividualFirstAndSkipsQuery() {
		I3S_Prefs.putNrOfThreads(3);
		// The query, the fifth file, is left out, so ten files give nine results and the first of
		// them is B.
		db.match(db.getFingerPrint(4), null, null, false);
		ArrayList<Database.Result> r=db.getResults();
		assertEquals(9, r.size());
		assertEquals("B", r.get(0).individual);
		for (int i=0; i<r.size(); i++) {
			assertNotEquals(db.getFileName(4), r.get(i).fgp);
			// Lower scores are better, so scores must not decrease along the list.
			assertTrue(i==0 || r.get(i-1).score<=r.get(i).score);
		}
	}

	@Test
	public void movedTurnedScaledCopyScoresNearZero() throws Exception {
		File f=new File(dir, "copy.fgp");
		FingerPrint a=new FingerPrint(), b=new FingerPrint();
		assertTrue(a.read(new File(dir, "D/D0.fgp").getPath(), new StringBuffer()));
		// The same noiseless pattern as D0, but at another origin, turned by 2.5 radians and at
		// scale 90 instead of 200, so compare gives zero and pairs all 20 keypoints.
		write(f, fgp(3, 0, refs(700, -30, 2.5, 90), "F"));
		assertTrue(b.read(f.getPath(), new StringBuffer()));
		ArrayList<double[]> pairs=new ArrayList<double[]>();
		assertEquals(0, Database.compare(a, b, pairs), 1e-9);
		assertEquals(20, pairs.size());
		// A view of another individual scores above 0.03.
		assertTrue(Database.compare(a, db.getFingerPrint(0), null)>0.03);
	}

	@Test
	public void metadataRestrictionKeepsEqualValuesIgnoringCase() {
		MetaDataCompareList l=new MetaDataCompareList();
		// Restricting to sex M keeps B's three views although they were written with lower-case m.
		l.add("sex", "M");
		db.match(db.getFingerPrint(0), l, null, false);
		assertEquals(3, db.getResults().size());
		for (Database.Result r : db.getResults()) {
			assertEquals("B", r.individual);
		}
	}

	@Test
	public void resultsWindowShowsTheBestPerIndividual() throws Exception {
		// false keeps one line per individual, giving four lines for A, B, C and D; the preference
		// is set back to true at the end.
		I3S_Prefs.putAllOrBest(false);
		db.match(db.getFingerPrint(4), null, null, false);
		new ShowResults(db).display(false);
		JList<?> list=null;
		for (Window w : Window.getWindows()) {
			if (w.isShowing() && w instanceof JFrame && ((JFrame)w).getTitle().endsWith("search results")) {
				// The results list is the view of the scroll pane that is the frame's second
				// content component.
				list=(JList<?>)((JScrollPane)((JFrame)w).getContentPane().getComponent(1)).getViewport().getView();
			}
		}
		assertEquals(4, list.getModel().getSize());
		// B[02] in the first line shows that the query, B1, is not among the results.
		assertTrue(list.getModel().getElementAt(0).toString().matches(" *1 .*B[02].fgp"));
		ShowResults.dispose();
		I3S_Prefs.putAllOrBest(true);
	}

	@Test
	public void batchCompareWritesBestMatchesAndProcessShowsAQuery() throws Exception {
		File q=Files.createTempDirectory(dir.getParentFile().toPath(), "batch").toFile();
		// q1 carries C's pattern and q2 carries A's, each at a new position, turn and scale.
		write(new File(q, "q1.fgp"), fgp(2, 0.003, refs(10, 10, 1, 100), "F"));
		write(new File(q, "q2.fgp"), fgp(0, 0.003, refs(10, 10, -1, 500), "F"));
		// With two results kept per query, the output has seven lines, and the third is q1's
		// first-ranked match, a view of C.
		I3S_Prefs.putNrBatchResults(2);
		String path=db.batchCompare(null, q);
		assertEquals(q, new File(path).getParentFile());
		List<String> lines=Files.readAllLines(new File(path).toPath());
		assertEquals(7, lines.size());
		assertTrue(lines.get(2).matches("1\t.*\tC\t.*C\\d.fgp"));
		// Index 1 selects the second query, q2, whose two stored results start with A; index 2 is
		// past the last query and gives false.
		assertTrue(db.processBatchResults(new File(path), 1));
		assertTrue(db.getQueryFile().endsWith("q2.fgp"));
		assertEquals(2, db.getResults().size());
		assertEquals("A", db.getResults().get(0).individual);
		assertFalse(db.processBatchResults(new File(path), 2));
	}

	@Test
	public void simpleEvaluationThroughMonitoredProcessor() throws Exception {
		I3S.MonitoredProcessor p=new I3S.MonitoredProcessor(db, 1);
		// doInBackground is called directly, so the evaluation finishes on this thread before the
		// asserts, and its log is written into the database folder.
		p.doInBackground();
		assertEquals(100, p.getProgress());
		String log=Files.readString(new File(p.log).toPath());
		assertEquals(dir, new File(p.log).getParentFile());
		// D0 has no other view, so its rank is a dash; each view of A, B and C ranks its own
		// individual first, nine of nine.
		assertTrue(log.contains("D0.fgp\tD\t-"));
		assertTrue(log.contains("B1.fgp\tB\t1\n"));
		assertTrue(log.contains("Rank 1: 9 of 9 (100.0%)"));
		assertTrue(log.contains("Top 10: 9 of 9"));
	}

	@Test
	public void cancelledEvaluationGivesNull() throws Exception {
		// Sets MonitorProgress's private static cancelled flag through reflection so evalDatabase
		// returns null; the finally resets it for the other tests.
		java.lang.reflect.Field c=MonitorProgress.class.getDeclaredField("cancelled");
		c.setAccessible(true);
		c.set(null, true);
		try {
			assertNull(db.evalDatabase(null));
		} finally {
			c.set(null, false);
		}
	}

	@Test
	public void elaborateEvaluationGivesSharesPerPart() throws Exception {
		I3S.MonitoredProcessor p=new I3S.MonitoredProcessor(db, 4, 3, 1);
		// This evaluation reports a share for each part as well as for all nine matchable views.
		p.doInBackground();
		String log=Files.readString(new File(p.log).toPath());
		assertTrue(log.contains("Part 1: 3 of 3 (100.0%)"));
		assertTrue(log.contains("All: 9 of 9 (100.0%)"));
	}

	@Test
	public void redoExtractsKeypointsAgainAndSaves() throws Exception {
		File r=Files.createTempDirectory(dir.getParentFile().toPath(), "redodb").toFile();
		assertTrue(new MetaDataXML(new File(r, "metadata.xml").getPath()).write(new MetaDataList(), new StringBuffer()));
		// A white 300 by 300 image with five black dots inside the closed region from (40, 40) to
		// (260, 260), for extraction to find.
		BufferedImage im=new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
		Graphics2D g=im.createGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, 300, 300);
		g.setColor(Color.black);
		for (int i=0; i<5; i++) {
			g.fillOval(60+35*i, 80+25*(i%3), 12, 12);
		}
		new File(r, "E").mkdir();
		ImageIO.write(im, "jpg", new File(r, "E/e1.jpg"));
		// Both files start with one keypoint at (5, 5), outside that region, so a count of three
		// or more and an x above 40 in e1 show extraction ran again.
		String roi="roi closed\npoint 40 40\npoint 260 40\npoint 260 260\npoint 40 260\nkeypoint 5 5 1\nmeta sex=F\n";
		write(new File(r, "E/e1.fgp"), "ref1 40 40\nref2 260 40\nref3 40 260\n"+roi);
		// e2 has no image beside it, and it keeps its one keypoint.
		write(new File(r, "E/e2.fgp"), "ref1 40 40\nref2 260 40\nref3 40 260\n"+roi);
		// redoDatabase runs here without the main window, so the private static toolbar, the panel
		// and its scroll pane are set first.
		java.lang.reflect.Field tb=I3S.class.getDeclaredField("toolbar");
		tb.setAccessible(true);
		tb.set(null, new SharkToolbar());
		I3S.sp=new SharkPanel(r.getPath());
		I3S.pane=new javax.swing.JScrollPane(I3S.sp);
		Database d=new Database(r.getPath(), true);
		// closing the question with the window's close button starts no extraction
		I3S.db=d;
		java.lang.reflect.Field m=I3S.class.getDeclaredField("monitor");
		m.setAccessible(true);
		// monitor is cleared so that a null value afterwards shows no extraction was started.
		m.set(null, null);
		// invokeLater because the question is modal; the loop then finds its dialog by title.
		SwingUtilities.invokeLater(() -> I3S.redoDatabase());
		Window q=null;
		for (int i=0; i<200 && q==null; i++) {
			Thread.sleep(25);
			for (Window w : Window.getWindows())
				if (w.isShowing() && w instanceof JDialog && ((JDialog) w).getTitle().equals("Redo key point extraction?"))
					q=w;
		}
		Window question=q;
		SwingUtilities.invokeAndWait(() -> question.dispatchEvent(new WindowEvent(question, WindowEvent.WINDOW_CLOSING)));
		// An empty task on the event thread waits until handling of the closing event has
		// finished.
		SwingUtilities.invokeAndWait(() -> {});
		assertNull(m.get(null));
		// This processor does the re-extraction directly, and d then holds the new counts without
		// reloading.
		I3S.MonitoredProcessor p=new I3S.MonitoredProcessor(d, 2);
		p.doInBackground();
		FingerPrint fp=new FingerPrint();
		assertTrue(fp.read(new File(r, "E/e1.fgp").getPath(), new StringBuffer()));
		assertTrue(fp.getCnt()>=3);
		assertTrue(fp.keypoints.get(0).getX()>40);
		assertEquals("F", fp.getMetaData("sex"));
		assertEquals(fp.getCnt(), d.getFingerPrint(0).getCnt());
		assertEquals(1, d.getFingerPrint(1).getCnt());
	}
}
