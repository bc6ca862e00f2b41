import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * An icon of the given size filled with one colour, with a black outline.
 */
public class ColorIcon implements Icon {
	private int w, h;
	private Color color;

	public ColorIcon(int w, int h, Color c) {
		this.w = w;
		this.h = h;
		this.color = c;
	}

	public void paintIcon(Component c, Graphics g, int x, int y) {
		g.setColor(color);
		g.fillRect(x, y, w, h);
		g.setColor(Color.black);
		g.drawRect(x, y, w - 1, h - 1);
	}

	public int getIconWidth() {
		return w;
	}

	public int getIconHeight() {
		return h;
	}
}
