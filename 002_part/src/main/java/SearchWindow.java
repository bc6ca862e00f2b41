/*
 * Builds a modal dialog with one checkbox per metadata field, each labelled with the open
 * fingerprint's value. Search gathers the checked field and value pairs into a
 * MetaDataCompareList, closes the dialog and starts the database comparison. If the comparison
 * fails, the text collected in err is shown. With nothing checked the list is empty. Cancel only
 * closes the dialog.
 */
import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Asks which metadata fields the search is restricted to (the entries must have the query's
 * value), then starts the search.
 */
public class SearchWindow extends JDialog {

	public SearchWindow() {
		super(I3S.frame, I3S.name+": search in database", true);
		// The values are read once, so the labels and the search use the same values.
		FingerPrint fp=I3S.sp.getFingerPrint();
		ArrayList<String> fields=I3S.sp.getMetaDataList().getFields();
		ArrayList<JCheckBox> boxes=new ArrayList<JCheckBox>();
		JPanel center=new JPanel(new GridLayout(0, 1));
		center.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
		center.add(new JLabel(fields.isEmpty() ? "The database has no metadata fields." : "Restrict the search to entries with the same"));
		for (String f : fields) {
			JCheckBox cb=new JCheckBox(f+" = "+fp.getMetaData(f));
			boxes.add(cb);
			center.add(cb);
		}
		JButton search=new JButton("Search");
		search.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				MetaDataCompareList l=new MetaDataCompareList();
				// boxes and fields share indices because the boxes were added in field order.
				for (int i=0; i<fields.size(); i++) {
					if (boxes.get(i).isSelected()) {
						l.add(fields.get(i), fp.getMetaData(fields.get(i)));
					}
				}
				// Disposed first so the modal dialog is gone before the comparison runs.
				dispose();
				StringBuffer err=new StringBuffer();
				if (!I3S.sp.compareWithDatabase(l, err)) {
					JOptionPane.showMessageDialog(I3S.frame, err);
				}
			}
		});
		JButton cancel=new JButton("Cancel");
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		JPanel south=new JPanel();
		south.add(search);
		south.add(cancel);
		getContentPane().add(center, BorderLayout.CENTER);
		getContentPane().add(south, BorderLayout.SOUTH);
		getRootPane().setDefaultButton(search);
		pack();
		setLocationRelativeTo(I3S.frame);
		setVisible(true);
	}
}
