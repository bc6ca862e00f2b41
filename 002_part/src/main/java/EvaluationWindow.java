/*
 * Shows a modal dialog that asks for the number of parts and the top N, then starts the elaborate
 * evaluation with them. Both fields are read by positive(), and the dialog closes only when both
 * values are above zero.
 */
import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Asks for the number of parts and the top N of the elaborate evaluation, then starts it.
 */
public class EvaluationWindow extends JDialog {

	public EvaluationWindow() {
		// Passing true makes the dialog modal, so setVisible(true) at the end of this constructor
		// blocks until OK or Cancel disposes the dialog.
		super(I3S.frame, I3S.name+": elaborate evaluation", true);
		JTextField fold=new JTextField("5", 6);
		JTextField no=new JTextField("10", 6);
		JPanel center=new JPanel(new GridLayout(2, 2, 5, 5));
		center.setBorder(BorderFactory.createEmptyBorder(10, 10, 5, 10));
		center.add(new JLabel("Number of parts"));
		center.add(fold);
		center.add(new JLabel("Top N"));
		center.add(no);
		JButton ok=new JButton("OK");
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int f=positive(fold.getText());
				int n=positive(no.getText());
				// positive() returns 0 for empty, non-numeric or negative text, so this one test
				// rejects all three; for example "-3" gives max(0, -3) = 0.
				if (f<=0 || n<=0) {
					JOptionPane.showMessageDialog(EvaluationWindow.this, "Enter a whole number greater than zero in both fields.");
					return;
				}
				// The dialog is disposed before the evaluation call, so the evaluation never runs
				// with this window still open.
				dispose();
				I3S.evalDatabase2(f, n);
			}
		});
		JButton cancel=new JButton("Cancel");
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		JPanel south=new JPanel();
		south.add(ok);
		south.add(cancel);
		getContentPane().add(center, BorderLayout.CENTER);
		getContentPane().add(south, BorderLayout.SOUTH);
		// Enter in either field acts as OK.
		getRootPane().setDefaultButton(ok);
		pack();
		setLocationRelativeTo(I3S.frame);
		setVisible(true);
	}

	/**
	 * The number in s, or 0 when s is empty, not a number or not positive.
	 */
	private static int positive(String s) {
		try {
			// The text is trimmed first, so " 12 " gives 12. Text too large for an int makes
			// parseInt throw NumberFormatException, which gives 0.
			return Math.max(0, Integer.parseInt(s.trim()));
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
