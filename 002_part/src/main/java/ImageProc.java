import java.awt.Image;
import java.awt.image.PixelGrabber;

/**
 * Pixel access for the keypoint extraction.
 */
class ImageProc {
	/** The ARGB pixels of the w by h part at (x, y), row by row (zero if unreadable). */
	static int[] imageToArray(Image aImg, int x, int y, int w, int h) {
		int[] pix = new int[w * h];
		PixelGrabber pg = new PixelGrabber(aImg, x, y, w, h, pix, 0, w);
		try {
			pg.grabPixels();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return pix;
	}

	/** Weighted sum of red, green and blue, limited to 0..255 (unsigned bytes). */
	static byte[] colorToGray(int[] aArgb, int w, int h, float wr, float wg, float wb) {
		byte[] gray = new byte[w * h];
		for (int i = 0; i < w * h; i++) {
			int p = aArgb[i];
			int v = Math.round(wr * ((p >> 16) & 0xff) + wg * ((p >> 8) & 0xff) + wb * (p & 0xff));
			gray[i] = (byte) Math.max(0, Math.min(255, v));
		}
		return gray;
	}
}
