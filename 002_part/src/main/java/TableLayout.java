import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Places the components row by row in a fixed number of columns. Each column is as wide as its
 * widest preferred size and each row as high as its highest one. "C" centres a component in its
 * cell, "W" puts it at the left; both centre it vertically.
 */
public class TableLayout implements LayoutManager {
	private int columns;
	private boolean centre;
	private int hgap, vgap;

	public TableLayout(int columns, String align, int hgap, int vgap) {
		this.columns = columns;
		this.centre = "C".equalsIgnoreCase(align);
		this.hgap = hgap;
		this.vgap = vgap;
	}

	public void addLayoutComponent(String name, Component comp) {
	}

	public void removeLayoutComponent(Component comp) {
	}

	/**
	 * Fills widths[column] and heights[row] from the visible components' preferred sizes.
	 */
	private void measure(Container parent, int[] widths, int[] heights) {
		Component c[] = parent.getComponents();
		for (int i = 0; i < c.length; i++) {
			Dimension d = c[i].getPreferredSize();
			widths[i % columns] = Math.max(widths[i % columns], d.width);
			heights[i / columns] = Math.max(heights[i / columns], d.height);
		}
	}

	private int rows(Container parent) {
		return (parent.getComponentCount() + columns - 1) / columns;
	}

	public Dimension preferredLayoutSize(Container parent) {
		synchronized (parent.getTreeLock()) {
			int[] w = new int[columns];
			int[] h = new int[rows(parent)];
			measure(parent, w, h);
			Insets in = parent.getInsets();
			int width = in.left + in.right + hgap * (columns + 1);
			int height = in.top + in.bottom + vgap * (h.length + 1);
			for (int i = 0; i < w.length; i++) {
				width += w[i];
			}
			for (int i = 0; i < h.length; i++) {
				height += h[i];
			}
			return new Dimension(width, height);
		}
	}

	public Dimension minimumLayoutSize(Container parent) {
		return preferredLayoutSize(parent);
	}

	public void layoutContainer(Container parent) {
		synchronized (parent.getTreeLock()) {
			int[] w = new int[columns];
			int[] h = new int[rows(parent)];
			measure(parent, w, h);
			Insets in = parent.getInsets();
			Component c[] = parent.getComponents();
			int y = in.top + vgap;
			for (int r = 0; r < h.length; r++) {
				int x = in.left + hgap;
				for (int col = 0; col < columns && r * columns + col < c.length; col++) {
					Component comp = c[r * columns + col];
					Dimension d = comp.getPreferredSize();
					int cw = Math.min(d.width, w[col]);
					int dx = centre ? (w[col] - cw) / 2 : 0;
					comp.setBounds(x + dx, y + (h[r] - d.height) / 2, cw, d.height);
					x += w[col] + hgap;
				}
				y += h[r] + vgap;
			}
		}
	}
}
