import java.awt.BorderLayout;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * The splash shown while the database is read: the splash image, a progress bar and a message.
 */
public class ShowSplash extends JPanel {

	private JProgressBar bar = new JProgressBar(0, 100);
	private JLabel message = new JLabel(" ");

	public ShowSplash() {
		super(new BorderLayout());
		add(new JLabel(new ImageIcon(getClass().getResource(I3S.splash))), BorderLayout.CENTER);
		JPanel south = new JPanel(new BorderLayout());
		south.add(message, BorderLayout.NORTH);
		bar.setStringPainted(true);
		south.add(bar, BorderLayout.SOUTH);
		add(south, BorderLayout.SOUTH);
	}

	public void setProgress(int percent) {
		bar.setValue(percent);
	}

	public void setMessage(String text) {
		message.setText(text);
	}
}
