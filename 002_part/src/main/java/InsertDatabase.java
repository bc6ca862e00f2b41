import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;

/**
 * Inserts an annotated image into the current database: asks for the individual (an existing one or
 * a new id), copies the image and its fingerprint file into that individual's folder and reloads the
 * database.
 */

public class InsertDatabase {

	public InsertDatabase(String fgpFile) {
		String dbDir=I3S.getCurrentDir();
		ArrayList<String> ind=Database.individuals(dbDir);
		JComboBox<String> box=new JComboBox<String>(ind.toArray(new String[0]));
		box.setEditable(true);
		// an image that lies in an individual's folder of this database suggests that individual
		File parent=new File(fgpFile).getAbsoluteFile().getParentFile();
		box.setSelectedItem(ind.contains(parent.getName()) ? parent.getName() : "");
		if (JOptionPane.showConfirmDialog(I3S.frame, new Object[] {"Individual (pick one or type a new id):", box},
				"Insert in database", JOptionPane.OK_CANCEL_OPTION)!=JOptionPane.OK_OPTION) {
			return;
		}
		// the editor holds what was typed even when it was not committed with Enter
		String id=String.valueOf(box.getEditor().getItem()).trim();
		StringBuffer err=new StringBuffer();
		if (insert(fgpFile, dbDir, id, err)==false) {
			JOptionPane.showMessageDialog(I3S.frame, err);
			return;
		}
		I3S.sp.killResultWindows();
		I3S.updateDatabase();
	}

	/**
	 * Copies the fingerprint file and its image into dbDir/individual (made when new), replacing
	 * files of the same names.
	 * @return false with the reason in err
	 */
	static boolean insert(String fgpFile, String dbDir, String individual, StringBuffer err) {
		String e=DbManager.checkName(individual);
		if (e==null && individual.trim().equals(I3S.errorDir)) {
			e=I3S.errorDir+" holds the logs; it cannot be an individual.";
		}
		if (e!=null) {
			err.append("Individual: "+e);
			return false;
		}
		String image=ImageFilePair.getImageFilePath(fgpFile);
		if (new File(fgpFile).isFile()==false || image==null) {
			err.append("No fingerprint file "+fgpFile+" with an image beside it.");
			return false;
		}
		File dir=new File(dbDir, individual.trim());
		try {
			Files.createDirectories(dir.toPath());
			for (String s : new String[] {image, fgpFile}) {
				File to=new File(dir, new File(s).getName());
				if (to.getAbsoluteFile().equals(new File(s).getAbsoluteFile())==false) {
					Files.copy(new File(s).toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			}
		} catch (Exception ex) {
			err.append("Cannot copy into "+dir+": "+ex);
			return false;
		}
		return true;
	}
}
