import java.io.File;
import java.io.IOException;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

// This is the master file to start the main program. Before starting,
// it checks for updates (see below).

/**
* @class Starter
* Executable for starting the I3S Pattern core program.
*/
public class Starter {
    static final int    version = 401;
    static final int    i3s_type = 2;
    static final String icon = "images/i3spicon.gif";
    static final String name    = "I3S Pattern";
    static final String core    = "CoreI3SP.jar";
    static final String envvar  = "I3SP_INSTALL";
    static final String optionsTag    = "I3SP_Options";
    static final String updateFile = "http://www.pattern-updates.example/i3s/download/updates/I3SPattern_Version.txt";

    public static void main (String args[]) {

        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        }
        catch (Exception e) {}

        if (System.getProperty("sun.arch.data.model").compareTo("32") != 0) {
            JOptionPane.showMessageDialog(null, "You are using the 64-bits Java Runtime Engine (JRE). Unfortunately, " +
                "I3S only works with the 32-bits JRE.\nPlease install and/or use this version.");
            System.exit(0);
        }
        
        new Starter();

        try {            
            // Find the install directory if possible
            String inst_dir = System.getenv(envvar);
            if (inst_dir == null || inst_dir.isEmpty()) {
                JOptionPane.showMessageDialog(null, "Could not find the " + envvar + " environment variable. " + 
                                            "Possibly I3S Pattern cannot be started.\n" +
                                            "If you just installed I3S Pattern a restart may be required first.");
                inst_dir  = "." + File.separator;
            }

            // See if we have write access to the install directory.
            // We only need this if we can update files. If not, we can still 
            // start the application.
            if ((new File(inst_dir)).canWrite()) {
                new Updates();
            }

            String[] a = new String[5];
            a[0] = System.getProperty("java.home") + "\\bin\\javaw.exe";
            a[1] = "-Xms256M";
            a[2] = "-Xmx1024M";
            a[3] = "-jar";
            a[4] = core;

            Runtime.getRuntime().exec(a, null, new File(inst_dir));
        }
        catch(IOException e) {
            JOptionPane.showMessageDialog(null, "Error while starting I3S Pattern: " + e.getMessage());
        }
    }
}
