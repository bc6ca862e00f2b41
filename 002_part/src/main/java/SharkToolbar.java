/*
 * Builds the toolbar: an edit mode toggle and zoom, ROI and metadata buttons, followed by status
 * labels. Each button looks up I3S.sp at click time. Every button goes through add, which makes it
 * non-focusable and records it, so setEnabled switches them all while the labels stay enabled. The
 * labels exist from construction, so their setters also work before createToolBar.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

/**
 * The toolbar: the panel's actions that no menu reaches (edit mode, zoom, delete ROI, metadata)
 * and a status area with the zoom, the unsaved changes mark and the hint line (FingerPrint.paint
 * calls I3S.displayHints, which writes there).
 */
class SharkToolbar {
	/**
	 * Holds only the buttons passed through add, which setEnabled walks.
	 */
	private ArrayList<AbstractButton> buttons = new ArrayList<AbstractButton>();
	private JToggleButton editMode = null;
	/**
	 * The spaces keep some width for the label before the first update.
	 */
	private JLabel zoomLabel = new JLabel("    ");
	private JLabel exclamation = new JLabel("  ");
	private JLabel message = new JLabel(" ");

	public JToolBar createToolBar() {
		JToolBar tb = new JToolBar();
		tb.setFloatable(false);

		editMode = new JToggleButton("Edit mode");
		editMode.setMnemonic(KeyEvent.VK_P);
		editMode.setToolTipText("Pointer: switches the edit mode on or off (Alt+P)");
		editMode.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				I3S.sp.toggleEditMode();
			}
		});
		add(tb, editMode);
		add(tb, new JButton("Zoom in")).addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The zoom step is used as a multiplier, and zoom out uses its reciprocal, so in
				// then out returns to the same factor. With a step of 2, zoom out halves the zoom.
				I3S.sp.setZoom(I3S.ZOOM_STEPSIZE);
			}
		});
		add(tb, new JButton("Zoom out")).addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				I3S.sp.setZoom(1 / I3S.ZOOM_STEPSIZE);
			}
		});
		add(tb, new JButton("Delete ROI")).addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				I3S.sp.deleteROI();
			}
		});
		add(tb, new JButton("Metadata")).addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				I3S.sp.editCommentField();
			}
		});
		tb.addSeparator();

		zoomLabel.setToolTipText("Zoom");
		tb.add(zoomLabel);
		tb.addSeparator();
		exclamation.setForeground(Color.red);
		exclamation.setFont(exclamation.getFont().deriveFont(Font.BOLD));
		exclamation.setToolTipText("Unsaved changes");
		tb.add(exclamation);
		message.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
		tb.add(message);

		return tb;
	}

	private AbstractButton add(JToolBar tb, AbstractButton b) {
		// A non-focusable button leaves keyboard focus where it was when clicked.
		b.setFocusable(false);
		tb.add(b);
		buttons.add(b);
		return b;
	}

	public void setMessage(String msg) {
		// Null or empty text becomes a space so the label keeps its line.
		message.setText((msg == null || msg.isEmpty()) ? " " : msg);
	}

	/**
	 * Shows or clears the unsaved changes mark.
	 */
	public void setExclamation(boolean set) {
		// Clearing writes two spaces, the same text the label starts with.
		exclamation.setText(set ? "!" : "  ");
	}

	/**
	 * zp is the zoom factor (1 = 100%).
	 */
	public void setZoomPercentage(double zp) {
		// Rounded to whole percent: 1.5 shows "150%" and 0.333 shows "33%".
		zoomLabel.setText(Math.round(zp * 100) + "%");
	}

	/**
	 * The status labels are not in the list, so they stay enabled.
	 */
	public void setEnabled(boolean enable) {
		for (AbstractButton b : buttons) {
			b.setEnabled(enable);
		}
	}
}
