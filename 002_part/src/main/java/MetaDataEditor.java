import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A modal dialog to edit a database's definition. For the current database (isNew false) OK writes
 * metadata.xml into I3S.getCurrentDir() and the given list (the panel's) takes the new values. For a
 * new database OK only stores the values in the given list; DbManager.makeNew asks isOk() and makes
 * the folder.
 */

public class MetaDataEditor {

	static final String[] LABELS={"Database name", "Type (species)", "First reference point", "Second reference point",
		"Third reference point", "Gray weight red", "Gray weight green", "Gray weight blue", "Number of key points",
		"Warp size", "Relative key point distance", "Metadata fields (comma separated)"};

	private boolean ok=false;

	public MetaDataEditor(MetaDataList mdl, boolean isNew) {
		final JDialog d=new JDialog(I3S.frame, isNew ? "New database" : "Edit metadata", true);
		JPanel p=new JPanel(new GridLayout(0, 2, 6, 4));
		String[] v=texts(mdl);
		final JTextField[] tf=new JTextField[v.length];
		for (int i=0; i<v.length; i++) {
			tf[i]=new JTextField(v[i], 24);
			p.add(new JLabel(LABELS[i]));
			p.add(tf[i]);
		}
		JButton okB=new JButton("OK");
		JButton cancel=new JButton("Cancel");
		okB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String[] t=new String[tf.length];
				for (int i=0; i<t.length; i++) {
					t[i]=tf[i].getText();
				}
				MetaDataList m=new MetaDataList();
				StringBuffer err=new StringBuffer();
				boolean done=fill(m, t, err);
				if (done && isNew) {
					mdl.copyFrom(m);
				} else if (done) {
					done=save(mdl, m, I3S.getCurrentDir(), err);
					if (done) {
						I3S.setTitle(null);
					}
				}
				if (done) {
					ok=true;
					d.dispose();
				} else {
					JOptionPane.showMessageDialog(d, err);
				}
			}
		});
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				d.dispose();
			}
		});
		JPanel b=new JPanel(new FlowLayout());
		b.add(okB);
		b.add(cancel);
		p.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		d.getContentPane().add(p, BorderLayout.CENTER);
		d.getContentPane().add(b, BorderLayout.PAGE_END);
		d.getRootPane().setDefaultButton(okB);
		d.pack();
		d.setLocationRelativeTo(I3S.frame);
		d.setVisible(true);
	}

	/**
	 * @return true when OK was pressed and the values were accepted
	 */
	public boolean isOk() {
		return ok;
	}

	/**
	 * The dialog's texts for a definition, in the order of LABELS.
	 */
	static String[] texts(MetaDataList m) {
		double[] g=m.getGrayConversion();
		return new String[] {m.getDatabaseName(), m.getDatabaseType(), m.getRef1(), m.getRef2(), m.getRef3(),
			""+g[0], ""+g[1], ""+g[2], ""+m.getNrElements(), ""+m.getWarpSize(), ""+m.getRelKeypointDist(),
			String.join(", ", m.getFields())};
	}

	/**
	 * Puts the dialog's texts (in the order of LABELS) into m.
	 * @return false with the reason in err when a text is empty or not a valid number
	 */
	static boolean fill(MetaDataList m, String[] t, StringBuffer err) {
		for (int i=0; i<5; i++) {
			if (t[i].trim().length()==0) {
				err.append(LABELS[i]+" is empty.");
				return false;
			}
		}
		try {
			double[] g={Double.parseDouble(t[5].trim()), Double.parseDouble(t[6].trim()), Double.parseDouble(t[7].trim())};
			int n=Integer.parseInt(t[8].trim());
			int w=Integer.parseInt(t[9].trim());
			double r=Double.parseDouble(t[10].trim());
			if (g[0]<0 || g[1]<0 || g[2]<0 || g[0]+g[1]+g[2]<=0 || n<1 || w<16 || r<0 || r>=1) {
				err.append("Gray weights must be at least 0 (not all 0), key points at least 1, warp size at least 16 and the relative distance in 0..1.");
				return false;
			}
			m.setGrayConversion(g);
			m.setNrElements(n);
			m.setWarpSize(w);
			m.setRelKeypointDist(r);
		} catch (NumberFormatException e) {
			err.append("Not a number: "+e.getMessage());
			return false;
		}
		m.setDatabaseName(t[0].trim());
		m.setDatabaseType(t[1].trim());
		m.setRef1(t[2].trim());
		m.setRef2(t[3].trim());
		m.setRef3(t[4].trim());
		ArrayList<String> f=new ArrayList<String>();
		for (String s : t[11].split(",")) {
			if (s.trim().length()>0 && f.contains(s.trim())==false) {
				f.add(s.trim());
			}
		}
		m.setFields(f);
		return true;
	}

	/**
	 * Writes m to folder/metadata.xml; on success target takes m's values.
	 */
	static boolean save(MetaDataList target, MetaDataList m, String folder, StringBuffer err) {
		if (new MetaDataXML(folder+File.separator+DbManager.METADATA).write(m, err)==false) {
			return false;
		}
		target.copyFrom(m);
		return true;
	}
}
