/*
 * Builds a modal dialog with one labelled text field per metadata name, each filled with the
 * fingerprint's current value. The constructor blocks in setVisible until OK or Cancel disposes
 * the dialog. OK writes back only the trimmed entries that differ from the stored values and
 * raises the change mark when any did. Cancel drops all edits.
 */
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A dialog with one text field per metadata name of the database for the open image. OK stores
 * the values in the fingerprint and marks the change.
 */
class MetaDataInput extends JDialog {
	private final FingerPrint fp;
	private final ArrayList<String> names;
	private final JTextField[] fields;

	public MetaDataInput(FingerPrint afp, MetaDataList amdl) {
		super(I3S.frame, I3S.name + ": image metadata", true);
		fp = afp;
		// A null field list becomes an empty one, so the array and every loop below have size zero
		// instead of failing.
		names = amdl.getFields() == null ? new ArrayList<String>() : amdl.getFields();
		// fields[i] belongs to names.get(i), and ok() depends on that shared index.
		fields = new JTextField[names.size()];
		// Zero rows and two columns make the grid add one row per label and field pair.
		JPanel grid = new JPanel(new GridLayout(0, 2, 5, 5));
		grid.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		for (int i = 0; i < names.size(); i++) {
			fields[i] = new JTextField(fp.getMetaData(names.get(i)), 20);
			grid.add(new JLabel(names.get(i)));
			grid.add(fields[i]);
		}
		// Without names the grid would be empty, so a note takes its place.
		if (names.isEmpty())
			grid.add(new JLabel("This database has no metadata fields."));
		JButton ok = new JButton("OK");
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ok();
			}
		});
		JButton cancel = new JButton("Cancel");
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		JPanel buttons = new JPanel(new FlowLayout());
		buttons.add(ok);
		buttons.add(cancel);
		getContentPane().add(grid, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		// Pressing Enter in any field presses OK.
		getRootPane().setDefaultButton(ok);
		pack();
		setLocationRelativeTo(I3S.frame);
		setVisible(true);
	}

	/** Stores the values; a changed one marks the change. */
	private void ok() {
		boolean changed = false;
		for (int i = 0; i < names.size(); i++) {
			// Trimming means "reef 7 " is compared and stored as "reef 7".
			String v = fields[i].getText().trim();
			if (!v.equals(fp.getMetaData(names.get(i)))) {
				fp.setMetaData(names.get(i), v);
				changed = true;
			}
		}
		// The mark is raised only when at least one value changed, so OK without edits keeps the
		// saved state.
		if (changed && I3S.sp != null)
			I3S.sp.changeMade(true);
		dispose();
	}
}
