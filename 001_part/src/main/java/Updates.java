import java.awt.Desktop;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;

/** 
* Checks for updates of I3S Pattern, and downloads and installs them.
* 
 */
public class Updates {
    
    /**
     * Stores the file locations and other relevant information read from
     * the update file.
     */
    private class UpdateFile {
        public ArrayList<String> files;
        public ArrayList<String> locations;
        public String http;
        public int   size;
        public int   major;
        public int   version;
        
        public UpdateFile() {
            size     = 0;
            major    = 0;
            version  = 0;
            files    = new ArrayList(10);
            locations= new ArrayList(10);
            http     = null;
        }
    }
    
    MonitorProgress monitor = null;
    int             downloaded = 0;
        
    static {
        try {
            System.loadLibrary("i3sp_compare");
        }
        catch (UnsatisfiedLinkError e) {
            System.err.println("Could not load library i3sp_compare.dll.\n");
            JOptionPane.showMessageDialog(null, 
                    "Could not load library i3sp_compare.dll. Sometimes Norton Anti-virus " +
                    "falsely detects it as malware.\n" +
                    "Please see the manual for more details. If this file is not present in " +
                    "the install directory, tell\n" +
                    "the Norton application to restore the file and to ignore this file in future scans.");
            System.exit(0);
        }
    }
        
    public native int getUAC();

    public Updates() {
        if (!isCheckDue())
            return;
        
        // Put the current date/time in so checks won't return
        // before 30 days.
        setCheckTimeStamp();
                
            // Get the user setting
            Preferences optionPrefs = Preferences.userRoot().node(Starter.optionsTag);
            int result = optionPrefs.getInt("UpdateCheckOption", 1);
            
            // Never check for updates
            if (result == 2)
                return;
            
            // If the user has not set a choice, ask...            
            if (result == 1) {
                Object[] dialogOptions = { "Yes", "No", "Check without asking", "Never check for updates"};
                int decision = JOptionPane.showOptionDialog(null, 
                    "Last check for updates was more than a month ago. Do you want to check now? (Next check in 30 days)",
                    "I3S Pattern update check",
                    JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE,
                    null,
                    dialogOptions,
                    dialogOptions[0]);
                
                // No, or the dialog was closed: skip check
                if (decision == 1 || decision == JOptionPane.CLOSED_OPTION)
                    return;
                
                // Check from now on without asking
                if (decision == 2)
                    optionPrefs.putInt("UpdateCheckOption", 0);
                
                // Don't ever check for updates
                if (decision == 3) {
                    optionPrefs.putInt("UpdateCheckOption", 2);
                    JOptionPane.showMessageDialog(null, "You can reverse this decision later via the Tools->Options menu.");
                    return;
                }
            }
        
            // Check this time, but never again
            if (result == 3)
                optionPrefs.putInt("UpdateCheckOption", 2);
            
            // Do the check
            StringBuffer error = new StringBuffer();
            UpdateFile update = new UpdateFile();
            if (readUpdateFile(update, error) == false) {
                JOptionPane.showMessageDialog(null, "Update check failed.\n" + error.toString());
                return;
            }

            // Get the version
            int  ver = update.version;
            int  cur_ver = getCurrentVersion();

            // Nothing to do if ver <= cur_ver
            if (ver <= cur_ver) {
                if (result != 0) {
                    JOptionPane.showMessageDialog(null, "You have the latest version of I3S Pattern.");
                }
                return;
            }

            // Should we install a minor update?
            if (update.major < cur_ver) {
                // Check if user wants to actually download...
                int answer;
                if (getUAC() != 0)
                    answer = JOptionPane.showConfirmDialog(null, "Version " + (ver/100) + "." + (ver%100)/10 + "." + ver%10 + " of " + Starter.name + " is available. However you have User Account Control turned on.\n" +
                            "The update might fail because of this. Do you want to try anyway?", "I3S Pattern update available", JOptionPane.YES_NO_OPTION);
                else
                    answer = JOptionPane.showConfirmDialog(null, "Version " + (ver/100) + "." + (ver%100)/10 + "." + ver%10 + " of " + Starter.name + " is available. Do you want to update?", "I3S Pattern update available", JOptionPane.YES_NO_OPTION);
                    
                if (answer != JOptionPane.YES_OPTION) 
                    return;

                // Download all the files 
                if (downloadFiles(update.files, update.size, error) == false) {
                    if (getUAC() == 1 && update.http != null)
                        showMessageWithBrowserOption("Update failed while downloading. User Account Control (UAC) is turned on and, in combination with Java, this makes\n" +
                                     "automatic updates impossible. Turn UAC off or download and install the updates manually from the I3S website.\n" + 
                                     "The existing version was not changed.", "Update failed", update.http.replace(".html", "_DIY.html"));
                    else {
                        if (update.http != null)
                            showMessageWithBrowserOption("Update failed while downloading. " + error.toString() + "\nYou can download and install the updates " +
                                                          "manually from the I3S website.\nThe existing version was not changed.", 
                                                          "Update failed", update.http.replace(".html", "_DIY.html"));
                        else
                            JOptionPane.showMessageDialog(null, "Update failed while downloading. The existing version was not changed.");
                    }
                    return;
                }
        
                // Copy the files to their final location
                if (moveDownloadedFiles(update.files, update.locations, error) == false) {
                    if (update.http != null)
                        showMessageWithBrowserOption("Update failed while installing. You can download and install the updates manually from the I3S website.\n" +
                                     "The existing version was not changed.", "Update failed", update.http.replace(".html", "_DIY.html"));
                    else
                        JOptionPane.showMessageDialog(null, "Update failed while installing. You can download and install the updates manually from the I3S website.\n" +
                                     "The existing version was not changed.");
                    return;
                }
        
                // Point to the overview of the changes if available
                if (update.http != null)
                    showMessageWithBrowserOption("Update completed. You are referred to the web page below for an overview of the changes:\n\n" + update.http + "\n",
                                                 "Update completed", update.http);
                else
                    JOptionPane.showMessageDialog(null, "Update completed");
            }
            
            // Show that a major update is available. Do not install automatically.
            else {
                if (update.http != null)
                    showMessageWithBrowserOption("A major update (version " + (ver/100) + "." + (ver%100)/10 + "." + ver%10 + ") is available which cannot be installed automatically.\n" +
                                                   "You are referred to the web page below for further instructions:\n\n" + update.http + "\n", "Major update", update.http);
                else
                    showMessageWithBrowserOption("A major update (version " + (ver/100) + "." + (ver%100)/10 + "." + ver%10 + ") is available which cannot be installed automatically.\n" +
                                                   "You are referred to the I3S website for further instructions.", "Major update", "http://www.pattern-updates.example/i3s/download/I3S_download.html");
            }
    }
    
    /** 
     * Privileges are checked and it is verified that every file can be moved
     * to its final position first, so we don't end up with a mix of update
     * and old version stuff.
     */
    private boolean moveDownloadedFiles(ArrayList<String> files, ArrayList<String> locs, StringBuffer error) {
        String idir;
        
        idir = System.getenv(Starter.envvar);
        
        for (int i = 0; i < files.size(); i++) {
            // Each file is accompanied by a environment variable pointing to
            // the location where it should end up. 
            String p = System.getenv(locs.get(i));
            if (p != null) {
                String s = files.get(i).replace('X',' ');
                s = s.replace(".enc", "");
                File   file = new File(p + "//" + s.substring(s.lastIndexOf('/') + 1));
                
                // Try if we can write
                if (!file.exists() || file.canWrite() == true)
                    continue;
                else {
                    error.append("File " + file.toString() + " is not writable. Check your privileges.");
                    return false;
                }
            }
            else {
                error.append("Unknown environment variable " + locs.get(i));
                return false;
            }          
        }
        
        // Move the files from the install directory to the correct position.
        for (int i = 0; i < files.size(); i++) {
            String p = System.getenv(locs.get(i));
            String s = files.get(i).replace(".enc", "");            
            File old_file = new File(idir + "//" + s.substring(s.lastIndexOf('/') + 1) + ".tmp");

            s = s.replace('X',' ');
            File new_file = new File(p + "//" + s.substring(s.lastIndexOf('/') + 1));
            try {
                Files.move(old_file.toPath(), new_file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            catch (IOException e) {
                error.append("Could not move " + old_file + " to " + new_file + ": " + e.toString());
                return false;
            }
        }
        return true;
    }
    
    private boolean downloadFiles(ArrayList<String> files, int total_size, StringBuffer error) {
        downloaded = 0;
        
        // Setup a download window to monitor the progress
        monitor = new MonitorProgress();
        
        for (int i = 0; i < files.size(); i++) {
            if (downloadSingleFile(files.get(i), total_size, error) == false) {
                monitor.exit();
                return false;
            }
        }
        
        try {Thread.sleep(500);} catch (Exception e) {} // make sure the screen is drawn
        monitor.exit();
        return true;
    }
    

    private boolean downloadSingleFile(String fn, int total_size, StringBuffer error) {
        boolean retval = true;
        byte    buf[]  = new byte[100000];
        String  idir;
         
        idir = System.getenv(Starter.envvar);
 
        // Check the type of file. We only handle .enc files.
        String  s = idir + "//" + fn.substring(fn.lastIndexOf('/') + 1);
        if (fn.endsWith(".enc") == false) {
            error.append("Input file " + fn + " is not properly encrypted.");
            return false;
        }
        
        BufferedInputStream in   = null;
        FileOutputStream    ostream = null;
        try {
            URL url = new URL(fn);
            URLConnection urlConnection = url.openConnection();
            urlConnection.setDoInput(true);
            urlConnection.setUseCaches(false);
            
            in   = new BufferedInputStream(urlConnection.getInputStream());
            ostream = new FileOutputStream(s);

            while (true) {
                int n = in.read(buf, 0, 100000);
                if (n == -1)
                    break;
                this.downloaded = this.downloaded + n;
                monitor.setValue(total_size > 0 ? (int) (downloaded*100L/total_size) : 0);
                ostream.write(buf, 0, n);
            }
            in.close();
            ostream.close();            
        }
        catch (MalformedURLException e) {
            error.append("URL exception while downloading " + fn + "\n" + e.toString());
            return false;
        }
        catch (IOException e) {
            error.append("IO exception while downloading " + fn + "\n" + e.toString());
            retval = false;
        }
        finally {
            try {
                if (in != null) in.close();
                if (ostream != null) ostream.close();
            }
            catch (IOException e) {}
        }

        // Decrypt the input file to a .tmp file          
        if (FileDecryptor.decrypt(s, error) == false) {
            error.insert(0, "Decryption of " + s + " failed.\n");
            retval = false;
        }

        // Remove the .enc file
        File temp = new File(s);
        if (temp.exists())
            temp.delete();
        
        return retval;
    }
        
    /** Update file format:
     *  VERSION=xyz: The version number expressed as xyz, e.g. 2.0.1 = 201 etc.
     *  MAJOR=xyz: If the major number xyz is not lower than the running version, a 
     *             major update becomes available and the user needs to download
     *             and install this manually (but will be referred to the website).
     *  HTTP=string: The address for information about the new version.
     *  SIZE=nnn: The size to download (in bytes). Used for the progress report.
     *  FILE=url $VAR: the URL of the file to download, followed by the name of
     *      the system environment variable indicating the directory where the
     *      file goes to. Note that a space in the file name is replaced by an X.
     */
    private boolean readUpdateFile(UpdateFile update, StringBuffer error) {
        BufferedReader in = null;
        try {
            URL url = new URL(Starter.updateFile);
            URLConnection urlConnection = url.openConnection();
            urlConnection.setDoInput(true);
            urlConnection.setUseCaches(false);
            
            in = new BufferedReader (new InputStreamReader (urlConnection.getInputStream()));
            while (true) {
                String input = in.readLine();
                if (input == null) break;
                
                int pos = input.indexOf('=');
                if (pos == -1) {
                    break;
                }

                if (input.substring(0, pos).compareTo("VERSION") == 0)
                    update.version = new Integer(input.substring(pos+1));
                else if (input.substring(0, pos).compareTo("MAJOR") == 0)
                    update.major = new Integer(input.substring(pos+1));
                else if (input.substring(0, pos).compareTo("SIZE") == 0)
                    update.size = new Integer(input.substring(pos+1));
                if (input.substring(0, pos).compareTo("HTTP") == 0)
                    update.http= input.substring(pos+1);
                else if (input.substring(0, pos).compareTo("FILE") == 0) {
                    int pos2 = input.indexOf(" $");
                    update.files.add(input.substring(pos+1, pos2));
                    update.locations.add(input.substring(pos2 + 2));
                }
            }
            in.close();
            return true;
        }
        catch (MalformedURLException e) {
            error.append("URL exception while reading the update file:\n" + e.toString());
            return false;
        }
        catch (FileNotFoundException e) {
            // It just isn't there. That's fine.
        } 
        catch (UnknownHostException e) {
            error.append("Cannot set up the connection. Either the I3S website is down or your network is not available.");
            return false;
        }
        catch (IOException e) {
            error.append("IO exception: " + e.toString());
            return false;
        }
        finally {
            try {
                if (in != null) in.close();
            }
            catch (IOException e) {}
        }
        return true;
    }
    
    private int getCurrentVersion() {
        Preferences prefs = Preferences.userRoot().node(Starter.optionsTag);
        int ver = prefs.getInt("CurrentVersion", Starter.version);
        
        // The current version is never below the installed version
        if (ver < Starter.version)
            ver = Starter.version;
        return ver;
    }
    
    private boolean isCheckDue() {
        Date date = new Date();
        long last = Preferences.userRoot().node(Starter.optionsTag).getLong("LastUpdateCheckTimeStamp", 0);
        
        // 30 days between checks
        if ((date.getTime()/1000 - last/1000) > 30*24*60*60)
            return true;
        else
            return false;
    }
    
    private void setCheckTimeStamp() {
        Date date = new Date();
        Preferences.userRoot().node(Starter.optionsTag).putLong("LastUpdateCheckTimeStamp", date.getTime());        
    }
    
    /** Asks the user if he want to visit the web site, and does it if he says Yes.
     * 
     * @param mssg the message to show
     * @param title the dialog title
     * @param address the web address to open
     */
    private void showMessageWithBrowserOption(String mssg, String title, String address) {
        try {
            Object[] dialogOptions = { "Ok", "Go to website" };
            int decision = JOptionPane.showOptionDialog(null, mssg, title, JOptionPane.DEFAULT_OPTION, 
                                                    JOptionPane.INFORMATION_MESSAGE, null, dialogOptions, dialogOptions[0]);
            if (decision == 1) {
                Desktop desktop = Desktop.getDesktop();
                desktop.browse(new URI(address));
            }
        }
        catch (IOException | URISyntaxException e) {
            JOptionPane.showMessageDialog(null, mssg);
        }
    }
   
}
