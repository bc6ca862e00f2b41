import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JColorChooser;
import javax.swing.JDialog;

/**
 * A modal colour dialog. OK hands the chosen colour to the OptionWindow setter that the title
 * names: spot (circle), center, control, reference or region. Cancel changes nothing.
 */
public class ColorChooser {
	private Color chosen = null;

	public ColorChooser(Color initial, String title, OptionWindow ow) {
		final JColorChooser cc = new JColorChooser(initial);
		JDialog d = JColorChooser.createDialog(OptionWindow.dialog, title, true, cc,
			new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					chosen = cc.getColor();
				}
			}, null);
		d.setVisible(true);
		if (chosen != null) {
			apply(chosen, title, ow);
		}
	}

	/**
	 * Hands c to the setter of ow that title names; an unknown title does nothing.
	 */
	static void apply(Color c, String title, OptionWindow ow) {
		String t = title.toLowerCase();
		if (t.contains("spot")) {
			ow.setCircleColor(c);
		} else if (t.contains("center")) {
			ow.setCenterColor(c);
		} else if (t.contains("control")) {
			ow.setControlColor(c);
		} else if (t.contains("reference")) {
			ow.setRefColor(c);
		} else if (t.contains("region")) {
			ow.setRegionColor(c);
		}
	}
}
