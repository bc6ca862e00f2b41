/*
 * Shows a small progress window and disables the main window's interaction until exit is called.
 * Each new monitor becomes the static current one and clears the shared cancel flag. Static
 * setLabel writes to whichever monitor is current. isCancelled reads a volatile flag that the
 * Cancel button sets on the event thread. exit stops the timer, disposes the window and re-enables
 * interaction, so a monitor left open keeps the main window disabled.
 */
import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.Timer;

/**
 * A small non-modal progress window. While it is open the main window's menu and toolbar are
 * disabled. With showTime it shows the elapsed time, with cancel a Cancel button; long loops ask
 * isCancelled() and stop.
 */
public class MonitorProgress {

	/**
	 * The most recently built monitor, so code without a reference can still change its label.
	 */
	private static MonitorProgress current = null;
	/**
	 * volatile because the event thread writes it and background loops read it.
	 */
	private static volatile boolean cancelled = false;

	private JFrame frame;
	private JProgressBar bar;
	private JLabel label;
	private JLabel time;
	private Timer timer = null;

	/**
	 * The download progress of an update.
	 */
	public MonitorProgress() {
		// No elapsed time is shown and there is no Cancel button.
		this(Starter.name + ": downloading update", "Downloading files...", false, false);
	}

	public MonitorProgress(String title, String text, boolean showTime, boolean cancel) {
		current = this;
		// Cleared so that a Cancel from an earlier monitor does not stop the new task.
		cancelled = false;
		frame = new JFrame(title);
		JPanel panel = new JPanel(new BorderLayout(5, 5));
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		// A single space keeps the label's line in the layout when no text is given.
		label = new JLabel(text == null || text.isEmpty() ? " " : text);
		panel.add(label, BorderLayout.NORTH);
		bar = new JProgressBar(0, 100);
		bar.setStringPainted(true);
		panel.add(bar, BorderLayout.CENTER);
		JPanel south = new JPanel(new BorderLayout());
		if (showTime) {
			time = new JLabel("Elapsed time: 0:00");
			south.add(time, BorderLayout.WEST);
			final long start = System.currentTimeMillis();
			timer = new Timer(1000, new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Whole seconds split into minutes and seconds: 125 s shows 2:05.
					long s = (System.currentTimeMillis() - start) / 1000;
					time.setText(String.format("Elapsed time: %d:%02d", s / 60, s % 60));
				}
			});
			timer.start();
		}
		if (cancel) {
			JButton cancelButton = new JButton("Cancel");
			cancelButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					cancelled = true;
					label.setText("Cancelling...");
				}
			});
			south.add(cancelButton, BorderLayout.EAST);
		}
		panel.add(south, BorderLayout.SOUTH);
		frame.setContentPane(panel);
		URL icon = getClass().getResource(I3S.icon);
		frame.setIconImage(new ImageIcon(icon).getImage());
		frame.setSize(400, 130);
		frame.setLocation(250, 200);
		// The close box does nothing, so only exit removes the window and re-enables interaction.
		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		I3S.enableInteraction(false);
		frame.setVisible(true);
	}

	public void setValue(int percent) {
		bar.setValue(percent);
	}

	public void exit() {
		if (timer != null) {
			timer.stop();
		}
		frame.dispose();
		// A newer monitor may already be current, and clearing only this one keeps setLabel
		// reaching the newer one.
		if (current == this) {
			current = null;
		}
		I3S.enableInteraction(true);
	}

	public static void setLabel(String text) {
		if (current != null) {
			current.label.setText(text);
		}
	}

	/**
	 * True once Cancel was pressed in the current (or last) monitor.
	 */
	public static boolean isCancelled() {
		return cancelled;
	}
}
