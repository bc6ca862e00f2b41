import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the log files (*.log) of the error log folder.
 */
public class LogFilter implements FileFilter {

	public boolean accept(File f) {
		return f.isFile() && f.getName().toLowerCase().endsWith(".log");
	}
}
