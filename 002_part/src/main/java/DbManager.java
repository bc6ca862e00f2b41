import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * The list of known database folders, kept in the preferences (I3S_Prefs.getDataDirs, paths joined
 * by newlines), and the jobs on it: new, select, rename, edit the list. The dialogs call the static
 * job methods below them (create, addExisting, renameDb, remove), which show no dialog.
 */

public class DbManager {

	static final String METADATA="metadata.xml";

	//------------------------- the list -----------------------

	private static ArrayList<String> list() {
		ArrayList<String> l=new ArrayList<String>();
		for (String s : I3S_Prefs.getDataDirs().split("\n")) {
			if (s.trim().length()>0 && l.contains(s.trim())==false) {
				l.add(s.trim());
			}
		}
		return l;
	}

	private static void store(ArrayList<String> l) {
		I3S_Prefs.putDataDirs(String.join("\n", l));
	}

	/** @return the known database folders; empty when none */
	public static String[] allDataDirs() {
		return list().toArray(new String[0]);
	}

	static String normalize(String path) {
		return new File(path).getAbsoluteFile().toPath().normalize().toString();
	}

	/** Adds a folder to the list unless it is there; returns its path as listed. */
	static String add(String path) {
		ArrayList<String> l=list();
		path=normalize(path);
		if (l.contains(path)==false) {
			l.add(path);
			store(l);
		}
		return path;
	}

	/** Removes a folder from the list; the folder stays. */
	static void remove(String path) {
		ArrayList<String> l=list();
		l.remove(path);
		store(l);
	}

	/** @return null when the name can name a folder, else the reason */
	static String checkName(String name) {
		if (name==null || name.trim().length()==0) {
			return "The name is empty.";
		}
		if (name.matches(".*[\\\\/:*?\"<>|].*") || name.trim().matches("\\.\\.?")) {
			return "The name \""+name+"\" cannot be a folder name.";
		}
		return null;
	}

	/** @return the new folder parent/name, or null (reason in err) when the name is wrong or taken */
	private static File newFolder(File parent, String name, StringBuffer err) {
		String e=checkName(name);
		File f=new File(parent, e==null ? name.trim() : "");
		if (e==null && f.exists()) {
			e=f+" exists already.";
		}
		if (e!=null) {
			err.append(e);
			return null;
		}
		return f;
	}

	/** Lists a database folder; refused (null, reason in err) without a readable metadata.xml. */
	static String addExisting(String folder, StringBuffer err) {
		if (new MetaDataXML(folder+File.separator+METADATA).read()==null) {
			err.append("The folder "+folder+" holds no (readable) "+METADATA+", so it is not a database.");
			return null;
		}
		return add(folder);
	}

	/** Makes parent/(m's name) with its metadata.xml and lists it; returns its path, or null (reason in err). */
	static String create(String parent, MetaDataList m, StringBuffer err) {
		File dir=newFolder(new File(parent), m.getDatabaseName(), err);
		if (dir==null || dir.mkdirs()==false || new MetaDataXML(new File(dir, METADATA).getPath()).write(m, err)==false) {
			err.append(dir==null ? "" : " Database not made.");
			return null;
		}
		return add(dir.getPath());
	}

	/** Renames a database folder, the name in its metadata.xml and its list entry; returns the new path or null. */
	static String renameDb(String path, String newName, StringBuffer err) {
		File from=new File(normalize(path));
		File to=newFolder(from.getParentFile(), newName, err);
		if (to==null || from.renameTo(to)==false) {
			err.append(to==null ? "" : "Cannot rename "+from+".");
			return null;
		}
		MetaDataXML x=new MetaDataXML(new File(to, METADATA).getPath());
		MetaDataList m=x.read();
		if (m!=null) {
			m.setDatabaseName(newName.trim());
			x.write(m, err);
		}
		ArrayList<String> l=list();
		int i=l.indexOf(from.getPath());
		if (i<0) {
			l.add(to.getPath());
		} else {
			l.set(i, to.getPath());
		}
		store(l);
		return to.getPath();
	}

	//------------------------- the dialogs -----------------------

	private static String chooseFolder(String title) {
		JFileChooser fc=new JFileChooser(I3S.db!=null ? new File(I3S.getCurrentDir()).getParent() : System.getProperty("user.home"));
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		fc.setDialogTitle(title);
		if (fc.showDialog(I3S.frame, "Select")!=JFileChooser.APPROVE_OPTION || fc.getSelectedFile()==null) {
			return null;
		}
		return fc.getSelectedFile().getPath();
	}

	private static String pick(String message, String title) {
		String[] dirs=allDataDirs();
		if (dirs.length==0) {
			JOptionPane.showMessageDialog(I3S.frame, "No databases are known.");
			return null;
		}
		String current=I3S.db!=null ? I3S.getCurrentDir() : null;
		Object sel=Arrays.asList(dirs).contains(current) ? current : dirs[0];
		return (String) JOptionPane.showInputDialog(I3S.frame, message, title, JOptionPane.QUESTION_MESSAGE, null, dirs, sel);
	}

	/** Asks for a parent folder and the definition (MetaDataEditor); returns the new database's path or null. */
	public static String makeNew() {
		String parent=chooseFolder("Folder to hold the new database");
		if (parent==null) {
			return null;
		}
		MetaDataList m=new MetaDataList();
		String path=null;
		while (path==null && new MetaDataEditor(m, true).isOk()) {
			StringBuffer err=new StringBuffer();
			path=shown(create(parent, m, err), err);
		}
		return path;
	}

	/** Asks for a folder holding metadata.xml and lists it; returns its path or null. */
	public static String selectExisting() {
		String folder=chooseFolder("Select a database folder");
		if (folder==null) {
			return null;
		}
		StringBuffer err=new StringBuffer();
		return shown(addExisting(folder, err), err);
	}

	/** Shows err when the job gave no path. */
	private static String shown(String path, StringBuffer err) {
		if (path==null) {
			JOptionPane.showMessageDialog(I3S.frame, err);
		}
		return path;
	}

	/** @return the known database the user picks, or null */
	public static String selectFromList() {
		return pick("Select a database:", "Select database");
	}

	/** Renames a known database (the current one unless another is picked); returns the new path or null. */
	public static String rename() {
		String path=pick("Database to rename:", "Rename database");
		if (path==null) {
			return null;
		}
		String name=(String) JOptionPane.showInputDialog(I3S.frame, "New name of "+path+":", "Rename database",
				JOptionPane.QUESTION_MESSAGE, null, null, new File(path).getName());
		if (name==null) {
			return null;
		}
		StringBuffer err=new StringBuffer();
		String to=shown(renameDb(path, name, err), err);
		// the open database goes on under its new path, whatever the answer to the switch
		if (to!=null && normalize(path).equals(normalize(I3S.getCurrentDir())) && I3S.db.changeDatabase(to)) {
			I3S.finalizeDatabaseChange();
		}
		return to;
	}

	/** A dialog to remove entries from the list and add existing database folders. */
	public static void editList() {
		final JDialog d=new JDialog(I3S.frame, "Edit database list", true);
		final DefaultListModel<String> model=new DefaultListModel<String>();
		for (String s : allDataDirs()) {
			model.addElement(s);
		}
		final JList<String> jl=new JList<String>(model);
		JButton remove=new JButton("Remove"), addB=new JButton("Add existing..."), close=new JButton("Close");
		remove.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				for (String s : jl.getSelectedValuesList()) {
					remove(s);
					model.removeElement(s);
				}
			}
		});
		addB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String path=selectExisting();
				if (path!=null && model.contains(path)==false) {
					model.addElement(path);
				}
			}
		});
		close.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				d.dispose();
			}
		});
		JPanel buttons=new JPanel(new FlowLayout());
		for (JButton b : new JButton[] {remove, addB, close}) {
			buttons.add(b);
		}
		d.getContentPane().add(new JScrollPane(jl), BorderLayout.CENTER);
		d.getContentPane().add(buttons, BorderLayout.PAGE_END);
		d.setSize(600, 300);
		d.setLocationRelativeTo(I3S.frame);
		d.setVisible(true);
	}
}
