/*
 * Builds and shows a modal About dialog over the main frame: a panel paints the background image
 * stretched to its size, with the version name and about text centred in an HTML label and an OK
 * button below. OK and a mouse click on the panel both dispose the dialog.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The About box: the version name and date on the 800x600 background. OK or a click closes it.
 */
public class AboutI3S extends JDialog {

	public AboutI3S() {
		super(I3S.frame, "About " + I3S.name, true);
		final Image bg = new ImageIcon(getClass().getResource(I3S.aboutBg)).getImage();
		// The image is stretched to whatever size the panel has, which stays 800x600 because the
		// dialog cannot be resized.
		JPanel panel = new JPanel(new BorderLayout()) {
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				g.drawImage(bg, 0, 0, getWidth(), getHeight(), this);
			}
		};
		panel.setPreferredSize(new Dimension(800, 600));
		panel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
		JLabel text = new JLabel("<html><center><b>" + I3S.versionName + "</b><br><br>" + I3S.about
			+ "</center></html>", JLabel.CENTER);
		text.setFont(text.getFont().deriveFont(Font.PLAIN, 16f));
		text.setForeground(Color.black);
		panel.add(text, BorderLayout.CENTER);
		JButton ok = new JButton("OK");
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		JPanel south = new JPanel();
		// Transparent so the background image shows behind the OK button.
		south.setOpaque(false);
		south.add(ok);
		panel.add(south, BorderLayout.SOUTH);
		panel.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				dispose();
			}
		});
		setContentPane(panel);
		setIconImage(new ImageIcon(getClass().getResource(I3S.icon)).getImage());
		setResizable(false);
		pack();
		setLocationRelativeTo(I3S.frame);
		// The dialog is modal, so the constructor returns only after it is closed.
		setVisible(true);
	}
}
