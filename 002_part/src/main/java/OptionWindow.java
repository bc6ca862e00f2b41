/*
 * Builds a modal options dialog whose content is one of two panels, chosen by the constructor
 * argument. Choice 0 holds result display settings and choice 1 holds general settings, colors and
 * a thread count. The constructor builds the controls, evens out their widths, loads saved values
 * from I3S_Prefs and then opens the dialog. Pressing Close writes the controls back to I3S_Prefs
 * and disposes the dialog. Only one dialog exists at a time, because every instance shares the
 * static dialog field and replaces whatever it held.
 */
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class OptionWindow extends JPanel 
	implements ActionListener, PropertyChangeListener {

	static private final String LoggingTag = "Logging";
	/**
	 * Shared by all instances, so opening a new window disposes the one already shown; set to null
	 * only when the window is closed from its title bar.
	 */
	static JDialog dialog = null;

	JRadioButton loggingOn = null;
	JRadioButton loggingOff = null;
	JRadioButton showFile = null;
	JRadioButton showFolder = null;
	JRadioButton showAllMatches = null;
	JRadioButton showBestMatch = null;
	JRadioButton warningOn = null;
	JRadioButton warningOff = null;
	JRadioButton expModeOn = null;
	JRadioButton expModeOff = null;
	JFormattedTextField	batchTop = null;
	JFormattedTextField	nrThreads = null;
	JRadioButton updateCheckAsk = null;
	JRadioButton updateCheckAuto = null;
	JRadioButton updateCheckNever = null;
	JRadioButton showTop50 = null;
	JRadioButton showAll = null;

	/**
	 * Color buttons exist only when choice is 1; their icons show the matching color field below.
	 */
	JButton ref = null, region = null, circle = null, 
		center = null, control = null;

	/**
	 * Working copies of the five colors, edited while the dialog is open and saved to I3S_Prefs
	 * only on Close.
	 */
	Color circleColor = null;
	Color centerColor = null;
	Color controlColor = null;
	Color refColor = null;
	Color regionColor = null;

	/**
	 * Selects the panel: 0 builds the result settings, 1 builds the general settings. Any other
	 * value gives a panel with just the Close button.
	 */
	int choice = 0;

	public OptionWindow (int choice) {
		super();
		setLayout(new TableLayout(1, "C", 10, 10));

		JPanel panel = new JPanel(new GridLayout(0, 1));		
		ButtonGroup group = null;

		this.choice = choice;
		//Create the radio buttons.
		if (this.choice == 0) {
			loggingOff = new JRadioButton("Logging off");
			loggingOff.setActionCommand("Logging off");

			loggingOn = new JRadioButton("Logging on");
			loggingOn.setActionCommand("Logging on");

			group = new ButtonGroup();
			group.add(loggingOff);
			group.add(loggingOn);
			panel = new JPanel(new GridLayout(0, 1));
			panel.add(loggingOff);
			panel.add(loggingOn);
			panel.setBorder(BorderFactory.createTitledBorder("Logging results"));
			add(panel);
			
			showFile = new JRadioButton("Show file name");
			showFile.setActionCommand("Show file name");

			showFolder = new JRadioButton("Show folder name");
			showFolder.setActionCommand("Show folder name");

			group = new ButtonGroup();
			group.add(showFile);
			group.add(showFolder);
			panel = new JPanel(new GridLayout(0, 1));
			panel.add(showFile);
			panel.add(showFolder);
			panel.setBorder(BorderFactory.createTitledBorder("File or folder in results window"));
			add(panel);

			// These two have no action command; their state is read only through isSelected in
			// writeOptions.
			showAllMatches = new JRadioButton("Show all matches of an individual");
			showBestMatch = new JRadioButton("Show best match of individual only");

			group = new ButtonGroup();
			group.add(showAllMatches);
			group.add(showBestMatch);
			panel = new JPanel(new GridLayout(0, 1));
			panel.add(showAllMatches);
			panel.add(showBestMatch);
			panel.setBorder(BorderFactory.createTitledBorder("All or best individual match"));
			add(panel);

			showTop50 = new JRadioButton("Show Top 50");
			showTop50.setActionCommand("Show Top 50");

			showAll = new JRadioButton("Show all");
			showAll.setActionCommand("Show all");

			group = new ButtonGroup();
			group.add(showTop50);
			group.add(showAll);
			panel = new JPanel(new GridLayout(0, 1));
			panel.add(showTop50);
			panel.add(showAll);
			panel.setBorder(BorderFactory.createTitledBorder("Show results"));
			add(panel);

			// The initial 20 is overwritten by readOptions with the saved batch count.
			batchTop = new JFormattedTextField();
			batchTop.setValue(new Integer(20));
			batchTop.setColumns(5);
			// Only changes of the committed value reach propertyChange, which keeps the count
			// between 1 and 1000.
			batchTop.addPropertyChangeListener("value", this);

			panel = new JPanel(new GridLayout(0, 1));
			panel.add(batchTop);
			panel.setBorder(BorderFactory.createTitledBorder("Number of batch results"));
			add(panel);
		}
		if (this.choice == 1) {
			warningOff = new JRadioButton("Mouse drag warning off");
			warningOff.setActionCommand("Mouse drag warning off");

			warningOn = new JRadioButton("Mouse drag warning on");
			warningOn.setActionCommand("Mouse drag warning on");

			group = new ButtonGroup();
			group.add(warningOff);
			group.add(warningOn);
			panel = new JPanel(new GridLayout(0, 1));
			panel.add(warningOff);
			panel.add(warningOn);
			panel.setBorder(BorderFactory.createTitledBorder("Mouse drag warning"));
			add(panel);

			expModeOff = new JRadioButton("Expert mode off");
			// Both expert buttons share one command, so actionPerformed handles either of them the
			// same way and applies the new state at once instead of waiting for Close.
			expModeOff.setActionCommand("expert");
			expModeOff.addActionListener(this);

			expModeOn = new JRadioButton("Expert mode on");
			expModeOn.setActionCommand("expert");
			expModeOn.addActionListener(this);

			group = new ButtonGroup();
			group.add(expModeOff);
			group.add(expModeOn);
			panel = new JPanel(new GridLayout(0, 1));
			panel.add(expModeOn);
			panel.add(expModeOff);
			panel.setBorder(BorderFactory.createTitledBorder("Expert mode"));
			add(panel);

			updateCheckAsk = new JRadioButton("Ask to check for updates");
			updateCheckAuto = new JRadioButton("Automatically check for updates");
			updateCheckNever = new JRadioButton("Never check for updates");

			group = new ButtonGroup();
			group.add(updateCheckAsk);
			group.add(updateCheckAuto);
			group.add(updateCheckNever);
			panel = new JPanel(new GridLayout(0, 1));
			panel.add(updateCheckAuto);
			panel.add(updateCheckAsk);
			panel.add(updateCheckNever);
			panel.setBorder(BorderFactory.createTitledBorder("Checking for updates"));
			add(panel);

			ref = new JButton();
			ref.setPreferredSize(new Dimension(80, 20));
			ref.setActionCommand("reference");
			ref.addActionListener(this);
			region = new JButton();
			region.setPreferredSize(new Dimension(80, 20));
			region.setActionCommand("region");
			region.addActionListener(this);

			circle = new JButton();
			circle.setActionCommand("circle");
			circle.setPreferredSize(new Dimension(80, 20));
			circle.addActionListener(this);
			center = new JButton();
			center.setActionCommand("center");
			center.setPreferredSize(new Dimension(80, 20));
			center.addActionListener(this);

			control = new JButton();
			control.setActionCommand("control");
			control.setPreferredSize(new Dimension(80, 20));
			control.addActionListener(this);
			panel = new JPanel(new TableLayout(2, "W", 10, 10));
			panel.add(new JLabel("Reference:"));
			panel.add(ref);
			panel.add(new JLabel("Region:"));
			panel.add(region);
			panel.add(new JLabel("Circle:"));
			panel.add(circle);
			panel.add(new JLabel("Center:"));
			panel.add(center);
			panel.add(new JLabel("Control:"));
			panel.add(control);
			panel.setBorder(BorderFactory.createTitledBorder("Color settings"));
			add(panel);

			nrThreads = new JFormattedTextField();
			// Replaced by the saved thread count in readOptions; propertyChange caps it at twice
			// the processor count.
			nrThreads.setValue(new Integer(2));
			nrThreads.setColumns(2);
			nrThreads.addPropertyChangeListener("value", this);
			panel = new JPanel(new GridLayout(0, 1));
			panel.add(nrThreads);
			panel.setBorder(BorderFactory.createTitledBorder("Number of threads to use"));
			add(panel);
		}
		// Runs before the Close button is added, so only the titled panels get the common width
		// and the button keeps its own size.
		resizeColumn(this, 0, 1); // Standard column to resize

		JButton closeButton = new JButton("Close");
		closeButton.setActionCommand("close");
		closeButton.addActionListener(this);
		add(closeButton);
		
		// Must run after every control exists and before createAndShowGUI, because showing the
		// modal dialog blocks until it is closed.
		readOptions(); // sets parameter values
		createAndShowGUI();
	}

	/**
	 * Both fields are checked on every event, but only the fields built for the current choice are
	 * non-null, so only one check applies. A corrective setValue fires this method again; that
	 * inner call finds the value in range and stops. Example with 4 processors: typing 12 sets the
	 * thread count to 8 and shows the message; typing 0 sets it to 1.
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		if (batchTop != null) {
			int number = ((Number)batchTop.getValue()).intValue();
			// Both tests compare the value read before any correction, so at most one of them
			// changes the field.
			if (number < 1) {
				batchTop.setValue(new Integer(1));
			}
			if (number > 1000) {
				batchTop.setValue(new Integer(1000));
			}
		}
		if (nrThreads != null) {
			int number = ((Number)nrThreads.getValue()).intValue();
			if (number < 1) {
				nrThreads.setValue(new Integer(1));
			}
			if (number > 2 * Runtime.getRuntime().availableProcessors()) {
				nrThreads.setValue(new Integer(2 * Runtime.getRuntime().availableProcessors()));
				JOptionPane.showMessageDialog(I3S.frame, "The maximum number allowed is twice the number of cores available to Java.\nValue is set to " + (2 * Runtime.getRuntime().availableProcessors()));
			}
		}
	}

	/**
	 * The commands are checked independently, and the repaint at the end runs after every action,
	 * Close included. The color buttons hand the current color and this panel to a ColorChooser.
	 */
	public void actionPerformed(ActionEvent e) {
		if ("close".equals(e.getActionCommand())) {
			// Options are saved only on this path; closing from the title bar runs the window
			// listener, which disposes without writing.
			writeOptions();
			dialog.dispose();
		}
		if ("circle".equals(e.getActionCommand())) {
			new ColorChooser(circleColor, "Choose spot color", this);
		}
		if ("center".equals(e.getActionCommand())) {
			new ColorChooser(centerColor, "Choose center color", this);
		}
		if ("control".equals(e.getActionCommand())) {
			new ColorChooser(controlColor, "Choose control color", this);
		}
		if ("reference".equals(e.getActionCommand())) {
			new ColorChooser(refColor, "Choose reference color", this);
		}
		if ("region".equals(e.getActionCommand())) {
			new ColorChooser(regionColor, "Choose region color", this);
		}
		if ("expert".equals(e.getActionCommand())) {
			// Stores the expert setting and rebuilds the menu immediately, so the main window
			// changes even if the dialog is later closed without Close.
			I3S_Prefs.putExpertMenu(expModeOn.isSelected());
			I3S.renewMenu();
		}
		I3S.sp.repaint();
	}

	/**
	 * Gives every inc-th child, starting at startIndex, the same width. That width is the largest
	 * minimum or preferred width among those children, and at least 150. Heights are kept.
	 * Example: children preferred 120 and 210 wide both become 210; children of 90 and 100 both
	 * become 150.
	 */
	private void resizeColumn(JPanel panel, int startIndex, int inc) {
		Component c[] = panel.getComponents();
		double maxWidth;
		
		maxWidth = 150;
		for (int i = startIndex; i < c.length; i += inc) {
			maxWidth = (maxWidth<c[i].getMinimumSize().getWidth())?
				c[i].getMinimumSize().getWidth():maxWidth;
			maxWidth = (maxWidth<c[i].getPreferredSize().getWidth())?
				c[i].getPreferredSize().getWidth():maxWidth;
		}
		for (int i = startIndex; i < c.length; i += inc) {
			c[i].setMinimumSize(new Dimension((int)maxWidth, 
				(int)c[i].getMinimumSize().getHeight()));
			c[i].setPreferredSize(new Dimension((int)maxWidth, 
				(int)c[i].getPreferredSize().getHeight()));
		}
	}

	/**
	 * Stores the color and redraws the button icon at the button's 80 by 20 size. The buttons
	 * exist only for choice 1; with choice 0 this throws a NullPointerException.
	 */
	public void setRefColor(Color c) {
		this.refColor = c;
		ref.setIcon(new ColorIcon(80, 20, c));
	}

	public void setRegionColor(Color c) {
		this.regionColor = c;
		region.setIcon(new ColorIcon(80, 20, c));
	}

	public void setCircleColor(Color c) {
		this.circleColor = c;
		circle.setIcon(new ColorIcon(80, 20, c));
	}

	public void setCenterColor(Color c) {
		this.centerColor = c;
		center.setIcon(new ColorIcon(80, 20, c));
	}

	public void setControlColor(Color c) {
		this.controlColor = c;
		control.setIcon(new ColorIcon(80, 20, c));
	}

	/**
	 * Fills the controls for the current choice from I3S_Prefs. Each boolean pair is set from one
	 * value, so exactly one button in the pair is selected.
	 */
	private void readOptions() {

		if (choice == 0) {
			boolean optionBoolean = I3S_Prefs.getAllOrBest();
			showAllMatches.setSelected(optionBoolean);
			showBestMatch.setSelected(!optionBoolean);

			optionBoolean = I3S_Prefs.getTop50();
			showTop50.setSelected(optionBoolean);
			showAll.setSelected(!optionBoolean);

			optionBoolean = I3S_Prefs.getLogging();
			loggingOn.setSelected(optionBoolean);
			loggingOff.setSelected(!optionBoolean);

			optionBoolean = I3S_Prefs.getFileOrFolder();
			// The stored flag is true for folder names, so the file button takes its negation.
			showFile.setSelected(!optionBoolean);
			showFolder.setSelected(optionBoolean);

			int optionInt  = I3S_Prefs.getNrBatchResults();
			// Setting the value fires propertyChange, so an out-of-range saved count is clamped
			// here already.
			batchTop.setValue(new Integer(optionInt));
		}
		if (choice == 1) {
			boolean optionBoolean = I3S_Prefs.getWarnMouseDrag();
			warningOn.setSelected(optionBoolean);
			warningOff.setSelected(!optionBoolean);

			optionBoolean = I3S_Prefs.getExpertMenu();
			expModeOn.setSelected(optionBoolean);
			expModeOff.setSelected(!optionBoolean);

			int updCheck = I3S_Prefs.getUpdateCheck();
			// All three are cleared first. The stored code maps 0 to automatic and 1 to ask; 2 and
			// 3 both show as never. Any other code leaves all three unselected.
			updateCheckAuto.setSelected(false);
			updateCheckAsk.setSelected(false);
			updateCheckNever.setSelected(false);
			switch (updCheck) {
			case 0: updateCheckAuto.setSelected(true); break;
			case 1: updateCheckAsk.setSelected(true); break;
			case 2: 
			case 3: updateCheckNever.setSelected(true); break;
			default: break;
			}

			int optionRed  = I3S_Prefs.getCircleRed();
			int optionGreen  = I3S_Prefs.getCircleGreen();
			int optionBlue  = I3S_Prefs.getCircleBlue();
			// Saved components outside 0 to 255 make the Color constructor throw
			// IllegalArgumentException.
			circleColor = new Color(optionRed, optionGreen, optionBlue);
			circle.setIcon(new ColorIcon(80, 20, 
				new Color(optionRed, optionGreen, optionBlue)));

			optionRed  = I3S_Prefs.getCenterRed();
			optionGreen  = I3S_Prefs.getCenterGreen();
			optionBlue  = I3S_Prefs.getCenterBlue();
			centerColor = new Color(optionRed, optionGreen, optionBlue);
			center.setIcon(new ColorIcon(80, 20, 
				new Color(optionRed, optionGreen, optionBlue)));

			optionRed  = I3S_Prefs.getControlRed();
			optionGreen  = I3S_Prefs.getControlGreen();
			optionBlue  = I3S_Prefs.getControlBlue();
			controlColor = new Color(optionRed, optionGreen, optionBlue);
			control.setIcon(new ColorIcon(80, 20, 
				new Color(optionRed, optionGreen, optionBlue)));

			optionRed  = I3S_Prefs.getRefRed();
			optionGreen  = I3S_Prefs.getRefGreen();
			optionBlue  = I3S_Prefs.getRefBlue();
			refColor = new Color(optionRed, optionGreen, optionBlue);
			ref.setIcon(new ColorIcon(80, 20, 
				new Color(optionRed, optionGreen, optionBlue)));

			optionRed  = I3S_Prefs.getRegionRed();
			optionGreen  = I3S_Prefs.getRegionGreen();
			optionBlue  = I3S_Prefs.getRegionBlue();
			regionColor = new Color(optionRed, optionGreen, optionBlue);
			region.setIcon(new ColorIcon(80, 20, 
				new Color(optionRed, optionGreen, optionBlue)));

			int nrThreadsInt  = I3S_Prefs.getNrOfThreads();
			nrThreads.setValue(new Integer(nrThreadsInt));
		}
	}

	/**
	 * Writes back only the settings of the panel that was built, taking the colors from the
	 * working fields rather than the buttons.
	 */
	private void writeOptions() {

		if (choice == 0) {
			I3S_Prefs.putTop50(showTop50.isSelected());
			I3S_Prefs.putAllOrBest(showAllMatches.isSelected());
			I3S_Prefs.putLogging(loggingOn.isSelected());
			I3S_Prefs.putFileOrFolder(showFolder.isSelected());
			I3S_Prefs.putNrBatchResults(((Number)batchTop.getValue()).intValue());
		}

		if (choice == 1) {
			// The stored warning flag is compared before it is overwritten, so the drawing panel
			// is told only when the value actually changed; swapping these two steps would hide
			// every change.
			if (I3S_Prefs.getWarnMouseDrag() != warningOn.isSelected()) {
				I3S.sp.setWarnMouseDrag(warningOn.isSelected());
			}
			I3S_Prefs.putWarnMouseDrag(warningOn.isSelected());
			I3S_Prefs.putExpertMenu(expModeOn.isSelected());
			if(updateCheckAuto.isSelected()) {
				I3S_Prefs.putUpdateCheck(0); // always update
			} else if (updateCheckAsk.isSelected()) {
				I3S_Prefs.putUpdateCheck(1); // ask for update
			} else if (updateCheckNever.isSelected()) {
				// A stored 3 is kept when never is selected, and 0 or 1 becomes 2. If no update
				// button is selected, nothing is written.
				if ( I3S_Prefs.getUpdateCheck() < 2) {
					I3S_Prefs.putUpdateCheck(2); // never update
				}
			}
			I3S_Prefs.putRefRed(refColor.getRed());
			I3S_Prefs.putRefGreen(refColor.getGreen());
			I3S_Prefs.putRefBlue(refColor.getBlue());
			I3S_Prefs.putRegionRed(regionColor.getRed());
			I3S_Prefs.putRegionGreen(regionColor.getGreen());
			I3S_Prefs.putRegionBlue(regionColor.getBlue());
			I3S_Prefs.putCircleRed(circleColor.getRed());
			I3S_Prefs.putCircleGreen(circleColor.getGreen());
			I3S_Prefs.putCircleBlue(circleColor.getBlue());
			I3S_Prefs.putCenterRed(centerColor.getRed());
			I3S_Prefs.putCenterGreen(centerColor.getGreen());
			I3S_Prefs.putCenterBlue(centerColor.getBlue());
			I3S_Prefs.putControlRed(controlColor.getRed());
			I3S_Prefs.putControlGreen(controlColor.getGreen());
			I3S_Prefs.putControlBlue(controlColor.getBlue());
			I3S_Prefs.putNrOfThreads(((Number)nrThreads.getValue()).intValue());
		}
	}

	/**
	 * Disposes any dialog from an earlier instance, then builds a new one owned by the main frame
	 * with this panel as its content.
	 */
	private void createAndShowGUI() {
		//Create and set up the window.
		if (dialog != null) {
			dialog.dispose();
		}
		dialog = new JDialog(I3S.frame, I3S.name + ": Options");
		dialog.setContentPane(this);
		dialog.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				// Clearing the shared field here means the next window finds nothing to dispose.
				dialog.dispose();
				dialog = null;
			}
		});
		dialog.setLocation(200, 150);

		// Because the dialog is modal, setVisible below does not return until it closes, and the
		// constructor waits with it.
		dialog.setModal(true);
		//Display the window.
		dialog.pack();
		dialog.setResizable(false);

		ImageIcon i = new ImageIcon(getClass().getResource(I3S.icon));
		dialog.setIconImage(i.getImage());

		dialog.setVisible(true);
	}
}
