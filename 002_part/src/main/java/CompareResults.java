/*
 * Loads two fingerprints with their images, matches them with Database.compare and opens a window
 * titled with the score. A fingerprint whose path equals the one open in the SharkPanel is copied
 * from there, so unsaved edits count. The window's panel repaints through paintPair, which scales
 * each side to half the width and links paired keypoints whose certainty reaches minCertainty.
 * Every window goes into a static list so dispose() can close them all at once.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.io.File;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Two annotated images side by side with their keypoints, and lines between the paired keypoints
 * whose certainty is at least the minimum.
 */
public class CompareResults {

	/**
	 * Shared by all comparisons; dispose() closes these windows and empties the list.
	 */
	private static ArrayList<JFrame> frames=new ArrayList<JFrame>();

	private FingerPrint[] fp=new FingerPrint[2];
	private Image[] img=new Image[2];
	private int[][] size=new int[2][2];
	/**
	 * Filled by Database.compare with {index in fp[0], index in fp[1], certainty}.
	 */
	private ArrayList<double[]> pairs=new ArrayList<double[]>();
	private double minCertainty;

	public CompareResults(String fgp1, String fgp2, double minCertainty) {
		this.minCertainty=minCertainty;
		String[] f={fgp1, fgp2};
		for (int k=0; k<2; k++) {
			fp[k]=new FingerPrint();
			StringBuffer err=new StringBuffer();
			if (f[k]!=null && I3S.sp!=null && f[k].equals(I3S.sp.getFingerPrint().getFileName())) {
				// the fingerprint open in the panel, as the search matched it, saved or not
				fp[k]=new FingerPrint(I3S.sp.getFingerPrint());
			} else if (f[k]==null || !fp[k].read(f[k], err)) {
				JOptionPane.showMessageDialog(I3S.frame, "Cannot read "+f[k]+" "+err);
				// Returning here opens no window and adds nothing to frames.
				return;
			}
			String im=ImageFilePair.getImageFilePath(f[k]);
			if (im!=null) {
				img[k]=new ImageIcon(im).getImage();
				size[k][0]=img[k].getWidth(null);
				size[k][1]=img[k].getHeight(null);
			}
			// Without a usable image the side is laid out as a blank 800x600 area, so the scale
			// factor stays defined.
			if (img[k]==null || size[k][0]<=0) {
				img[k]=null;
				size[k]=new int[] {800, 600};
			}
		}
		double score=Database.compare(fp[0], fp[1], pairs);
		JFrame frame=new JFrame(String.format("%s: %s <-> %s  (score %.5f)", I3S.name, new File(fgp1).getName(), new File(fgp2).getName(), score));
		JPanel panel=new JPanel() {
			public void paintComponent(Graphics g) {
				super.paintComponent(g);
				paintPair((Graphics2D)g, getWidth(), getHeight());
			}
		};
		panel.setBackground(Color.white);
		panel.setPreferredSize(new Dimension(1000, 500));
		frame.setContentPane(panel);
		frame.pack();
		frame.setLocationRelativeTo(I3S.frame);
		frame.setVisible(true);
		frames.add(frame);
	}

	private void paintPair(Graphics2D g, int w, int h) {
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		double[] factor=new double[2];
		int[] xOff=new int[2];
		for (int k=0; k<2; k++) {
			// The scale fits half the width and the height with margins; for a 1000x500 panel and
			// an 800x600 image, min(490/800, 490/600) = 0.6125.
			factor[k]=Math.min((w/2.0-10)/size[k][0], (h-10.0)/size[k][1]);
			xOff[k]=5+k*w/2;
			if (img[k]!=null) {
				g.drawImage(img[k], xOff[k], 5, (int)(size[k][0]*factor[k]), (int)(size[k][1]*factor[k]), null);
			}
			fp[k].paint(g, factor[k], xOff[k], 5, -1);
		}
		g.setStroke(new BasicStroke(1.5f));
		for (double[] p : pairs) {
			if (p[2]<minCertainty) {
				continue;
			}
			// Certainty is 1-d/PENALTY, so the hue runs from 0 (red, weakest pair) to 1/3 (green,
			// identical positions).
			g.setColor(Color.getHSBColor((float)(p[2]/3), 1f, 1f));
			Point2D a=fp[0].keypoints.get((int)p[0]);
			Point2D b=fp[1].keypoints.get((int)p[1]);
			g.drawLine((int)(a.getX()*factor[0])+xOff[0], (int)(a.getY()*factor[0])+5,
					(int)(b.getX()*factor[1])+xOff[1], (int)(b.getY()*factor[1])+5);
		}
	}

	/**
	 * Closes all comparison windows.
	 */
	public static void dispose() {
		for (JFrame f : frames) {
			f.dispose();
		}
		frames.clear();
	}
}
