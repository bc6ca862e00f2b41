import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;

/**
 * Stand-in for the 32-bit Java runtime that the program checks for. On this machine the program is
 * started on a 64-bit runtime with -Dsun.arch.data.model=32, the answer a 32-bit runtime gives.
 * The X11 toolkit reads that property once, to size the native structures it reads, so this
 * agent (started by -javaagent:runtime32.jar, before main) lets the toolkit start with the
 * runtime's own data model and then gives the property back.
 */
public class Runtime32 {

	public static void premain(String args) {
		String model = System.getProperty("sun.arch.data.model");
		if (GraphicsEnvironment.isHeadless() || !"32".equals(model) || !System.getProperty("os.arch").contains("64")) {
			return;
		}
		System.setProperty("sun.arch.data.model", "64");
		Toolkit.getDefaultToolkit();
		System.setProperty("sun.arch.data.model", model);
	}
}
