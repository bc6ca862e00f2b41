/*
 * Builds the application's Swing menu bar and turns each menu click into a call on I3S, its sp and
 * db members, DbManager, or a new window. createMenuBar makes each top-level menu through addMenu
 * and fills it through addMenuItem, which registers this object as the listener of every item. It
 * also records each menu in a list, which setEnabled later walks to switch whole menus on or off.
 * actionPerformed tells items apart only by their label text. Most database actions first call
 * I3S.saveResultsPrompt and then close the current image. startConvertor is static and launches
 * Convertor.jar as a separate process.
 */
import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

class SharkMenu implements ActionListener {
  /**
   * Menu labels, each doubling as the key actionPerformed matches against the clicked item's text.
   * All are distinct, so a click selects one branch, and editing a label here changes both the
   * shown text and the dispatch.
   */
  final String fileMenu = "File";
  final String openImage = "Open image";
  final String saveFingerprint = "Save fingerprint";
  final String closeImage = "Close image";
  final String printImage = "Print image";
  final String exit = "Exit";
  final String editMenu = "Edit";
  final String undo = "Undo";
  final String redo = "Redo";
  final String selectionLeft = "Selection left";
  final String selectionRight = "Selection right";
  final String selectionUp = "Selection up";
  final String selectionDown = "Selection down";
  final String databaseMenu = "Database";
  final String searchInDatabase = "Search in database";
  final String insertInDatabase = "Insert in database";
  final String reloadDatabase = "Reload database";
  final String changeDatabase = "Change database";
  final String newDatabase = "New database";
  final String renameDatabase = "Rename database";
  final String editDatabaseList = "Edit database list";
  final String editMetadata = "Edit metadata";
  final String batchCompare = "Batch compare";
  final String processBatchResults = "Process batch results";
  final String convertorOldDatabase = "Convertor old database";
  final String optionsMenu = "Options";
  final String optionsResults = "Options results";
  final String optionsGeneral = "Options general";
  final String expertMenu = "Expert";
  final String simpleEvaluation = "Simple evaluation";
  final String elaborateEvaluation = "Elaborate evaluation";
  final String redoDatabase = "Redo database";
  final String redoIndividual = "Redo individual";
  final String helpMenu = "Help";
  final String openManual = "Open manual";
  final String checkForUpdates = "Check for updates...";
  final String goToWebsite = "Go to the I3S website";
  final String videoTutorials = "Video tutorials at the I3S YouTube channel";
  final String followFacebook = "Follow us on Facebook";
  final String aboutI3S = "About I3S...";

  /**
   * Top-level menus in creation order, kept so setEnabled can toggle them without touching the
   * menu bar itself. A second createMenuBar call appends another set of menus rather than
   * replacing the first.
   */
  private ArrayList<JComponent> menus = null;

  SharkMenu() {
    menus = new ArrayList<JComponent>();
  }

  /**
   * Adds File, Edit, Database, Options, an optional Expert menu and Help, in that order, since
   * addMenu appends to the bar. Items given -1 as accelerator get only a mnemonic. Every other
   * item also gets a Ctrl shortcut: Open image, for example, is reached by Alt+F then O, or
   * directly by Ctrl+O.
   */
  public JMenuBar createMenuBar() {
    JMenuBar menuBar;
    JMenu menu;

    //Create the menu bar
    menuBar = new JMenuBar();

    //First menu
    menu = addMenu(menuBar, fileMenu, KeyEvent.VK_F);
    addMenuItem(menu,
      openImage,
      KeyEvent.VK_O,
      KeyEvent.VK_O,
      null);
    addMenuItem(menu,
      saveFingerprint,
      KeyEvent.VK_S,
      KeyEvent.VK_S,
      null);
    addMenuItem(menu,
      closeImage,
      KeyEvent.VK_C,
      -1,
      null);
    addMenuItem(menu,
      printImage,
      KeyEvent.VK_P,
      KeyEvent.VK_P,
      null);
    menu.addSeparator();
    addMenuItem(menu,
      exit,
      KeyEvent.VK_X,
      KeyEvent.VK_X,
      null);
    menus.add(menu);

    //Second menu
    menu = addMenu(menuBar, editMenu, KeyEvent.VK_E);
    // Mnemonic and shortcut keys need not match: Undo is O inside the menu but Ctrl+Z directly,
    // and Redo is D but Ctrl+R.
    addMenuItem(menu, undo, KeyEvent.VK_O, KeyEvent.VK_Z,
      null);
    addMenuItem(menu, redo, KeyEvent.VK_D, KeyEvent.VK_R,
      null);
    menus.add(menu);

    //Third menu
    menu = addMenu(menuBar, databaseMenu, KeyEvent.VK_D);
    addMenuItem(menu,
      searchInDatabase,
      KeyEvent.VK_S,
      -1,
      null);
    addMenuItem(menu,
      insertInDatabase,
      KeyEvent.VK_I,
      -1,
      null);
    addMenuItem(menu,
      reloadDatabase,
      KeyEvent.VK_R,
      -1,
      null);
    addMenuItem(menu,
      changeDatabase,
      KeyEvent.VK_C,
      -1,
      null);
    addMenuItem(menu,
      newDatabase,
      KeyEvent.VK_N,
      -1,
      null);
    addMenuItem(menu,
      renameDatabase,
      KeyEvent.VK_R,
      -1,
      null);
    addMenuItem(menu,
      editDatabaseList,
      KeyEvent.VK_E,
      -1,
      null);
    addMenuItem(menu,
      editMetadata,
      KeyEvent.VK_M,
      -1,
      null);
    addMenuItem(menu,
      batchCompare,
      KeyEvent.VK_B,
      -1,
      null);
    addMenuItem(menu,
      processBatchResults,
      KeyEvent.VK_P,
      -1,
      null);
    menus.add(menu);

    //Fourth menu
    menu = addMenu(menuBar, optionsMenu, KeyEvent.VK_T);
    addMenuItem(menu,
      optionsResults,
      KeyEvent.VK_R,
      -1,
      null);
    addMenuItem(menu,
      optionsGeneral,
      KeyEvent.VK_D,
      -1,
      null);
    menus.add(menu);

    // The preference is read only while the bar is being built, so changing it later neither adds
    // nor removes the Expert menu here. When it is present, the list holds six menus instead of
    // five.
    if (I3S_Prefs.getExpertMenu()) {
      //Fifth menu
      menu = addMenu(menuBar, expertMenu, KeyEvent.VK_X);
      addMenuItem(menu,
        simpleEvaluation,
        KeyEvent.VK_S,
        -1,
        null);
      addMenuItem(menu,
        elaborateEvaluation,
        KeyEvent.VK_E,
        -1,
        null);
      addMenuItem(menu,
        redoDatabase,
        KeyEvent.VK_D,
        -1,
        null);
      addMenuItem(menu,
        redoIndividual,
        KeyEvent.VK_Q,
        -1,
        null);
      menus.add(menu);
    }

    //Sixth menu
    menu = addMenu(menuBar, helpMenu, KeyEvent.VK_H);
    // Help icons are loaded as class-path resources from images/, resolved relative to this class.
    addMenuItem(menu,
      openManual,
      KeyEvent.VK_O,
      -1,
      new ImageIcon(getClass().getResource("images/manual.jpg")));
    addMenuItem(menu,
      checkForUpdates,
      KeyEvent.VK_C,
      -1,
      new ImageIcon(getClass().getResource("images/update.jpg")));
    addMenuItem(menu,
      goToWebsite,
      KeyEvent.VK_W,
      -1,
      new ImageIcon(getClass().getResource("images/i3sweb.jpg")));
    addMenuItem(menu,
      videoTutorials,
      KeyEvent.VK_Y,
      -1,
      new ImageIcon(getClass().getResource("images/youtube.jpg")));
    addMenuItem(menu,
      followFacebook,
      KeyEvent.VK_F,
      -1,
      new ImageIcon(getClass().getResource("images/facebook.jpg")));
    addMenuItem(menu,
      aboutI3S,
      KeyEvent.VK_A,
      -1,
      new ImageIcon(getClass().getResource("images/about.jpg")));
    menus.add(menu);

    return menuBar;
  }

  /**
   * Acts on top-level menus only, leaving each item's own enabled state as it was. Before
   * createMenuBar has run, the list is empty and nothing changes.
   */
  public void setEnabled(boolean en) {
    if (menus == null) {
      return;
    }
    for (int i = 0; i < menus.size(); i++) {
      menus.get(i).setEnabled(en);
    }
  }

  /**
   * The order of calls sets each menu's left-to-right position, and mne is the key used with Alt
   * to open the menu.
   */
  private JMenu addMenu(JMenuBar parent,
                        String label,
                        int mne) {

    JMenu menu = new JMenu(label);
    menu.setMnemonic(mne);
    parent.add(menu);
    return menu;
  }

  /**
   * acc of -1 means no shortcut; any other value is a KeyEvent key code combined with Ctrl. A null
   * icon leaves the item text-only.
   */
  private void addMenuItem(JMenu parent,
                           String label,
                           int mne,
                           int acc,
                           ImageIcon icon) {

    JMenuItem mi = new JMenuItem(label, mne);
    if (acc != -1) {
      mi.setAccelerator(KeyStroke.getKeyStroke(acc, InputEvent.CTRL_MASK));
    }
    // All items share this one listener, which is why actionPerformed must identify the source by
    // its label.
    mi.addActionListener(this);
    if (icon != null)
      mi.setIcon(icon);
    parent.add(mi);
  }

  /**
   * Runs once per menu click. The branches are separate ifs rather than an else-if chain, but
   * because the labels are distinct only one of them runs. msg is a fresh buffer for each event,
   * and its content is shown whenever a called check returns false.
   */
  public void actionPerformed(ActionEvent ae) {
    StringBuffer msg = new StringBuffer();
    // The cast relies on this listener being attached only to menu items, which is what
    // addMenuItem does.
    JMenuItem source = (JMenuItem)(ae.getSource());
    
    
    if (source.getText() == openImage) {
      I3S.openImage();
    } 
    if (source.getText() == saveFingerprint) {
      // imageOk is tested first, so writeFingerprint runs only while an image is loaded.
      if (!I3S.sp.imageOk())
        JOptionPane.showMessageDialog(I3S.frame, "No data to write. Open an image first.");
      else
      if (!I3S.sp.writeFingerprint(msg))
        JOptionPane.showMessageDialog(I3S.frame, msg);
    }
    if (source.getText() == closeImage) {
      // Results are offered for saving before close discards the current image; the later database
      // branches repeat this pair for the same reason.
      I3S.saveResultsPrompt();
      I3S.sp.close();
    }
    if (source.getText() == printImage) {
      I3S.sp.printFile();
    }
    if (source.getText() == exit) {
      I3S.exit();
    }
    if (source.getText() == undo) {
      I3S.sp.undoAction();
    }
    if (source.getText() == redo) {
      I3S.sp.redoAction();
    }
    if (source.getText() == searchInDatabase) {
      // This is a three-step gate: an image must be loaded, fpOk must then accept the fingerprint,
      // and only after both does a search window open.
      if (!I3S.sp.imageOk()) {
        JOptionPane.showMessageDialog(I3S.frame, "No data to compare. Open an image first.");
      } 
      else if (!I3S.sp.fpOk(msg))
      {
        JOptionPane.showMessageDialog(I3S.frame, msg);
      } 
      else
      {
        new SearchWindow();
      }
    }
    // Each check runs only if the earlier ones passed, so at most one failing call has written to
    // msg before it is displayed.
    if (source.getText() == insertInDatabase) {
      if (!I3S.sp.imageOk()) {
        JOptionPane.showMessageDialog(I3S.frame, "Open and annotate an image first.");
      } 
      else if (!I3S.sp.fpOk(msg))
      {
        JOptionPane.showMessageDialog(I3S.frame, msg);
      }
      
      else if (!I3S.sp.insertInDatabase(msg))
      {
        JOptionPane.showMessageDialog(I3S.frame, msg);
      }      
    }
    if (source.getText() == reloadDatabase) {
      I3S.updateDatabase();
    }
    if (source.getText() == changeDatabase) {
      I3S.saveResultsPrompt();
      I3S.sp.close();
      // No path is passed here. On success, this branch reloads the view and then finalizes the
      // change, whereas the new and rename branches finalize first and reload afterwards.
      if (I3S.db.changeDatabase(null)) {
        I3S.updateDatabase();
        I3S.finalizeDatabaseChange();
      }
    }
    if (source.getText() == newDatabase) {
      I3S.saveResultsPrompt();
      I3S.sp.close();
      // A null path ends the action without any question being asked.
      String path = DbManager.makeNew();
      if (path != null)
      {
        int choice;
        choice = JOptionPane.showConfirmDialog(I3S.frame,
                         "Do you want to change to the new database?",
                         "Change database?",
                         JOptionPane.YES_NO_OPTION);
        // Answering No or closing the dialog keeps the current database; the newly made one exists
        // but is not loaded.
        if (choice == JOptionPane.YES_OPTION) {
          if (I3S.db.changeDatabase(path))
      	  {
            I3S.finalizeDatabaseChange();
            I3S.updateDatabase();
          }
        }
      }
    }
    if (source.getText() == renameDatabase) {
      I3S.saveResultsPrompt();
      I3S.sp.close();
      // This follows the same flow as New database, using the path of the renamed database.
      String path = DbManager.rename();
      if (path != null)
      {
        int choice;
        choice = JOptionPane.showConfirmDialog(I3S.frame,
                         "Do you want to change to the renamed database?",
                         "Change database?",
                         JOptionPane.YES_NO_OPTION);
        if (choice == JOptionPane.YES_OPTION) {
          if (I3S.db.changeDatabase(path))
          {
            I3S.finalizeDatabaseChange();
            I3S.updateDatabase();
          }
        }
      }                       
    }
    if (source.getText() == editDatabaseList) {
      DbManager.editList();
    }
    if (source.getText() == editMetadata) {
      I3S.saveResultsPrompt();
      I3S.sp.close();
      // The editor opens after the image is closed, using the metadata list that sp returns at
      // that point.
      new MetaDataEditor(I3S.sp.getMetaDataList(), false);
    }
    if (source.getText() == batchCompare) {
      I3S.saveResultsPrompt();
      I3S.sp.close();      
      I3S.batchCompare();
    }
    if (source.getText() == processBatchResults) {
      I3S.saveResultsPrompt();
      I3S.sp.close();
      I3S.db.processBatchResults();
    }
    if (source.getText() == convertorOldDatabase) {
      startConvertor(null);
    }
    if (source.getText() == simpleEvaluation) {
      I3S.evalDatabase();
    }
    if (source.getText() == elaborateEvaluation) {
      new EvaluationWindow();
    }
    if (source.getText() == redoDatabase) {
      I3S.redoDatabase();
    }
    if (source.getText() == redoIndividual) {
      I3S.redoIndividual();
    }
    if (source.getText() == optionsResults) {
      // The argument picks the window's starting page: 0 for the results options, 1 for the
      // general options.
      new OptionWindow(0);
    }
    if (source.getText() == optionsGeneral) {
      new OptionWindow(1);
    }
    if (source.getText() == openManual) {
      try{
        // The manual is expected in the directory named by the environment variable I3S.envvar. If
        // that variable is unset, string concatenation produces a path that starts with the text
        // null.
        String i3sDir = System.getenv(I3S.envvar);
        File file = new File(i3sDir + File.separator + I3S.manual);
        // rundll32 with url.dll's FileProtocolHandler is a Windows command that opens the file in
        // the application associated with it.
        if (file.exists())
          Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + i3sDir + File.separator + I3S.manual );
        else
          JOptionPane.showMessageDialog(I3S.frame, "Could not find the manual file.");
      }
      catch (IOException e){
        // Only a failure to start the command is caught here; a missing file was already reported
        // by the exists check.
        JOptionPane.showMessageDialog(I3S.frame, "Error while opening pdf reader. Manual cannot be opened.\n" + e.toString());
      }
    }
    if (source.getText() == checkForUpdates) {
      new Updates();
    }  
    if (source.getText() == goToWebsite) {
      try{      
         // Desktop.browse opens the system's default browser. Any failure, such as a platform
         // without browse support or a malformed address, is caught and shown with its exception
         // text.
         Desktop.getDesktop().browse(new URI("http://www.pattern-id.example/i3s"));
      }
      catch (Exception except){
         JOptionPane.showMessageDialog(I3S.frame, "A problem occurred when trying to access the website:\n" + except.toString());}
    }  
    if (source.getText() == videoTutorials) {
      try{      
         // This uses the same pattern as the website item, for the video channel page.
         Desktop.getDesktop().browse(new URI("http://www.youtube.com/channel/CHANNEL_ID"));
      }
      catch (Exception except){
         JOptionPane.showMessageDialog(I3S.frame, "A problem occurred when trying to access the website:\n" + except.toString());}
    }  
    if (source.getText() == followFacebook) {
      try{      
         // This uses the same pattern again, for the social media page.
         Desktop.getDesktop().browse(new URI("https://www.facebook.com/example-page"));
      }
      catch (Exception except){
         JOptionPane.showMessageDialog(I3S.frame, "A problem occurred when trying to access the website:\n" + except.toString());}
    }  
    if (source.getText() == aboutI3S) {
      new AboutI3S();
    }
  }
  /**
   * Starts Convertor.jar in a separate Java process, optionally passing a database name. The
   * folder comes from the same environment variable as the manual and falls back to the current
   * directory when the variable is unset or empty.
   */
  public static void startConvertor(String db_name){
    // start the Convertor application
    try {
      String appDir = System.getenv(I3S.envvar);
      if (appDir == null || appDir.isEmpty()) 
        appDir = "." + File.separator;  
      File appFolder = new File(appDir);
      // Stops early, showing the absolute path, if the folder is missing, is not a directory, or
      // cannot be read.
      if (!appFolder.exists() || !appFolder.isDirectory() || !appFolder.canRead()) {
        JOptionPane.showMessageDialog(I3S.frame, "A problem occurred with the directory expected to hold the convertor application. (" + appFolder.getAbsolutePath() + ")");
        return;
      }
      String[] cmd = new String[4];
      // Points to javaw.exe of the running Java installation, using backslashes and surrounding
      // quotes as a Windows path.
      cmd[0] = "\"" + System.getProperty("java.home") + "\\bin\\javaw.exe" + "\"";
      cmd[1] = "-jar";
      cmd[2] = "Convertor.jar";
      // The database name is wrapped in quotes. With no name, the fourth array element is an empty
      // string rather than being left out.
      if (db_name != null) 
        cmd[3] = "\"" + db_name + "\"";      
      else
        cmd[3] = "";
      // Echoes the command and working folder to standard error; the database argument is not
      // printed.
      System.err.println(cmd[0]+ " " + cmd[1] + " " + cmd[2] + "         " + appFolder);  
      // Convertor.jar is resolved against appFolder as working directory, so it must sit in the
      // install directory or, without one, in the current directory. The process is not waited on.
      Runtime.getRuntime().exec(cmd, null, appFolder);
    }
    catch (Exception ex) {
      // Any exception, including a failed process start, is reported in a dialog with no parent
      // frame and without the exception text.
      JOptionPane.showMessageDialog(null, "Error while starting Convertor application");
    } 
  } 
}
