import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Names of log and result files carry the moment they were made.
 */
public class LogFile {

	/**
	 * A date and time stamp usable in a file name, e.g. "_20261218_035106".
	 */
	public static String dateAndTime() {
		return new SimpleDateFormat("_yyyyMMdd_HHmmss").format(new Date());
	}
}
