import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * The image chooser's filter: folders, and files ending in .jpg, .jpeg or .gif in any case.
 */
public class ImageFilter extends FileFilter {

	/**
	 * The lower-case extension after the last dot of the file name, or null without one.
	 */
	static String getExtension(File f) {
		String s = f.getName();
		int i = s.lastIndexOf('.');
		if (i > 0 && i < s.length() - 1) {
			return s.substring(i + 1).toLowerCase();
		}
		return null;
	}

	static boolean isImage(File f) {
		String ext = getExtension(f);
		return "jpg".equals(ext) || "jpeg".equals(ext) || "gif".equals(ext);
	}

	public boolean accept(File f) {
		return f.isDirectory() || isImage(f);
	}

	public String getDescription() {
		return "Images (*.jpg, *.jpeg, *.gif)";
	}
}
