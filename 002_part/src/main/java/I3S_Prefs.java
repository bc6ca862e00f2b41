/*
 * Reads and writes the user's options as typed values in one java.util.prefs node: window size,
 * result and batch settings, thread count, the update-check choice, the known database folders and
 * the red, green and blue parts of five annotation colours. Each getter supplies its own default
 * for a key that has no stored value. The methods share no state in this class; each call looks
 * the node up again.
 */
import java.util.prefs.Preferences;

/**
 * The user's options, kept in the preferences node I3S.optionsTag. The launcher's Updates reads
 * the same node (Starter.optionsTag) for UpdateCheckOption and CurrentVersion.
 */
public class I3S_Prefs {

	/**
	 * Preferences.node creates the node under the user root if it is missing, so callers never
	 * need to check that it exists.
	 */
	private static Preferences prefs() {
		return Preferences.userRoot().node(I3S.optionsTag);
	}

	/**
	 * Preferences.getInt returns def when the key is absent or its stored text is not an int.
	 * getBoolean does the same for booleans.
	 */
	private static int getInt(String key, int def) {
		return prefs().getInt(key, def);
	}

	private static void putInt(String key, int val) {
		prefs().putInt(key, val);
	}

	private static boolean getBoolean(String key, boolean def) {
		return prefs().getBoolean(key, def);
	}

	private static void putBoolean(String key, boolean val) {
		prefs().putBoolean(key, val);
	}

	// update check: 0 automatically, 1 ask, 2 never, 3 this time and then never
	public static int getUpdateCheck() {
		// The default of 1 means that without a stored choice the user is asked.
		return getInt("UpdateCheckOption", 1);
	}

	public static void putUpdateCheck(int val) {
		putInt("UpdateCheckOption", val);
	}

	/**
	 * Only a setter exists here; the value is read through the same node elsewhere.
	 */
	public static void putVersionNumber(int val) {
		putInt("CurrentVersion", val);
	}

	// the known database folders, joined by "\n"
	public static String getDataDirs() {
		// An empty string means no folders are known. Any other value is split on "\n" into one
		// path per line.
		return prefs().get("DataDirs", "");
	}

	public static void putDataDirs(String val) {
		prefs().put("DataDirs", val);
	}

	/**
	 * Without stored values the window opens at 1024 by 768.
	 */
	public static int getWinSizeX() {
		return getInt("WinSizeX", 1024);
	}

	public static void putWinSizeX(int val) {
		putInt("WinSizeX", val);
	}

	public static int getWinSizeY() {
		return getInt("WinSizeY", 768);
	}

	public static void putWinSizeY(int val) {
		putInt("WinSizeY", val);
	}

	public static boolean getWarnMouseDrag() {
		return getBoolean("WarnMouseDrag", true);
	}

	public static void putWarnMouseDrag(boolean val) {
		putBoolean("WarnMouseDrag", val);
	}

	public static boolean getExpertMenu() {
		return getBoolean("ExpertMenu", false);
	}

	public static void putExpertMenu(boolean val) {
		putBoolean("ExpertMenu", val);
	}

	// results: all matches (true) or the best of each individual; top 50 or all; logging; folder (true) or file name
	public static boolean getAllOrBest() {
		return getBoolean("AllOrBest", true);
	}

	public static void putAllOrBest(boolean val) {
		putBoolean("AllOrBest", val);
	}

	public static boolean getTop50() {
		return getBoolean("Top50", true);
	}

	public static void putTop50(boolean val) {
		putBoolean("Top50", val);
	}

	public static boolean getLogging() {
		return getBoolean("Logging", false);
	}

	public static void putLogging(boolean val) {
		putBoolean("Logging", val);
	}

	public static boolean getFileOrFolder() {
		return getBoolean("FileOrFolder", false);
	}

	public static void putFileOrFolder(boolean val) {
		putBoolean("FileOrFolder", val);
	}

	public static int getNrBatchResults() {
		// The default of 20 applies until the user stores another count.
		return getInt("NrBatchResults", 20);
	}

	public static void putNrBatchResults(int val) {
		putInt("NrBatchResults", val);
	}

	public static int getNrOfThreads() {
		// The default of 2 applies until the user stores another thread count.
		return getInt("NrOfThreads", 2);
	}

	public static void putNrOfThreads(int val) {
		putInt("NrOfThreads", val);
	}

	// colours of the annotation: reference points red, region green, circle (keypoint) yellow,
	// center blue, control magenta
	public static int getRefRed() {
		// Each colour triple is passed to new java.awt.Color(r, g, b) when the annotation is
		// drawn. That constructor throws IllegalArgumentException for a part outside 0..255, so
		// the setters must only store values in that range.
		return getInt("RefRed", 255);
	}

	public static void putRefRed(int val) {
		putInt("RefRed", val);
	}

	public static int getRefGreen() {
		return getInt("RefGreen", 0);
	}

	public static void putRefGreen(int val) {
		putInt("RefGreen", val);
	}

	public static int getRefBlue() {
		return getInt("RefBlue", 0);
	}

	public static void putRefBlue(int val) {
		putInt("RefBlue", val);
	}

	public static int getRegionRed() {
		return getInt("RegionRed", 0);
	}

	public static void putRegionRed(int val) {
		putInt("RegionRed", val);
	}

	public static int getRegionGreen() {
		return getInt("RegionGreen", 255);
	}

	public static void putRegionGreen(int val) {
		putInt("RegionGreen", val);
	}

	public static int getRegionBlue() {
		return getInt("RegionBlue", 0);
	}

	public static void putRegionBlue(int val) {
		putInt("RegionBlue", val);
	}

	public static int getCircleRed() {
		return getInt("CircleRed", 255);
	}

	public static void putCircleRed(int val) {
		putInt("CircleRed", val);
	}

	public static int getCircleGreen() {
		return getInt("CircleGreen", 255);
	}

	public static void putCircleGreen(int val) {
		putInt("CircleGreen", val);
	}

	public static int getCircleBlue() {
		return getInt("CircleBlue", 0);
	}

	public static void putCircleBlue(int val) {
		putInt("CircleBlue", val);
	}

	public static int getCenterRed() {
		return getInt("CenterRed", 0);
	}

	public static void putCenterRed(int val) {
		putInt("CenterRed", val);
	}

	public static int getCenterGreen() {
		return getInt("CenterGreen", 0);
	}

	public static void putCenterGreen(int val) {
		putInt("CenterGreen", val);
	}

	public static int getCenterBlue() {
		return getInt("CenterBlue", 255);
	}

	public static void putCenterBlue(int val) {
		putInt("CenterBlue", val);
	}

	public static int getControlRed() {
		// The control colour defaults to red 255, green 0, blue 255.
		return getInt("ControlRed", 255);
	}

	public static void putControlRed(int val) {
		putInt("ControlRed", val);
	}

	public static int getControlGreen() {
		return getInt("ControlGreen", 0);
	}

	public static void putControlGreen(int val) {
		putInt("ControlGreen", val);
	}

	/**
	 * This is the last colour part; the five colours take fifteen keys in all.
	 */
	public static int getControlBlue() {
		return getInt("ControlBlue", 255);
	}

	public static void putControlBlue(int val) {
		putInt("ControlBlue", val);
	}
}
