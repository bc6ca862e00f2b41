import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;

/**
 * The ranking of the last search (or of a batch query) as a list, following the result options;
 * Compare opens the visual comparison of the selected entry.
 */
public class ShowResults {

	private static JFrame frame=null;
	private Database db;
	private ArrayList<Database.Result> shown;
	private boolean batch;

	public ShowResults(Database db) {
		this.db=db;
	}

	/**
	 * The results to show: all matches or only the best per individual, the first 50 or all.
	 */
	static ArrayList<Database.Result> ranking(ArrayList<Database.Result> all, boolean allOrBest, boolean top50) {
		ArrayList<Database.Result> out=new ArrayList<Database.Result>();
		HashSet<String> seen=new HashSet<String>();
		for (Database.Result r : all) {
			if (top50 && out.size()>=50) {
				break;
			}
			if (allOrBest || seen.add(r.individual)) {
				out.add(r);
			}
		}
		return out;
	}

	private static String line(int rank, Database.Result r, boolean folder) {
		return String.format(Locale.US, "%4d   %8.5f   %s", rank, r.score, folder ? r.individual : new File(r.fgp).getName());
	}

	/**
	 * Shows the ranking window (and writes the ranking to a log in the database folder when
	 * logging is on).
	 */
	public void display(boolean batch) {
		this.batch=batch;
		dispose();
		shown=ranking(db.getResults(), I3S_Prefs.getAllOrBest(), I3S_Prefs.getTop50());
		boolean folder=I3S_Prefs.getFileOrFolder();
		String[] lines=new String[shown.size()];
		for (int i=0; i<lines.length; i++) {
			lines[i]=line(i+1, shown.get(i), folder);
		}
		if (I3S_Prefs.getLogging()) {
			writeLog(lines);
		}
		final JList<String> list=new JList<String>(lines);
		list.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		if (lines.length>0) {
			list.setSelectedIndex(0);
		}
		final JSpinner certainty=new JSpinner(new SpinnerNumberModel(0.5, 0.0, 1.0, 0.05));
		JButton compare=new JButton("Compare");
		compare.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				compare(list.getSelectedIndex(), ((Number)certainty.getValue()).doubleValue());
			}
		});
		((JSpinner.DefaultEditor)certainty.getEditor()).getTextField().setColumns(4);
		JPanel south=new JPanel();
		south.add(new JLabel("Minimum certainty"));
		south.add(certainty);
		south.add(compare);
		JPanel panel=new JPanel(new BorderLayout(5, 5));
		String q=db.getQueryFile()==null ? "" : new File(db.getQueryFile()).getName();
		panel.add(new JLabel(" Query: "+q+"   ("+shown.size()+" shown; rank, score, "+(folder ? "individual" : "file")+")"), BorderLayout.NORTH);
		panel.add(new JScrollPane(list), BorderLayout.CENTER);
		panel.add(south, BorderLayout.SOUTH);
		frame=new JFrame(I3S.name+": search results");
		frame.setContentPane(panel);
		frame.setSize(500, 600);
		frame.setLocationRelativeTo(I3S.frame);
		frame.setVisible(true);
	}

	private void compare(int i, double minCertainty) {
		if (i<0 || i>=shown.size()) {
			JOptionPane.showMessageDialog(frame, "Select an entry first.");
			return;
		}
		Database.Result r=shown.get(i);
		// by its file: the database may have been listed again since the search
		int index=db.indexOf(r.fgp);
		if (!batch && index>=0) {
			I3S.sp.doVisualComparison(index, minCertainty);
		} else {
			new CompareResults(db.getQueryFile(), r.fgp, minCertainty);
		}
	}

	private void writeLog(String[] lines) {
		File f=new File(db.getCurrentDir(), "Results"+LogFile.dateAndTime()+".log");
		try (PrintWriter pw=new PrintWriter(new FileWriter(f))) {
			pw.println("Query: "+db.getQueryFile());
			for (String s : lines) {
				pw.println(s);
			}
		} catch (IOException e) {
			JOptionPane.showMessageDialog(I3S.frame, "Cannot write "+f);
		}
	}

	/**
	 * Closes the results window, if any.
	 */
	public static void dispose() {
		if (frame!=null) {
			frame.dispose();
			frame=null;
		}
	}
}
