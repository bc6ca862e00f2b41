/*
 * Shows an opened image scaled into a scrolling viewport, draws its FingerPrint annotation on top,
 * and lets the user edit that annotation with mouse clicks, undoable through ActionAdmin. The
 * scale factor and offsets computed by calcDisplayFactor are shared state: paintComponent draws
 * with them and mouseClicked uses them in reverse to turn screen positions into image coordinates.
 * An image must be loaded with updateImage before editing, zooming, printing or comparing do
 * anything. Once the region of interest is closed, keypoints are extracted by the native
 * calcSurfFeatures. Database comparison runs in a background worker that reports progress to a
 * monitor and shows a results window when finished.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JViewport;

class SharkPanel extends JPanel implements Printable, PropertyChangeListener {
	static final double WHEEL_ZOOM_STEPSIZE = I3S.ZOOM_STEPSIZE;
	ShowResults showRes = null;
	CompareResults cr = null;
	/**
	 * Initialised from the stored preference in the constructor and cleared by the drag-warning
	 * dialog when the user picks either of its last two options.
	 */
	private boolean warnMouseDrag = true;
	private boolean autoTrackOn = true;
	private FingerPrint fp = null;
	private ActionAdmin aa;
	private MetaDataList mdl = null;

	private boolean dragMode = false;
	private boolean objectReplaced = false;
	private boolean refPointEmpty = false;
	/**
	 * Index into fp.keypoints of the keypoint moved by moveSelected and highlighted by fp.paint,
	 * or -1 when none is selected.
	 */
	private int selectedObj = -1;
	private int selectedControl = -1;

	/**
	 * Screen position of the image's top-left pixel; together with factor this maps image to
	 * screen, so with offset 5 and factor 0.5 a click at screen x 105 lands on image x 200.
	 */
	private int xOffset, yOffset;
	/**
	 * Image coordinates that calcDisplayFactor scrolls back towards the middle of the viewport
	 * after each zoom or resize.
	 */
	private int lastClickX, lastClickY;
	private double factor;
	private double zoom = -1; // The zoom itself, or -1 if unavailable (either on startup, or when a new image file is opened)
	private int displayWidth = -1, displayHeight = -1; // = last dimension when calcDisplayFactor() was called.
	private boolean ignorePaint = false;// suppresses painting while the view position is being set
	private boolean fileSaved;// false: changes have been made
	private boolean editMode = false;

	private Image img;
	private MonitorProgress monitor = null;

	static {
		try {
			// A failure to load the native library ends the JVM, so no panel ever exists without
			// calcSurfFeatures being available.
			System.loadLibrary("i3ssurf");
		} catch (UnsatisfiedLinkError e) {
			System.err.println("Could not load library i3ssurf.dll.\n");
			JOptionPane
					.showMessageDialog(I3S.frame,
							"Could not load library i3ssurf.dll. "
									+ "Sometimes Norton Anti-virus falsely detects it as malware.\n"
									+ "Please see the manual for more details. If this file is not present in the "
									+ "install directory, tell\nthe Norton application to restore the file and to "
									+ "ignore this file in future scans.");
			System.exit(0);
		}
	}

	/**
	 * Called only by extractKeypoints, which passes grayscale pixels of the ROI bounding box and
	 * ROI vertices relative to that box, then reads the results back from x, y and s.
	 */
	public native int calcSurfFeatures(byte[] aImg, int width, int height, int aNrFeatures, float aSampleSize, float aMinDist,
			float[] roix, float[] roiy, float[] x, float[] y, float[] s);

	public SharkPanel(String aDbFolder) {
		fileSaved = true;
		editMode = false;
		img = null;
		// setDatabase creates fp, so it has to run before anything else touches the fingerprint.
		setDatabase(aDbFolder);
		aa = new ActionAdmin();
		warnMouseDrag = I3S_Prefs.getWarnMouseDrag();
		addMouseListener(new MouseClickListener());
		addMouseMotionListener(new MouseDragListener());
		addMouseWheelListener(new MyMouseWheelListener());
		addComponentListener(new ResizeListener());
	}

	/*
	 * Set the database I3S uses.
	 */
	public void setDatabase(String aDbFolder) {
		// A null result means the metadata could not be read; every branch below then ends in
		// System.exit, so the code after the if only runs with a valid mdl.
		mdl = new MetaDataXML(aDbFolder + File.separator + "metadata.xml").read();
		if (mdl == null) {
			if (JOptionPane
					.showConfirmDialog(I3S.frame, "The selected database cannot be opened. Do you want to create a new database?",
							"Create new database?", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
				// If makeNew returns null, control falls through to the termination message.
				if (DbManager.makeNew() != null) {
					JOptionPane.showMessageDialog(I3S.frame, "Database has been created. Please restart I3S now.");
					System.exit(0);
				}
			}
			JOptionPane.showMessageDialog(I3S.frame, "I3S will now terminate.");
			System.exit(0);
		}
		fp = new FingerPrint();
	}

	public String getDatabaseType() {
		return mdl.getDatabaseType();
	}

	public String getDatabaseName() {
		return mdl.getDatabaseName();
	}

	public void setWarnMouseDrag(boolean val) {
		warnMouseDrag = val;
	}

	public void setAutoTrack(boolean val) {
		autoTrackOn = val;
	}

	public MetaDataList getMetaDataList() {
		return mdl;
	}

	public void updateDatabase() {
		I3S.updateDatabase();
	}

	public void undoAction() {
		aa.undoAction(fp);
		// The restored fingerprint can hold fewer keypoints than before; with 5 keypoints and
		// index 4 selected, an undo leaving 4 keypoints gives getCnt 4 <= 4, which clears the
		// selection.
		if (fp.getCnt() <= selectedObj)
			selectedObj = -1;
		selectedControl = -1;
		// An empty action buffer means the state matches what was last loaded or saved, so the
		// unsaved marker is cleared.
		if (aa.empty())
			changeMade(false);
		repaint();
	}

	public void redoAction() {
		if (aa.redoAction(fp))
			changeMade(true);
		repaint();
	}

	public void moveSelected(double dx, double dy) {
		if ((selectedObj == -1) || (img == null))
			return;
		// The snapshot is taken before the move so that undo can restore the previous position.
		aa.addAction(fp);
		fp.keypoints.get(selectedObj).translate(dx * 2, dy * 2);
		repaint();
	}

	/**
	 * After adding images to a database, a number of windows (match windows, inspect individual windows) may be open. Those
	 * may show incorrect information due to the database update. Close them to prevent that.
	 */
	public void killResultWindows() {
		CompareResults.dispose();
		ShowResults.dispose();
	}

	/**
	 * Insert active fingerprint (if any) into the database.
	 */
	public boolean insertInDatabase(StringBuffer errMsg) {
		if (!imageOk()) {
			errMsg.append("Nothing to insert in database. Open an image first.");
			return false;
		}
		// Order matters: validate, write the fingerprint file, drop the undo history, mark the
		// state as saved, and only then start the database insert for that file.
		if (!fpOk(errMsg))
			return false;
		if (!fp.write(errMsg))
			return false;
		aa.clearActionBuffer();
		changeMade(false);
		repaint();
		new InsertDatabase(fp.getFileName());
		return true;
	}

	/**
	 * Compare active fingerprint with all other fingerprints in the database.
	 */
	public boolean compareWithDatabase(MetaDataCompareList mdcl, StringBuffer errMsg) {
		if (!imageOk()) {
			errMsg.append("No data to compare. Open an image first.");
			return false;
		}
		// The monitor has to exist before the worker starts, because propertyChange writes
		// progress into it; the method returns true once the search is started, not when it
		// finishes.
		monitor = new MonitorProgress(I3S.name + ": search progress", null, false, true);
		CompareCall cc = new CompareCall(fp, mdcl);
		cc.addPropertyChangeListener(this);
		cc.execute();
		return true;
	}

	/**
	 * Invoked when task's progress property changes. Updates progress monitor if it is active.
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		// Forwards the background task's progress values to the monitor opened by
		// compareWithDatabase.
		if ("progress" == evt.getPropertyName()) {
			int progress = (Integer) evt.getNewValue();
			monitor.setValue(progress);
		}
	}

	public class CompareCall extends MySwingWorker {
		FingerPrint fp;
		MetaDataCompareList mdcl;

		public CompareCall(FingerPrint afp, MetaDataCompareList amdcl) {
			fp = afp;
			mdcl = amdcl;
		}

		@Override
		public Void doInBackground() {
			// The total is set to the database size before matching, so progress reported during
			// match is measured against it.
			setTotal(I3S.db.size());
			I3S.db.match(fp, mdcl, this, false);
			return null;
		}

		@Override
		public void done() {
			/*
			 * Short wait before closing the monitor.
			 */
			try {
				Thread.sleep(250);
			} catch (Exception ignore) {
			}
			monitor.exit();
			// The results window is skipped when the user cancelled the search in the monitor.
			if (!MonitorProgress.isCancelled()) {
				showRes = new ShowResults(I3S.db);
				showRes.display(false);
			}
		}
	}

	/**
	 * Compare active fingerprint with one other fingerprint in the database.
	 * 
	 * @param i
	 *            the index of the selected database entry.
	 */
	public void doVisualComparison(int i, double aMinCertainty) {
		cr = new CompareResults(fp.getFileName(), I3S.db.getFileName(i), aMinCertainty);
	}

	public void toggleEditMode() {
		editMode = !editMode;
	}

	public void close() {
		img = null;
		fp.reset();
		selectedObj = -1;
		selectedControl = -1;
		changeMade(false);
		killResultWindows();
		I3S.setTitle(null);
		I3S.setMessage("");
		aa.clearActionBuffer();
		// Sizing the panel to the last viewport extent removes the scrollable area left by the
		// closed image.
		setPreferredSize(new Dimension(displayWidth, displayHeight));
		revalidate();
		repaint();
	}

	public void editCommentField() {
		if (!imageOk()) {
			JOptionPane.showMessageDialog(I3S.frame, "Open an image first.");
			return;
		}
		new MetaDataInput(fp, mdl);
	}

	public boolean updateImage(String aImageFile, StringBuffer errText) {
		ImageIcon ii = new ImageIcon(aImageFile);
		if (!(new File(aImageFile)).exists()) {
			errText.append("File " + aImageFile + " does not exist");
			return false;
		}
		String lowerName = aImageFile.toLowerCase();
		// The extension check ignores case, so ".JPG" is accepted along with ".jpg", ".jpeg" and
		// ".gif".
		if (!(lowerName.endsWith(".jpg") | lowerName.endsWith(".jpeg") | lowerName.endsWith(".gif"))) {
			errText.append("Only files with extension '.jpg' or '.gif' are supported");
			return false;
		}
		String fgpFile = ImageFilePair.getFgpFilePath(aImageFile);
		// The image is set and the fingerprint reset before the fingerprint file is read, so when
		// the read fails the new image stays loaded while false is returned.
		img = ii.getImage();
		fp.reset();
		changeMade(false); // Just a new file opened
		aa.initActionBuffer();
		if (!fp.read(fgpFile, errText))
			return false;
		lastClickX = fp.getCenterX();
		lastClickY = fp.getCenterY();
		// A negative centre means the fingerprint stores none; the image middle is used instead,
		// so an 800 by 600 image starts centred on 400, 300.
		if (lastClickX < 0)
			lastClickX = img.getWidth(this) / 2;
		if (lastClickY < 0)
			lastClickY = img.getHeight(this) / 2;
		// Resetting zoom to -1 makes calcDisplayFactor start from the fit-to-window factor for the
		// new image.
		zoom = -1;
		calcDisplayFactor();
		repaint();
		/*
		 * Change window title to filename.
		 */
		I3S.setTitle(fgpFile);
		return true;
	}

	public boolean extractKeypoints() {
		// Keypoints are only extracted inside a closed region of interest.
		if (!imageOk() || (fp.roi == null) || (!fp.roi.isFinal()))
			return false;
		int[] roibb = new int[4];
		// roibb receives x, y, width and height of the ROI's bounding box; the pixels, the gray
		// conversion and the native call all work in that box's coordinate system.
		fp.roi.boundingbox(0, 0, img.getWidth(this) - 1, img.getHeight(this) - 1, 100, roibb);
		int roix = roibb[0];
		int roiy = roibb[1];
		int roiw = roibb[2];
		int roih = roibb[3];
		int[] roiarray = ImageProc.imageToArray(img, roix, roiy, roiw, roih);
		float[] roix_array = new float[fp.roi.size() + 1];
		float[] roiy_array = new float[fp.roi.size() + 1];
		float[] x_array = new float[1000 + 1];
		float[] y_array = new float[1000 + 1];
		float[] s_array = new float[1000 + 1];
		x_array[0] = -1000;
		double[] weight = mdl.getGrayConversion();
		// The RGB weights for the gray conversion come from the database metadata, so every image
		// in one database is converted the same way.
		byte[] gray = ImageProc.colorToGray(roiarray, roiw, roih, (float) weight[0], (float) weight[1], (float) weight[2]);
		fp.roi.toArray(roix_array, roiy_array, roix, roiy);
		calcSurfFeatures(gray, roiw, roih, mdl.getNrElements(), (float) mdl.getWarpSize(), (float) mdl.getRelKeypointDist(),
				roix_array, roiy_array, x_array, y_array, s_array);
		// Passing roix and roiy lets fromArray shift the keypoints from box coordinates back to
		// image coordinates.
		fp.keypoints.fromArray(x_array, y_array, s_array, roix, roiy);
		return true;
	}

	public boolean writeFingerprint(StringBuffer errMsg) {
		if (!fpOk(errMsg))
			return false;
		if (!fp.write(errMsg))
			return false;
		// Unlike insertInDatabase, the written fingerprint replaces the existing individual in the
		// loaded database.
		I3S.db.updateIndividual(fp);
		aa.clearActionBuffer();
		changeMade(false);
		repaint();
		return true;
	}

	/*
	 * Prints whatever is on the Picture panel, scaled to fit the page.
	 */
	public void printFile() {
		if (!imageOk()) {
			JOptionPane.showMessageDialog(I3S.frame, "Open an image first.");
			return;
		}
		PrinterJob vJob = PrinterJob.getPrinterJob();
		vJob.setPrintable(this);
		if (vJob.printDialog()) {
			try {
				vJob.print();
			} catch (Exception e) {
				JOptionPane.showMessageDialog(I3S.frame, "An unexpected error occurred while printing.");
			}
		}
	}

	/** Method called for printing, redefined from the Printable class. */
	public int print(Graphics agr, PageFormat pf, int pageNumber) {
		// Everything fits on a single page, so any page after the first, or a missing image, ends
		// the print job.
		if ((pageNumber > 0) || (!imageOk()))
			return Printable.NO_SUCH_PAGE; // no pages following the first
		try {
			Graphics2D g2D = (Graphics2D) agr;
			setBackground(new Color(204, 204, 204));
			double scaleWidth = pf.getImageableWidth() / img.getWidth(this);
			// PageFormat sizes are in 1/72 inch, so 72 units, one inch, are kept free at the top.
			double scaleHeight = (pf.getImageableHeight() - 72) / img.getHeight(this);
			// leeway is taken from the width scale before the two scales are equalised; in the
			// example above it is 936 * 0.5 * 0.025 = 11.
			int leeway = (int) (img.getWidth(this) * scaleWidth * 0.025);
			// The smaller scale is used for both axes to keep the aspect ratio; for example an
			// imageable width of 468 over an image 936 wide gives 0.5, a height of 576 over 1000
			// gives 0.576, so 0.5 is used and then reduced to 0.475.
			if (scaleWidth < scaleHeight)
				scaleHeight = scaleWidth;
			else
				scaleWidth = scaleHeight;
			scaleWidth *= 0.95;
			scaleHeight *= 0.95;
			g2D.drawImage(img, (int) pf.getImageableX() + leeway, (int) pf.getImageableY() + 72,
					(int) (img.getWidth(this) * scaleWidth), (int) (img.getHeight(this) * scaleHeight), Color.white, this);
			// The fingerprint is drawn with the same scales and origin as the image so that its
			// marks line up with the printed picture.
			fp.print(g2D, scaleWidth, scaleHeight, (int) pf.getImageableX() + leeway, (int) pf.getImageableY() + 72,
					img.getHeight(this));
		} catch (Exception e) {
			JOptionPane.showMessageDialog(I3S.frame, "An unexpected error occurred while printing ("
					+ e.toString() + ").");
		}
		return Printable.PAGE_EXISTS;
	}

	public void paintComponent(Graphics agr) {
		// Set only while calcDisplayFactor moves the view position.
		if (ignorePaint) {
			// Prevent unnecessary painting.
			return;
		}
		super.paintComponent(agr);
		Graphics2D g2D = (Graphics2D) agr;
		if (!imageOk()) {
			// No image available; show image with logo
			ImageIcon ii = new ImageIcon(getClass().getResource(I3S.background));
			int w = getWidth();
			int h = getHeight();
			// Without an image, the centre w by h region of the background picture is drawn, with
			// the picture treated as 1920 by 1080.
			g2D.drawImage(ii.getImage(), 0, 0, w, h, (1920 - w) / 2, (1080 - h) / 2, (1920 + w) / 2, (1080 + h) / 2,
					Color.white, this);
			return;
		}
		g2D.drawImage(img, xOffset, yOffset, (int) (img.getWidth(this) * factor), (int) (img.getHeight(this) * factor),
				Color.white, this);
		fp.paint(g2D, factor, xOffset, yOffset, selectedObj);
	}

	public void deleteROI() {
		if (fp.roi == null)
			return;
		if (!imageOk()) {
			JOptionPane.showMessageDialog(I3S.frame, "Open and annotate an image first.");
			return;
		}
		if (fp == null) {
			JOptionPane.showMessageDialog(I3S.frame, "Annotate the image first.");
			return;
		}
		if (!fp.roi.isFinal()) {
			JOptionPane.showMessageDialog(I3S.frame, "You can only delete a finalised ROI.");
			return;
		}
		// The snapshot comes before clearing so that undo brings the ROI back; keypoints are
		// cleared too because they come from the ROI.
		aa.addAction(fp);
		changeMade(true);
		fp.roi.clear();
		fp.keypoints.clear();
		repaint();
	}

	/**
	 * Set a new zoom factor
	 * 
	 * @param aFactor
	 *            the factor by which the current zoom is multiplied; the result is limited to the range allowed by
	 *            calcDisplayFactor().
	 */
	public void setZoom(double aFactor) {
		if (!imageOk())
			return;
		// The product is clamped afterwards in calcDisplayFactor, not here.
		adaptZoom(zoom * aFactor);
		calcDisplayFactor();
		repaint();
	}

	private void adaptZoom(double aZoom) {
		zoom = aZoom;
		// Keeps the zoom field and the percentage shown by I3S in step.
		I3S.setZoomPercentage(zoom);
	}

	private void calcDisplayFactor() {
		if (!imageOk())
			return;
		JViewport vp = I3S.pane.getViewport();
		Dimension d = vp.getExtentSize();
		displayWidth = (int) d.getWidth();
		displayHeight = (int) d.getHeight();
		double imgW = img.getWidth(this), imgH = img.getHeight(this);
		// Compares aspect ratios to fit the whole image; a 2000 by 1000 image in an 800 by 600
		// viewport has ratio 2 against 1.33, so the width limits it: factor 0.4, xOffset 5,
		// yOffset (600 - 400) / 2 = 100.
		if ((imgW / imgH) < ((double) displayWidth / displayHeight)) {
			// Restriction is the window height;
			factor = displayHeight / imgH;
			// Fit in the x direction depending on factor.
			xOffset = (int) ((displayWidth - imgW * factor) / 2);
			yOffset = 5;
		} else {
			factor = displayWidth / imgW;
			xOffset = 5;
			yOffset = (int) ((displayHeight - imgH * factor) / 2);
		}
		// With zoom at -1 the fit factor becomes the zoom; it is then held between 60% of the fit
		// factor and 9.99, so in the example above zoom stays 0.4 within the range 0.24 to 9.99.
		if (zoom == -1)
			adaptZoom(factor);
		// Editor minimum size: factor * 0.6, maximum 9.99.
		if (zoom < factor * 0.6)
			adaptZoom(factor * 0.6);
		if (zoom > 9.99)
			adaptZoom(9.99);
		if (zoom > 0) { // Zoom manually (re)set
			factor = zoom;
			// Recalculate the offsets
			xOffset = (int) ((displayWidth - imgW * factor) / 2);
			// A negative offset means the zoomed image is larger than the viewport, so a 5 pixel
			// margin is used and the image is scrolled instead of centred.
			if (xOffset < 0)
				xOffset = 5;
			yOffset = (int) ((displayHeight - imgH * factor) / 2);
			if (yOffset < 0)
				yOffset = 5;
		}
		// The preferred size adds a 5 pixel margin; in the example this gives 805 by 505, which
		// sets the scrollable area.
		int prefW = (int) (imgW * factor + xOffset + 5);
		int prefH = (int) (imgH * factor + yOffset + 5);
		setPreferredSize(new Dimension(prefW, prefH));
		revalidate();
		// Keep the image point of the last click around the middle of the screen.
		// Re-read the extent size after revalidating.
		d = vp.getExtentSize();
		displayWidth = (int) d.getWidth();
		displayHeight = (int) d.getHeight();
		int centerX = (int) (lastClickX * factor + xOffset);
		int centerY = (int) (lastClickY * factor + yOffset);
		int x = centerX - displayWidth / 2;
		int y = centerY - displayHeight / 2;
		// The view position is clamped at the top-left edge when the last click lies near it.
		if (x < 0)
			x = 0;
		if (y < 0)
			y = 0;
		// Moving the view repaints the panel, so painting is suppressed until the position has
		// been set; the repaint that follows draws the final state.
		ignorePaint = true;
		vp.setViewPosition(new Point(x, y));
		ignorePaint = false;
	}

	/**
	 * Passing true marks unsaved changes, which shows the exclamation marker and clears fileSaved.
	 */
	public void changeMade(boolean c) {
		I3S.setExclamation(c);
		fileSaved = !c;
	}

	public boolean getFileSaved() {
		return fileSaved;
	}

	/*
	 * Return reference to the current finger print
	 */
	public FingerPrint getFingerPrint() {
		return fp;
	}

	/**
	 * Check whether there is an image available.
	 * 
	 * @return true or false
	 */
	public boolean imageOk() {
		return img != null;
	}

	/*
	 * Routine checks if there is currently a valid finger print present.
	 */
	public boolean fpOk(StringBuffer errMsg) {
		if (fp == null) {
			errMsg.append("No fingerprint is available.");
			return false;
		}
		// readyForProcessing appends its own reason to errMsg when it refuses.
		if (!fp.readyForProcessing(errMsg)) {
			return false;
		}
		return true;
	}

	private class MouseClickListener extends MouseAdapter {
		public void mousePressed(MouseEvent aME) {
		}

		public void mouseReleased(MouseEvent aME) {
		}

		public void mouseClicked(MouseEvent aME) {
			if (!imageOk())
				return;
			if (!editMode) {
				JOptionPane
						.showMessageDialog(
								I3S.frame,
								"Please activate the edit mode first, using the pointer button in the toolbar or press ALT+P.");
				return;
			}
			// Inverse of the paint mapping, turning a screen position into image coordinates with
			// the current offsets and factor.
			int x = (int) ((aME.getX() - xOffset) / factor);
			int y = (int) ((aME.getY() - yOffset) / factor);
			// The saved state is remembered so that a left click that changes nothing can restore
			// it together with dropping the snapshot.
			boolean changed = !getFileSaved();
			aa.addAction(fp);
			changeMade(true);
			if (aME.getButton() == 1) {
				// A left click fills the first unset reference point of ref1, ref2 and ref3, then
				// adds ROI vertices until the ROI closes, which triggers keypoint extraction.
				if (!fp.ref1.isInitialized())
					fp.ref1.set(x, y);
				else if (!fp.ref2.isInitialized())
					fp.ref2.set(x, y);
				else if (!fp.ref3.isInitialized())
					fp.ref3.set(x, y);
				else if (!fp.roi.isFinal()) {
					fp.roi.add(new Point2D(x, y));
					if (fp.roi.isFinal()) {
						repaint();
						extractKeypoints();
					}
				} else {
					aa.removeAction(fp);
					changeMade(changed);
				}
				// Only left clicks move the point that later zooms centre on.
				lastClickX = x;
				lastClickY = y;
			} else {
				// Any other button first removes the last vertex of an open ROI, then resets a
				// reference point within 10 image pixels of the click, and otherwise removes the
				// nearest keypoint.
				if (!fp.roi.isFinal() && (fp.roi.size() > 0))
					fp.roi.removeLast();
				else if (fp.ref1.dist(x, y) < 10)
					fp.ref1.reset();
				else if (fp.ref2.dist(x, y) < 10)
					fp.ref2.reset();
				else if (fp.ref3.dist(x, y) < 10)
					fp.ref3.reset();
				else {
					aa.addAction(fp);
					fp.keypoints.removeNearest(x, y);
				}
			}
			repaint();
		}
	}

	private class MouseDragListener extends MouseMotionAdapter {

		public void mouseDragged(MouseEvent aME) {
			if (!imageOk())
				return;
			if (!editMode)
				return;
			if (!warnMouseDrag)
				return;
			Object[] options = { "Yes", "Not in this session", "Never again" };
			int n = JOptionPane.showOptionDialog(null,
					"Please do not drag the mouse when clicking.\n" + "Do you want to get this message the next time?",
					"Warning", JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[0]);
			// Option 0 keeps the warning, 1 turns it off for this session, and 2 also stores the
			// choice in the preferences.
			if (n > 0)
				warnMouseDrag = false;
			if (n == 2) {
				I3S_Prefs.putWarnMouseDrag(false);
				JOptionPane.showMessageDialog(I3S.frame, "You can reverse this decision via the Tools->Options menu.");
			}
		}
	}

	private class ResizeListener extends ComponentAdapter {
		public void componentResized(ComponentEvent aCE) {
			// A new viewport size changes the fit factor and offsets, so they are recomputed
			// before repainting.
			calcDisplayFactor();
			repaint();
		}
	}

	private class MyMouseWheelListener implements MouseWheelListener {
		public void mouseWheelMoved(MouseWheelEvent mwe) {
			// A positive rotation zooms in and a negative one zooms out, by one step; zero leaves
			// the zoom.
			if (mwe.getWheelRotation() > 0) {
				setZoom(WHEEL_ZOOM_STEPSIZE);
			} else if (mwe.getWheelRotation() < 0) {
				setZoom(1 / WHEEL_ZOOM_STEPSIZE);
			}
		}
	}
}
