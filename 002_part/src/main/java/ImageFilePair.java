import java.io.File;

/**
 * An image and its fingerprint file lie side by side with the same base name: photo.jpg and
 * photo.fgp.
 */
class ImageFilePair {
	static final String[] imageExtensions = { ".jpg", ".jpeg", ".gif" };

	/**
	 * The image's path with its extension replaced by ".fgp" (appended when it has none).
	 */
	static String getFgpFilePath(String aImage) {
		return baseName(aImage) + ".fgp";
	}

	/**
	 * The existing image with the fingerprint's base name and an image extension in any case, or
	 * null when there is none.
	 */
	static String getImageFilePath(String aFgp) {
		File b = new File(baseName(aFgp));
		for (String ext : imageExtensions)
			if (new File(b.getPath() + ext).isFile())
				return b.getPath() + ext;
		File[] files = b.getAbsoluteFile().getParentFile().listFiles();
		for (int i = 0; files != null && i < files.length; i++)
			for (String ext : imageExtensions)
				if (files[i].getName().equalsIgnoreCase(b.getName() + ext) && files[i].isFile())
					return new File(b.getParentFile(), files[i].getName()).getPath();
		return null;
	}

	private static String baseName(String aPath) {
		int dot = aPath.lastIndexOf('.');
		// A dot before the last separator belongs to a folder name, not to an extension.
		if (dot <= aPath.lastIndexOf(File.separatorChar) || dot <= aPath.lastIndexOf('/'))
			return aPath;
		return aPath.substring(0, dot);
	}
}
