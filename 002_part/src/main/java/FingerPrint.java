import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The annotation of one image: three reference points, the region of interest (ROI), the
 * keypoints extracted inside it and the image's metadata values. All coordinates are image
 * pixels.
 * 
 * The .fgp file is plain text with one item a line:
 * 
 * <pre>
 * ref1 x y           (three lines; -Infinity for an unset point)
 * roi closed|open
 * point x y          (the ROI points in order)
 * keypoint x y scale
 * meta name=value
 * </pre>
 */
class FingerPrint {
	public Point2D ref1 = new Point2D(), ref2 = new Point2D(), ref3 = new Point2D();
	public Roi roi = new Roi();
	public Keypoints keypoints = new Keypoints();
	private LinkedHashMap<String, String> metaData = new LinkedHashMap<String, String>();
	private String fileName = null;

	/**
	 * A polygon of image points; a click near its first point, with at least three points,
	 * closes it.
	 */
	static class Roi {
		private final ArrayList<Point2D> points = new ArrayList<Point2D>();
		private boolean closed = false;
		/** Distance in image pixels within which a click closes the ROI; paint adapts it to the zoom. */
		double snap = 10;

		public void add(Point2D p) {
			if (closed)
				return;
			if (points.size() >= 3 && points.get(0).dist(p) < snap)
				closed = true;
			else
				points.add(new Point2D(p));
		}

		public boolean isFinal() {
			return closed;
		}

		public int size() {
			return points.size();
		}

		public Point2D get(int i) {
			return points.get(i);
		}

		public void removeLast() {
			if (points.size() > 0)
				points.remove(points.size() - 1);
			closed = false;
		}

		public void clear() {
			points.clear();
			closed = false;
		}

		/**
		 * out = x, y, width, height of the points' box grown by margin and clipped to minX..maxX,
		 * minY..maxY; all zero without points.
		 */
		public void boundingbox(int minX, int minY, int maxX, int maxY, int margin, int[] out) {
			if (points.isEmpty()) {
				out[0] = out[1] = out[2] = out[3] = 0;
				return;
			}
			double[] box = { Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY,
					Double.NEGATIVE_INFINITY };
			for (Point2D p : points)
				p.cmpBoundingBox(box);
			int x0 = Math.max(minX, (int) Math.floor(box[0]) - margin);
			int y0 = Math.max(minY, (int) Math.floor(box[1]) - margin);
			int x1 = Math.min(maxX, (int) Math.ceil(box[2]) + margin);
			int y1 = Math.min(maxY, (int) Math.ceil(box[3]) + margin);
			out[0] = x0;
			out[1] = y0;
			out[2] = Math.max(0, x1 - x0 + 1);
			out[3] = Math.max(0, y1 - y0 + 1);
		}

		/**
		 * The points less the offset, then -1000 after the last; x and y hold at least size() + 1.
		 */
		public void toArray(float[] x, float[] y, int offX, int offY) {
			int n = points.size();
			for (int i = 0; i < n; i++) {
				x[i] = (float) (points.get(i).getX() - offX);
				y[i] = (float) (points.get(i).getY() - offY);
			}
			x[n] = y[n] = -1000;
		}
	}

	/** A point with a scale (image pixels). */
	static class Keypoint extends Point2D {
		public double s;

		public Keypoint(double x, double y, double s) {
			super(x, y);
			this.s = s;
		}
	}

	static class Keypoints {
		private final ArrayList<Keypoint> list = new ArrayList<Keypoint>();

		public Keypoint get(int i) {
			return list.get(i);
		}

		public int size() {
			return list.size();
		}

		public void add(Keypoint k) {
			list.add(k);
		}

		/**
		 * Replaces the keypoints by those of the arrays, read until x is -1000 or an array ends,
		 * with the offset added back.
		 */
		public void fromArray(float[] x, float[] y, float[] s, int offX, int offY) {
			list.clear();
			for (int i = 0; i < x.length && i < y.length && i < s.length && x[i] != -1000; i++)
				list.add(new Keypoint(x[i] + offX, y[i] + offY, s[i]));
		}

		public void clear() {
			list.clear();
		}

		/**
		 * Removes the keypoint nearest to (x, y); false when there is none.
		 */
		public boolean removeNearest(double x, double y) {
			int best = -1;
			for (int i = 0; i < list.size(); i++)
				if (best < 0 || list.get(i).sqrDist(x, y) < list.get(best).sqrDist(x, y))
					best = i;
			if (best < 0)
				return false;
			list.remove(best);
			return true;
		}
	}

	public FingerPrint() {
	}

	public FingerPrint(FingerPrint copy) {
		copyFrom(copy);
	}

	public void copyFrom(FingerPrint other) {
		if (other == this)
			return;
		ref1 = new Point2D(other.ref1);
		ref2 = new Point2D(other.ref2);
		ref3 = new Point2D(other.ref3);
		roi = new Roi();
		for (Point2D p : other.roi.points)
			roi.points.add(new Point2D(p));
		roi.closed = other.roi.closed;
		roi.snap = other.roi.snap;
		keypoints = new Keypoints();
		for (Keypoint k : other.keypoints.list)
			keypoints.add(new Keypoint(k.getX(), k.getY(), k.s));
		metaData = new LinkedHashMap<String, String>(other.metaData);
		fileName = other.fileName;
	}

	/** Same annotation for the same file. */
	boolean sameAs(FingerPrint other) {
		return toText().equals(other.toText()) && (fileName == null ? other.fileName == null : fileName.equals(other.fileName));
	}

	public void reset() {
		ref1.reset();
		ref2.reset();
		ref3.reset();
		roi.clear();
		keypoints.clear();
		metaData.clear();
		fileName = null;
	}

	public String getFileName() {
		return fileName;
	}

	public int getCnt() {
		return keypoints.size();
	}

	/**
	 * Centre of the ROI's bounding box, -1 without a ROI.
	 */
	public int getCenterX() {
		return center(0);
	}

	public int getCenterY() {
		return center(1);
	}

	private int center(int i) {
		int[] bb = new int[4];
		roi.boundingbox(-1 << 29, -1 << 29, 1 << 29, 1 << 29, 0, bb);
		return roi.size() == 0 ? -1 : bb[i] + bb[i + 2] / 2;
	}

	public String getMetaData(String aName) {
		String v = metaData.get(aName);
		return v == null ? "" : v;
	}

	public void setMetaData(String aName, String aValue) {
		metaData.put(aName, aValue == null ? "" : aValue.replace('\n', ' ').replace('\r', ' '));
	}

	/**
	 * Three reference points and a closed ROI are needed; err names what is missing.
	 */
	public boolean readyForProcessing(StringBuffer err) {
		String missing = "";
		if (!ref1.isInitialized())
			missing += " the first reference point (" + I3S.getRef1() + "),";
		if (!ref2.isInitialized())
			missing += " the second reference point (" + I3S.getRef2() + "),";
		if (!ref3.isInitialized())
			missing += " the third reference point (" + I3S.getRef3() + "),";
		if (!roi.isFinal())
			missing += " a closed region of interest,";
		if (missing.isEmpty())
			return true;
		err.append("The fingerprint is incomplete. Missing:" + missing.substring(0, missing.length() - 1) + ".");
		return false;
	}

	/** A file that does not exist yet gives an empty fingerprint for that file. */
	public boolean read(String fgpFile, StringBuffer err) {
		reset();
		fileName = fgpFile;
		File f = new File(fgpFile);
		if (!f.exists())
			return true;
		int lineNr = 0;
		try (BufferedReader in = new BufferedReader(new FileReader(f))) {
			String line;
			while ((line = in.readLine()) != null) {
				lineNr++;
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#"))
					continue;
				String[] t = line.split("\\s+");
				switch (t[0]) {
				case "ref1":
					ref1.set(Double.parseDouble(t[1]), Double.parseDouble(t[2]));
					break;
				case "ref2":
					ref2.set(Double.parseDouble(t[1]), Double.parseDouble(t[2]));
					break;
				case "ref3":
					ref3.set(Double.parseDouble(t[1]), Double.parseDouble(t[2]));
					break;
				case "roi":
					roi.closed = t[1].equals("closed");
					break;
				case "point":
					roi.points.add(new Point2D(Double.parseDouble(t[1]), Double.parseDouble(t[2])));
					break;
				case "keypoint":
					keypoints.add(new Keypoint(Double.parseDouble(t[1]), Double.parseDouble(t[2]), Double.parseDouble(t[3])));
					break;
				case "meta":
					String nv = line.substring(4).trim();
					int eq = nv.indexOf('=');
					if (eq < 0)
						throw new IllegalArgumentException();
					metaData.put(nv.substring(0, eq), nv.substring(eq + 1));
					break;
				default:
					throw new IllegalArgumentException();
				}
			}
		} catch (IOException e) {
			err.append("Could not read " + fgpFile + ": " + e.getMessage());
			return false;
		} catch (RuntimeException e) {
			err.append("Fingerprint file " + fgpFile + " is damaged (line " + lineNr + ").");
			return false;
		}
		roi.closed &= roi.size() >= 3;
		return true;
	}

	public boolean write(StringBuffer err) {
		if (fileName == null) {
			err.append("No file name for this fingerprint. Open an image first.");
			return false;
		}
		try (PrintWriter out = new PrintWriter(new FileWriter(fileName))) {
			out.print(toText());
			if (out.checkError())
				throw new IOException("write error");
		} catch (IOException e) {
			err.append("Could not write " + fileName + ": " + e.getMessage());
			return false;
		}
		return true;
	}

	private String toText() {
		StringBuilder b = new StringBuilder("# I3S Pattern fingerprint\n");
		b.append("ref1 " + ref1.getX() + " " + ref1.getY() + "\n");
		b.append("ref2 " + ref2.getX() + " " + ref2.getY() + "\n");
		b.append("ref3 " + ref3.getX() + " " + ref3.getY() + "\n");
		b.append("roi " + (roi.isFinal() ? "closed" : "open") + "\n");
		for (Point2D p : roi.points)
			b.append("point " + p.getX() + " " + p.getY() + "\n");
		for (Keypoint k : keypoints.list)
			b.append("keypoint " + k.getX() + " " + k.getY() + " " + k.s + "\n");
		for (Map.Entry<String, String> e : metaData.entrySet())
			b.append("meta " + e.getKey() + "=" + e.getValue() + "\n");
		return b.toString();
	}

	/** Over the image shown at factor, corner (xOff, yOff); the selected keypoint (or -1) highlighted. */
	public void paint(Graphics2D g, double factor, int xOff, int yOff, int selected) {
		roi.snap = Math.max(10, 8 / factor);
		draw(g, factor, factor, xOff, yOff, selected, 1);
		if (I3S.sp != null && I3S.sp.getFingerPrint() == this)
			I3S.displayHints(!ref1.isInitialized() ? 0 : !ref2.isInitialized() ? 1 : !ref3.isInitialized() ? 2
					: !roi.isFinal() ? 3 : 4);
	}

	/** The annotation on a printed page, the file name and metadata below the image. */
	public void print(Graphics2D g, double scaleX, double scaleY, int x0, int y0, int imageHeight) {
		draw(g, scaleX, scaleY, x0, y0, -1, 0.5f);
		g.setColor(Color.black);
		int y = y0 + (int) (imageHeight * scaleY) + 14;
		if (fileName != null) {
			g.drawString(new File(fileName).getName(), x0, y);
			y += 12;
		}
		for (Map.Entry<String, String> e : metaData.entrySet()) {
			g.drawString(e.getKey() + ": " + e.getValue(), x0, y);
			y += 12;
		}
	}

	private void draw(Graphics2D g, double sx, double sy, int x0, int y0, int selected, float width) {
		Stroke old = g.getStroke();
		g.setStroke(new BasicStroke(width));
		Color region = new Color(I3S_Prefs.getRegionRed(), I3S_Prefs.getRegionGreen(), I3S_Prefs.getRegionBlue());
		Color control = new Color(I3S_Prefs.getControlRed(), I3S_Prefs.getControlGreen(), I3S_Prefs.getControlBlue());
		Color circle = new Color(I3S_Prefs.getCircleRed(), I3S_Prefs.getCircleGreen(), I3S_Prefs.getCircleBlue());
		Color center = new Color(I3S_Prefs.getCenterRed(), I3S_Prefs.getCenterGreen(), I3S_Prefs.getCenterBlue());
		Color ref = new Color(I3S_Prefs.getRefRed(), I3S_Prefs.getRefGreen(), I3S_Prefs.getRefBlue());
		int n = roi.size();
		for (int i = 0; i < n; i++) {
			int px = (int) (roi.get(i).getX() * sx) + x0, py = (int) (roi.get(i).getY() * sy) + y0;
			if (i + 1 < n || roi.isFinal()) {
				Point2D q = roi.get((i + 1) % n);
				g.setColor(region);
				g.drawLine(px, py, (int) (q.getX() * sx) + x0, (int) (q.getY() * sy) + y0);
			}
			g.setColor(control);
			g.fillRect(px - 2, py - 2, 5, 5);
		}
		for (int i = 0; i < keypoints.size(); i++) {
			Keypoint k = keypoints.get(i);
			int px = (int) (k.getX() * sx) + x0, py = (int) (k.getY() * sy) + y0;
			int r = (int) Math.max(2, k.s * sx);
			g.setColor(center);
			g.fillRect(px - 1, py - 1, 3, 3);
			g.setColor(circle);
			if (i == selected) {
				g.setStroke(new BasicStroke(3 * width));
				g.drawOval(px - r - 2, py - r - 2, 2 * r + 4, 2 * r + 4);
				g.setStroke(new BasicStroke(width));
			} else
				g.drawOval(px - r, py - r, 2 * r, 2 * r);
		}
		Point2D[] refs = { ref1, ref2, ref3 };
		g.setColor(ref);
		for (int i = 0; i < 3; i++) {
			if (!refs[i].isInitialized())
				continue;
			int px = (int) (refs[i].getX() * sx) + x0, py = (int) (refs[i].getY() * sy) + y0;
			g.drawLine(px - 6, py, px + 6, py);
			g.drawLine(px, py - 6, px, py + 6);
			g.drawOval(px - 4, py - 4, 8, 8);
			g.drawString(Integer.toString(i + 1), px + 6, py - 6);
		}
		g.setStroke(old);
	}
}
