import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * This is the control class for I3S
 */

public class I3S extends JPanel implements PropertyChangeListener {

	static private I3S _theInstance=null;
	
	/**
	 * 402 means major 4, minor 2.
	 */
	static final int version=402;		// major version * 100 + minor version

	static final int i3s_type=2;

	// some platform specific parameters/strings

	static final String icon="images/i3spicon.gif";
	static final String fgpIcon="images/i3spicon.jpg";
	static final String splash="images/I3SP_splash.gif";
	static final String background="images/i3spbg1920x1080.jpg";
	static final String aboutBg="images/i3spbg800x600.jpg";
	static final String name="I3S Pattern";
	static final String shortName="Pattern";
	static final String envvar="I3SP_INSTALL";
	static final String manual="I3S Pattern.pdf";
	static final String optionsTag="I3SP_Options";
	static final String versionName="I3S: Intelligent Individual Identification System (Pattern v4.0.2)";
	static final String about="Pattern v4.0.2, July 2014";
	static final String updateFile="http://updates.example/i3s/download/updates/I3SPattern_Version.txt";
	static final String errorDir="_ErrorLogs";

	/**
	 * Six steps double the zoom, since 1.122462^6 = 2.
	 */
	static final double ZOOM_STEPSIZE=1.122462048309373; 	// 2^0.166666
	

	static JFrame frame = null;
	static JFrame splashFrame = null;
	static SharkPanel sp=null;
	static Database db=null;
	static JScrollPane pane=null;
	private static JFileChooser chooser=null;
	private static MonitorProgress monitor=null;	
	private static SharkToolbar toolbar=null;
	private static SharkMenu menubar=null;
	private static ShowSplash spl=null;


	//------------------------- main classes -----------------------

	protected static class MonitoredProcessor extends MySwingWorker {
		Database db;
		int action;
		int val1;
		int val2;
		String log;
		public MonitoredProcessor(Database db, int action) {
			this.db=db;
			this.action=action;
		}
		public MonitoredProcessor(Database db, int action, int val1, int val2) {
			this.db=db;
			this.action=action;
			this.val1=val1;
			this.val2=val2;
		}
		// the following method is called when doing a "myWorker.execute()"
		public Void doInBackground() {			
			switch (action) {
				case 0:	setTotal(db.size());
						db.read(this);
						break;
				// Total is every ordered pair of distinct entries, so 10 fingerprints give 10*9 =
				// 90 steps.
				case 1:	setTotal (db.size()*(db.size()-1));
						log=db.evalDatabase(this);
						break;
				case 2:	setTotal(db.size());
						db.redo(this);
						break;
				case 3:	log=db.batchCompare(this);
						break;
				case 4:	log=db.evalDatabase2(val1, val2, this);
			}
			return null;
		}
		// the following method is called when the ST (this) finishes processing:
		public void done() {
			setProgress(100);			// just to be sure...
			finishedProcessing();
			// Actions 0 and 2 never set log, so they always return here without a result dialog.
			if (log==null) {
				// cancelled
				return;
			}
			if (action==4 || action==1) {
				JOptionPane.showMessageDialog(frame, "Evaluation results were written to "+log);
			}
			if (action==3) {
				JOptionPane.showMessageDialog(frame, "Batch results were written to "+log);
			}
		}
	}

	// The following method is called from within the ST class, so it is called in the EDT
	public void propertyChange(PropertyChangeEvent evt) {
		if ("progress" == evt.getPropertyName() ) {
			int progress = (Integer) evt.getNewValue();
			// A null monitor routes progress to the splash screen, as during the first read in the
			// constructor.
			if (monitor!=null) {
				monitor.setValue(progress);
			} else {
				spl.setProgress(progress);
			}
		} else if (evt.getPropertyName().startsWith("LABEL:")) {
			if (monitor!=null) {
				// Strips the six-character "LABEL:" prefix, so "LABEL:Reading" shows as "Reading".
				MonitorProgress.setLabel(evt.getPropertyName().substring(6));
			} else {
				spl.setMessage(evt.getPropertyName().substring(6));
			}
		}
	}

	protected static void finishedProcessing() {
		if (monitor!=null) {
			monitor.setValue(100);			// just to be sure...
		} else {
			spl.setProgress(100);
		}
		try {
			// Keeps the full bar visible for 350 ms before the monitor closes. This runs in
			// done(), so the event thread is held for that time.
			Thread.sleep(350);
		} catch (Exception e) {
			// ok
		}
		if (monitor!=null) {
			monitor.exit();
			// Clearing the monitor sends any later progress events to the splash screen.
			monitor=null;
		}
		if (sp.getFingerPrint()==null) {
			setTitle(null);
		} else {
			setTitle(sp.getFingerPrint().getFileName());
		}
	}

	//------------------------- The main I3S classes -----------------------

	// This is called ONCE
	public I3S(ShowSplash splash, String dataDir) {

		// Only the first construction registers itself. Later calls return without touching the
		// shared static fields.
		if (_theInstance!=null) {
			// there can be only one instance
			return;
		}
		_theInstance=this;

		spl=splash;		// for the "progress" property

		// load database in BackGround (with progress monitor) before
		// setting up the Panel

		sp=new SharkPanel(dataDir);
		db=new Database(dataDir, false);
		MonitoredProcessor mProc=new MonitoredProcessor(db, 0);	// reads the database
		mProc.addPropertyChangeListener(this);
		mProc.execute();									// this sets a progress bar
		try {
			// Blocks the calling thread until the read finishes, so the database is loaded before
			// the UI is built. Exceptions from the task are ignored.
			mProc.get();										// this waits till the task finishes
		} catch (Exception e) {
			// ok
		}

		// set image file selection aids 

		chooser = new JFileChooser(dataDir);
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		chooser.setAcceptAllFileFilterUsed(false);
		chooser.setMultiSelectionEnabled(false);
		chooser.addChoosableFileFilter(new ImageFilter());
		chooser.setFileView(new ImageFileView());
		chooser.setAccessory(new ImagePreview(chooser));

		// build toolbar
		toolbar = new SharkToolbar();
		menubar = new SharkMenu();
	}

	//------------------------- database management -----------------------

	public static void updateDatabase() {
		db.reset(false);
		// The monitor must exist before execute(), so progress goes to it and not to the splash.
		// Progress and the result dialog arrive through done().
		monitor=new MonitorProgress(name+": Reading database", "Reading "+db.size()+" fingerprints.", false, false);
		MonitoredProcessor mProc=new MonitoredProcessor(db, 0);		// reads the database
		mProc.addPropertyChangeListener(_theInstance);
		mProc.execute();														// this sets a progress bar
	}

	public static void evalDatabase() {
		monitor=new MonitorProgress(name+": Simple evaluation", null, true, true);
		MonitoredProcessor mProc=new MonitoredProcessor(db, 1);		// evaluates the database
		mProc.addPropertyChangeListener(_theInstance);
		mProc.execute();		
	}
	
	public static void evalDatabase2(int fold, int no) {
		monitor=new MonitorProgress(name+": Elaborate evaluation", "", true, true);
		MonitoredProcessor mProc=new MonitoredProcessor(db, 4, fold, no);
		mProc.addPropertyChangeListener(_theInstance);
		mProc.execute();		
	}

	public static void redoDatabase() {
		if (JOptionPane.showConfirmDialog(frame, "Do you really want to redo the key point extraction of the entire database?", "Redo key point extraction?", JOptionPane.YES_NO_OPTION)!=JOptionPane.YES_OPTION) {
			return;
		}
		// set Database again (update fingerprint files)
		sp.setDatabase(getCurrentDir());

		monitor=new MonitorProgress(name+": Redoing key point extraction", "", false, true);
		MonitoredProcessor mProc=new MonitoredProcessor(db, 2);
		mProc.addPropertyChangeListener(_theInstance);
		mProc.execute();						// this sets a progress bar		
	}

	public static void batchCompare() {
		monitor=new MonitorProgress(name+": Batch compare database", null, true, true);
		MonitoredProcessor mProc=new MonitoredProcessor(db, 3);
		mProc.addPropertyChangeListener(_theInstance);
		mProc.execute();		
	}

	public static void finalizeDatabaseChange() {
		sp.setDatabase(getCurrentDir());
		chooser.setCurrentDirectory(new File(getCurrentDir()));
		setTitle(null);
	}
	
	//------------------------- image management -----------------------

	public static void saveResultsPrompt() {
		StringBuffer errorMsg=new StringBuffer();

		// Prompts only when the current results are unsaved.
		if (sp.getFileSaved()==false) {
			switch (JOptionPane.showConfirmDialog(frame, "Do you want to save?", "Saving results?", JOptionPane.YES_NO_OPTION)) {
			case JOptionPane.YES_OPTION:	if (sp.writeFingerprint(errorMsg)==false) {
												JOptionPane.showMessageDialog(frame, errorMsg);
											}
											break;
			case JOptionPane.CANCEL_OPTION:	return;
			}
		}
	}

	public static void redoIndividual() {
		// An image must be open before key points can be extracted. The result is written to file
		// immediately.
		if (sp.imageOk()==false) {
			JOptionPane.showMessageDialog(frame, "Nothing to extract. Open an image first.");
			return;
		}
		sp.extractKeypoints();
		StringBuffer error=new StringBuffer();
		if (sp.writeFingerprint(error)==false) {
			JOptionPane.showMessageDialog(frame, error);
		} else {
			JOptionPane.showMessageDialog(frame, "Ready");
		}
	}

	public static void openImage() {
		StringBuffer errorMsg=new StringBuffer();
		String fName=selectImage();
		if (fName==null) {
			return;
		}
		
		// The save prompt comes only after a file was picked, so cancelling the chooser leaves
		// unsaved work untouched.
		saveResultsPrompt();
		// any image that is open will now be offered to save
		if (sp.updateImage(fName, errorMsg)==false) {
			JOptionPane.showMessageDialog(frame, errorMsg);
		} else {
			// The title shows the new file only when loading succeeded.
			setTitle(fName); 
		}
	}

	public static String selectImage() {
		
		// Clears the previous selection so the chooser does not preselect the last file.
		chooser.setSelectedFile(null);
		int returnVal=chooser.showDialog(frame, "Select");
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			File file=chooser.getSelectedFile();
			if (file!=null) {
				return file.getPath();
			}
		}

		return null;
	}

	public static void setTitle(String fName) {
		// No-op before buildUI creates the frame. buildUI calls this again once the frame exists.
		if (frame==null) {
			return;
		}

		String title=null;
		// Without a database name and type only the version appears. Otherwise the title also
		// shows the image and individual counts.
		if (sp==null || sp.getDatabaseName()==null || sp.getDatabaseType()==null) {
			title=versionName;
		} else {
			if (fName!=null) {
				title=versionName+"  Database: "+sp.getDatabaseName()+"  Type: "+sp.getDatabaseType()+" ("+db.size()+" images, "+db.getNrIndividuals()+" individuals)"+"  File: "+fName;
			} else {
				title=versionName+"  Database: "+sp.getDatabaseName()+"  Type: "+sp.getDatabaseType()+" ("+db.size()+" images, "+db.getNrIndividuals()+" individuals)";			
			}
		}

		frame.setTitle(title);		
	}

	public static void displayHints(int hintCode) {
		// avoid status bar messages if we are not ready yet
		if (sp==null) {
			return;
		}
		// Codes 0 to 2 ask for the three reference points and 3 for the region of interest. Any
		// other code clears the status bar.
		switch (hintCode) {
		case 0:		setMessage("Point out "+sp.getMetaDataList().getRef1()+" as the first reference point."); break;
		case 1:		setMessage("Point out "+sp.getMetaDataList().getRef2()+" as the second reference point."); break;
		case 2:		setMessage("Point out "+sp.getMetaDataList().getRef3()+" as the third reference point."); break;
		case 3:		setMessage("Point out the region of interest and finish by clicking on the start position. Middle or right mouse button is undo."); break;
		default:	setMessage(""); break;
		}
	}

	public static String getRef1() {
		if (sp==null) {
			return null;
		}
		return sp.getMetaDataList().getRef1();
	}
	public static String getRef2() {
		if (sp==null) {
			return null;
		}
		return sp.getMetaDataList().getRef2();
	}
	public static String getRef3() {
		if (sp==null) {
			return null;
		}
		return sp.getMetaDataList().getRef3();
	}
	public static String getCurrentDir() {
		return db.getCurrentDir();
	}
	
	// status bar
	public static void setMessage(String msg) {
		toolbar.setMessage(msg);
	}
	
	// status bar: exclamation mark
	public static void setExclamation(boolean set) {
		toolbar.setExclamation(set);
	}

	// zoom percentage
	public static void setZoomPercentage(double zp) {
		toolbar.setZoomPercentage(zp);
	}
	
	//------------------------- miscellaneous -----------------------

	public static void exit() {
		// Unsaved work is offered for saving before the window size is stored for the next start.
		saveResultsPrompt();
		Dimension d=frame.getSize();
		I3S_Prefs.putWinSizeX((int)d.getWidth());
		I3S_Prefs.putWinSizeY((int)d.getHeight());

		System.exit(0);
	}

	public static void enableInteraction(boolean enable) {
		if (menubar!=null) {
			menubar.setEnabled(enable);
		}
		if (toolbar!=null) {
			toolbar.setEnabled(enable);
		}
	}
	
	// this checks, creates if necessary, and secures a data folder
	public static boolean checkAndPrepareDataDir(String dataDir) {

		File f=new File(dataDir);
		if (f.exists()==false || f.isDirectory()==false) {
			JOptionPane.showMessageDialog(frame, "Data directory ("+dataDir+") does not refer to an existing directory.");
			return false;
		}

		// check security settings for this directory: we HAVE to be able to use java code that reads and writes!
		if (f.canRead()==false) {
			JOptionPane.showMessageDialog(frame, "Data directory ("+dataDir+") is not readable. Please check your permissions or turn off User Account Control.");
			return false;
		}
		if (f.canWrite()==false) {
			JOptionPane.showMessageDialog(frame, "Data directory ("+dataDir+") is not writable. Please check your permissions or turn off User Account Control.");
			return false;
		}

		// Create error log directory, if it does not exist
		// Delete old error log files (<5bytes)

		try {
			File fL=new File(dataDir+File.separator+errorDir);
			if (fL.exists()==false) {
				fL.mkdir();
			}
			File[] lFiles=fL.listFiles(new LogFilter());
			for (int i=0; i<lFiles.length; i++) {
				File ff=lFiles[i];
				// Logs under 5 bytes hold almost nothing and are removed on every start.
				if (ff.length()<5) {
					ff.delete();
				}
			}

			// Finally set new log files to log stdout and stderr

			System.out.flush(); // clear pending printouts from a previous diary
			// The log file name carries a date-and-time stamp, so each start writes a new file.
			// Autoflush keeps output from waiting in the buffer.
			PrintStream eLog=new PrintStream( new BufferedOutputStream( new FileOutputStream(new File(dataDir+File.separator+errorDir, "I3S_error"+LogFile.dateAndTime()+".log"))), true); // autoflush
			System.setOut(eLog);
			System.setErr(eLog);

		} catch (Exception e) {
			JOptionPane.showMessageDialog(frame, "Error while creating error logfile: "+e.getMessage()+"\n"+e.toString());
			return false;
		}

		return true;
	}

	//------------------------- User Interface -----------------------

	private void buildUI() {
		// now build the GUI
		frame = new JFrame();
		setTitle(null);
		pane=new JScrollPane(sp);
		pane.setPreferredSize(new Dimension(I3S_Prefs.getWinSizeX(), I3S_Prefs.getWinSizeY()));
		pane.setViewportBorder(BorderFactory.createLineBorder(Color.black));
		frame.getContentPane().add(toolbar.createToolBar(),BorderLayout.PAGE_START);
		frame.getContentPane().add(pane, BorderLayout.CENTER);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				exit();
			}
		});
		frame.setJMenuBar(menubar.createMenuBar());
		frame.setSize(new Dimension(I3S_Prefs.getWinSizeX(), I3S_Prefs.getWinSizeY()));
		ImageIcon frameIcon=new ImageIcon(getClass().getResource(icon));
		frame.setIconImage(frameIcon.getImage());
		frame.setLocation(0,0);															// highest window possible
		frame.setVisible(true);

		// and dismiss the splash
		if (splashFrame!=null) {
			// The splash is disposed only after the main frame is visible.
			splashFrame.dispose();
			splashFrame=null;
		}
	}

	public static void renewMenu() {
		// Called before buildUI, there is no frame to hold the menu yet.
		if (frame==null) {
			// too early
			return;
		}
		menubar = new SharkMenu();
		frame.setJMenuBar(menubar.createMenuBar());		
		frame.validate();
	}
	
	//------------------------- start here -----------------------
	
    public static void main(String[] args) {

		// Exits unless the runtime reports a 32-bit data model.
		if (System.getProperty("sun.arch.data.model").compareTo("32") != 0) {
			JOptionPane.showMessageDialog(frame, "You are using the 64-bits Java Runtime Engine (JRE). Unfortunately, I3S only works with the 32-bits JRE.\nPlease install this version.");
			System.exit(0);
		}
		
		I3S_Prefs.putVersionNumber(version);

		// set L&F to platform dependent look&feel

		try {
			// The look and feel is set before any Swing component is created in main.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName()); 
		} catch (Exception e) {
			System.err.println("Warning: could not load system look-and-feel.");
			JOptionPane.showMessageDialog(frame, "Warning: could not load system look-and-feel.\n");
		}

	    String [] dataDirs= DbManager.allDataDirs();
	    String dataDir=null;		    
	    
 		if (dataDirs==null || dataDirs.length==0) {
 			// No datasets at all!
 			// Ask if user wants to open database folder or create a new one
			Object[] options = {"Create database", "Select existing database", "Exit"};
			int n = JOptionPane.showOptionDialog(null, "No data directory is specified. You'll have to create a new database or select an existing database to continue.", "No known databases",
										JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE,
										null, options, options[0]);
			// The dialog returns the option index: 0 creates, 1 selects, 2 exits. Closing the
			// dialog returns -1, leaving dataDirs[0] null, so the check below exits.
			if (n==2) {
				System.exit(0);
			}
			dataDirs=new String[1];
			if (n==0) {
				dataDirs[0]=DbManager.makeNew();
			}
			if (n==1) {
				dataDirs[0]=DbManager.selectExisting();
			}
			if (dataDirs[0]==null) {
				System.exit(0);
			}
		}

		// At least one or more database are specified: see if user wants a specific one
 		if (dataDirs.length>1) {
			dataDir=DbManager.selectFromList();
			if (dataDir==null) {
				System.exit(0);
			}
		} else {
			// just one, ready to go
			dataDir=dataDirs[0];		// this is the default one
		}

		if (checkAndPrepareDataDir(dataDir)==false) {
			// With one known directory a new database may be created, but the program still exits
			// here and the user must restart.
			if (dataDirs.length==1) {
				if (JOptionPane.showConfirmDialog(frame, "Do you want to create a new database?", "New database?", JOptionPane.YES_NO_OPTION)==JOptionPane.YES_OPTION) {
					DbManager.makeNew();
					JOptionPane.showMessageDialog(frame, "Please restart I3S.");
					// for simplicity do not continue, the user will have to restart I3S
				}
			}
			System.exit(0);
		}

		// Now build UI

		splashFrame=new JFrame();
		final ShowSplash splash=new ShowSplash();
		splashFrame.getContentPane().add(splash);
		splashFrame.setUndecorated(true);
		splashFrame.setLocation(300, 150);						// a little off-center (top-left) -- we don't know the size yet...
		splashFrame.setSize(500, 350);
		// The splash is shown first because the constructor reads the whole database on the main
		// thread.
		splashFrame.setVisible(true);							// make it visible BEFORE the time-consuming Sharkpanel

		final I3S controller=new I3S(splash, dataDir);

        // The frame is built on the event dispatch thread after the database has loaded.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
				controller.buildUI();
			}
        });
    }

}
