/*
 * Shows a thumbnail of the file selected in a file chooser, using the chooser's property-change
 * events. A file-selection change loads the image and scales wide images down to 150 pixels. A
 * folder change clears the thumbnail. paintComponent centres the thumbnail in the component.
 */
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFileChooser;

/**
 * The chooser's accessory: a thumbnail, at most 150 pixels wide, of the selected image.
 */
public class ImagePreview extends JComponent implements PropertyChangeListener {
	static final int SIZE = 150;
	private ImageIcon thumbnail = null;

	public ImagePreview(JFileChooser fc) {
		// The preferred size is 160 by 100, since 150 / 3 * 2 is 100 in integer arithmetic.
		setPreferredSize(new Dimension(SIZE + 10, SIZE / 3 * 2));
		fc.addPropertyChangeListener(this);
	}

	public void propertyChange(PropertyChangeEvent e) {
		String prop = e.getPropertyName();
		File file = null;
		if (JFileChooser.SELECTED_FILE_CHANGED_PROPERTY.equals(prop)) {
			file = (File)e.getNewValue();
		} else if (!JFileChooser.DIRECTORY_CHANGED_PROPERTY.equals(prop)) {
			return;
		}
		thumbnail = null;
		if (file != null && file.isFile() && ImageFilter.isImage(file)) {
			ImageIcon icon = new ImageIcon(file.getPath());
			if (icon.getIconWidth() > SIZE) {
				// Passing -1 as the height keeps the image's aspect ratio.
				icon = new ImageIcon(icon.getImage().getScaledInstance(SIZE, -1, Image.SCALE_FAST));
			}
			thumbnail = icon;
		}
		repaint();
	}

	protected void paintComponent(Graphics g) {
		if (thumbnail == null) {
			return;
		}
		// Math.max keeps a left margin of at least 5 pixels.
		int x = Math.max(5, getWidth() / 2 - thumbnail.getIconWidth() / 2);
		int y = Math.max(0, getHeight() / 2 - thumbnail.getIconHeight() / 2);
		thumbnail.paintIcon(this, g, x, y);
	}
}
