import java.io.File;

import javax.swing.filechooser.FileView;

/**
 * Names the type of the images in the chooser; everything else is left to the look and feel.
 */
public class ImageFileView extends FileView {

	public String getTypeDescription(File f) {
		String ext = ImageFilter.getExtension(f);
		if ("jpg".equals(ext) || "jpeg".equals(ext)) {
			return "JPEG Image";
		}
		if ("gif".equals(ext)) {
			return "GIF Image";
		}
		return null;
	}
}
