import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * A database folder: one sub-folder per individual (except _ErrorLogs), whose .fgp files are the
 * entries. Matches fingerprints against the entries and runs the batch and evaluation jobs.
 */
public class Database {

	/** Cost of an unpaired keypoint (normalised units); pairs further apart are unpaired. */
	static final double PENALTY=0.05;

	static class Result {
		String fgp;
		String individual;
		double score;

		Result(String fgp, String individual, double score) {
			this.fgp=fgp;
			this.individual=individual;
			this.score=score;
		}
	}

	private String dir;
	private ArrayList<String> files=new ArrayList<String>();
	private ArrayList<String> individuals=new ArrayList<String>();
	private FingerPrint[] fps=new FingerPrint[0];
	private int nrIndividuals=0;
	private ArrayList<Result> results=new ArrayList<Result>();
	private String queryFile=null;

	public Database(String dir, boolean read) {
		this.dir=dir;
		reset(read);
	}

	/**
	 * Lists the entries again (so size() is right at once) and reads them when read is true.
	 */
	public synchronized void reset(boolean read) {
		files.clear();
		individuals.clear();
		nrIndividuals=0;
		ArrayList<String> ind=individuals(dir);
		nrIndividuals=ind.size();
		for (String s : ind) {
			File[] f=new File(dir, s).listFiles();
			if (f==null) {
				continue;
			}
			Arrays.sort(f);
			for (File e : f) {
				if (e.isFile() && e.getName().toLowerCase().endsWith(".fgp")) {
					files.add(e.getPath());
					individuals.add(s);
				}
			}
		}
		fps=new FingerPrint[files.size()];
		if (read) {
			read(null);
		}
	}

	/**
	 * The individuals of a database folder: its sub-folders except the error logs, sorted.
	 */
	static ArrayList<String> individuals(String dbDir) {
		ArrayList<String> l=new ArrayList<String>();
		File[] fs=dbDir==null ? null : new File(dbDir).listFiles();
		if (fs!=null) {
			for (File f : fs) {
				if (f.isDirectory() && f.getName().equals(I3S.errorDir)==false) {
					l.add(f.getName());
				}
			}
		}
		Collections.sort(l);
		return l;
	}

	/**
	 * Reads every entry's fingerprint, one step each; unreadable ones are logged in _ErrorLogs.
	 */
	public void read(MySwingWorker w) {
		if (w!=null) {
			w.setLabel("Reading "+fps.length+" fingerprints");
		}
		for (int i=0; i<fps.length; i++) {
			FingerPrint fp=new FingerPrint();
			StringBuffer err=new StringBuffer();
			if (!fp.read(files.get(i), err)) {
				System.err.println(files.get(i)+": "+err);
			}
			fps[i]=fp;
			if (w!=null) {
				w.step();
			}
		}
	}

	public int size() {
		return files.size();
	}

	public int getNrIndividuals() {
		return nrIndividuals;
	}

	public String getCurrentDir() {
		return dir;
	}

	public String getFileName(int i) {
		return files.get(i);
	}

	/** Read when first needed. */
	public synchronized FingerPrint getFingerPrint(int i) {
		if (fps[i]==null) {
			fps[i]=new FingerPrint();
			fps[i].read(files.get(i), new StringBuffer());
		}
		return fps[i];
	}

	/**
	 * Switches to the database at path (null: the user picks one from the list). The caller reads it.
	 */
	public boolean changeDatabase(String path) {
		if (path==null) {
			path=DbManager.selectFromList();
		}
		if (path==null || !new File(path).isDirectory()) {
			return false;
		}
		dir=path;
		reset(false);
		return true;
	}

	int indexOf(String fgp) {
		if (fgp==null) {
			return -1;
		}
		String a=new File(fgp).getAbsolutePath();
		for (int i=0; i<files.size(); i++) {
			if (new File(files.get(i)).getAbsolutePath().equals(a)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Refreshes the entry of a saved fingerprint, or lists the database again (entries are read
	 * when needed) when it is new in it.
	 */
	public synchronized void updateIndividual(FingerPrint fp) {
		int i=indexOf(fp.getFileName());
		if (i>=0) {
			fps[i]=new FingerPrint(fp);
		} else if (fp.getFileName()!=null && new File(dir).getAbsoluteFile().equals(new File(fp.getFileName()).getAbsoluteFile().getParentFile().getParentFile())) {
			reset(false);
		}
	}

	//------------------------- matching -----------------------

	/**
	 * The keypoints of fp in the frame where ref1, ref2, ref3 are (0,0), (1,0), (0,1).
	 */
	static double[][] normalise(FingerPrint fp) {
		int n=fp.ref1.isInitialized() && fp.ref2.isInitialized() && fp.ref3.isInitialized() ? fp.keypoints.size() : 0;
		double[][] out=new double[n][2];
		double ox=fp.ref1.getX(), oy=fp.ref1.getY();
		double ax=fp.ref2.getX()-ox, ay=fp.ref2.getY()-oy;
		double bx=fp.ref3.getX()-ox, by=fp.ref3.getY()-oy;
		double det=ax*by-ay*bx+1e-300;
		for (int i=0; i<n; i++) {
			double px=fp.keypoints.get(i).getX()-ox, py=fp.keypoints.get(i).getY()-oy;
			out[i][0]=(px*by-py*bx)/det;
			out[i][1]=(ax*py-ay*px)/det;
		}
		return out;
	}

	private static int nearest(double[] p, double[][] set) {
		int best=-1;
		double bd=Double.MAX_VALUE;
		for (int j=0; j<set.length; j++) {
			double dx=p[0]-set[j][0], dy=p[1]-set[j][1], d=dx*dx+dy*dy;
			if (d<bd) {
				bd=d;
				best=j;
			}
		}
		return best;
	}

	/**
	 * Score of two fingerprints: the mean over all keypoints of the distance to the mutually
	 * nearest keypoint of the other, PENALTY for an unpaired one. Fills pairs with
	 * {indexInA, indexInB, certainty} when pairs is not null.
	 */
	static double compare(FingerPrint a, FingerPrint b, ArrayList<double[]> pairs) {
		return compare(normalise(a), normalise(b), pairs);
	}

	static double compare(double[][] a, double[][] b, ArrayList<double[]> pairs) {
		if (a.length+b.length==0) {
			return PENALTY;
		}
		double sum=0;
		int paired=0;
		for (int i=0; i<a.length; i++) {
			int j=nearest(a[i], b);
			if (j<0 || nearest(b[j], a)!=i) {
				continue;
			}
			double d=Math.hypot(a[i][0]-b[j][0], a[i][1]-b[j][1]);
			if (d>=PENALTY) {
				continue;
			}
			sum+=2*d;
			paired+=2;
			if (pairs!=null) {
				pairs.add(new double[] {i, j, 1-d/PENALTY});
			}
		}
		return (sum+PENALTY*(a.length+b.length-paired))/(a.length+b.length);
	}

	/**
	 * Ranks the entries (those with include[i], all when include is null) against fp, skipping fp's
	 * own file and entries failing l, on I3S_Prefs.getNrOfThreads() threads. Steps the worker per
	 * entry when step is true. Null when cancelled.
	 */
	ArrayList<Result> rank(FingerPrint fp, MetaDataCompareList l, MySwingWorker w, boolean step, boolean[] include) {
		double[][] q=normalise(fp);
		int self=indexOf(fp.getFileName());
		int n=size();
		Result[] res=new Result[n];
		AtomicInteger next=new AtomicInteger(0);
		Runnable job=new Runnable() {
			public void run() {
				for (int i=next.getAndIncrement(); i<n && !MonitorProgress.isCancelled(); i=next.getAndIncrement()) {
					if (i==self) {
						continue;
					}
					if (step && w!=null) {
						w.step();
					}
					if (include!=null && !include[i]) {
						continue;
					}
					FingerPrint e=getFingerPrint(i);
					if (l!=null && !l.accepts(e)) {
						continue;
					}
					res[i]=new Result(files.get(i), individuals.get(i), compare(q, normalise(e), null));
				}
			}
		};
		int nt=I3S_Prefs.getNrOfThreads();
		Thread[] t=new Thread[nt];
		for (int k=0; k<nt; k++) {
			t[k]=new Thread(job);
			t[k].start();
		}
		for (int k=0; k<nt; k++) {
			try {
				t[k].join();
			} catch (InterruptedException e) {
				return null;
			}
		}
		if (MonitorProgress.isCancelled()) {
			return null;
		}
		ArrayList<Result> out=new ArrayList<Result>();
		for (Result r : res) {
			if (r!=null) {
				out.add(r);
			}
		}
		Collections.sort(out, new Comparator<Result>() {
			public int compare(Result x, Result y) {
				return Double.compare(x.score, y.score);
			}
		});
		return out;
	}

	/**
	 * Matches fp against the database; the sorted results are kept for ShowResults. In a batch the
	 * caller steps the worker per query instead of per entry.
	 */
	public void match(FingerPrint fp, MetaDataCompareList l, MySwingWorker w, boolean batch) {
		ArrayList<Result> r=rank(fp, l, w, !batch, null);
		results=r==null ? new ArrayList<Result>() : r;
		queryFile=fp.getFileName();
	}

	public ArrayList<Result> getResults() {
		return results;
	}

	public String getQueryFile() {
		return queryFile;
	}

	/**
	 * Rank (from 1) of the first result of the individual, 0 when absent.
	 */
	static int rankOf(ArrayList<Result> r, String individual) {
		for (int i=0; i<r.size(); i++) {
			if (r.get(i).individual.equals(individual)) {
				return i+1;
			}
		}
		return 0;
	}

	private static String share(int k, int n) {
		return k+" of "+n+" ("+String.format(Locale.US, "%.1f", n==0 ? 0.0 : 100.0*k/n)+"%)";
	}

	private String writeLog(File f, String text) {
		try (PrintWriter pw=new PrintWriter(new FileWriter(f))) {
			pw.print(text);
		} catch (IOException e) {
			JOptionPane.showMessageDialog(I3S.frame, "Cannot write "+f+": "+e.getMessage());
			return null;
		}
		return f.getPath();
	}

	//------------------------- jobs -----------------------

	/**
	 * Every entry against every other: the rank of its own individual and the shares at rank 1, in
	 * the top 5 and the top 10. Returns the log's path, null when cancelled.
	 */
	public String evalDatabase(MySwingWorker w) {
		StringBuilder sb=new StringBuilder("Simple evaluation of "+dir+"\nfile\tindividual\trank\n");
		int n=0, r1=0, r5=0, r10=0;
		for (int i=0; i<size(); i++) {
			if (w!=null) {
				w.setLabel("Evaluating "+(i+1)+" of "+size());
			}
			ArrayList<Result> r=rank(getFingerPrint(i), null, w, true, null);
			if (r==null) {
				return null;
			}
			int k=rankOf(r, individuals.get(i));
			sb.append(files.get(i)+"\t"+individuals.get(i)+"\t"+(k==0 ? "-" : ""+k)+"\n");
			if (k>0) {
				n++;
				r1+=k==1 ? 1 : 0;
				r5+=k<=5 ? 1 : 0;
				r10+=k<=10 ? 1 : 0;
			}
		}
		sb.append("Rank 1: "+share(r1, n)+"\nTop 5: "+share(r5, n)+"\nTop 10: "+share(r10, n)+"\n");
		return writeLog(new File(dir, "Evaluation"+LogFile.dateAndTime()+".log"), sb.toString());
	}

	/**
	 * Entries split into fold parts (entry i in part i%fold); each part's entries are matched
	 * against the other parts. The log gives per part and in all the share whose individual ranks
	 * in the top no. Null when cancelled.
	 */
	public String evalDatabase2(int fold, int no, MySwingWorker w) {
		if (w!=null) {
			w.setTotal(size());
		}
		StringBuilder sb=new StringBuilder("Elaborate evaluation of "+dir+": "+fold+" parts, top "+no+"\n");
		int all=0, allFound=0;
		for (int p=0; p<fold; p++) {
			if (w!=null) {
				w.setLabel("Evaluating part "+(p+1)+" of "+fold);
			}
			boolean[] other=new boolean[size()];
			for (int i=0; i<size(); i++) {
				other[i]=i%fold!=p;
			}
			int n=0, found=0;
			for (int i=p; i<size(); i+=fold) {
				ArrayList<Result> r=rank(getFingerPrint(i), null, null, false, other);
				if (r==null) {
					return null;
				}
				if (w!=null) {
					w.step();
				}
				int k=rankOf(r, individuals.get(i));
				if (k>0) {
					n++;
					found+=k<=no ? 1 : 0;
				}
			}
			sb.append("Part "+(p+1)+": "+share(found, n)+"\n");
			all+=n;
			allFound+=found;
		}
		sb.append("All: "+share(allFound, all)+"\n");
		return writeLog(new File(dir, "Evaluation2"+LogFile.dateAndTime()+".log"), sb.toString());
	}

	/**
	 * Asks for a folder of annotated images and matches them (see batchCompare(w, folder)).
	 */
	public String batchCompare(MySwingWorker w) {
		File[] folder=new File[1];
		try {
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					JFileChooser fc=new JFileChooser(dir);
					fc.setDialogTitle("Select a folder of annotated images");
					fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
					if (fc.showOpenDialog(I3S.frame)==JFileChooser.APPROVE_OPTION) {
						folder[0]=fc.getSelectedFile();
					}
				}
			});
		} catch (Exception e) {
			return null;
		}
		return folder[0]==null ? null : batchCompare(w, folder[0]);
	}

	/**
	 * Matches every .fgp of the folder against the database and writes the best
	 * I3S_Prefs.getNrBatchResults() of each to a batch results file in that folder. Returns its
	 * path, null when cancelled.
	 */
	String batchCompare(MySwingWorker w, File folder) {
		File[] q=folder.listFiles(new FilenameFilter() {
			public boolean accept(File d, String name) {
				return name.toLowerCase().endsWith(".fgp");
			}
		});
		if (q==null) {
			q=new File[0];
		}
		Arrays.sort(q);
		if (w!=null) {
			w.setTotal(q.length);
		}
		int nr=I3S_Prefs.getNrBatchResults();
		StringBuilder sb=new StringBuilder("Database="+dir+"\n");
		for (File f : q) {
			if (w!=null) {
				w.setLabel("Comparing "+f.getName());
			}
			FingerPrint fp=new FingerPrint();
			StringBuffer err=new StringBuffer();
			sb.append("Query="+f.getPath()+"\n");
			if (!fp.read(f.getPath(), err)) {
				sb.append("Error="+err.toString().replace('\n', ' ')+"\n");
			} else {
				ArrayList<Result> r=rank(fp, null, null, false, null);
				if (r==null) {
					return null;
				}
				for (int i=0; i<r.size() && i<nr; i++) {
					sb.append(String.format(Locale.US, "%d\t%.6f\t%s\t%s\n", i+1, r.get(i).score, r.get(i).individual, r.get(i).fgp));
				}
			}
			if (w!=null) {
				w.step();
			}
		}
		return writeLog(new File(folder, "BatchResults"+LogFile.dateAndTime()+".txt"), sb.toString());
	}

	/**
	 * Asks for a batch results file and a query in it, and shows that query's matches.
	 */
	public void processBatchResults() {
		JFileChooser fc=new JFileChooser(dir);
		fc.setDialogTitle("Select a batch results file");
		if (fc.showOpenDialog(I3S.frame)!=JFileChooser.APPROVE_OPTION) {
			return;
		}
		File f=fc.getSelectedFile();
		ArrayList<String> queries=batchQueries(f);
		if (queries==null || queries.isEmpty()) {
			JOptionPane.showMessageDialog(I3S.frame, f+" holds no batch results.");
			return;
		}
		Object pick=JOptionPane.showInputDialog(I3S.frame, "Select the query to show", "Batch results",
				JOptionPane.QUESTION_MESSAGE, null, queries.toArray(), queries.get(0));
		if (pick==null) {
			return;
		}
		if (processBatchResults(f, queries.indexOf(pick))) {
			I3S.sp.killResultWindows();
			I3S.sp.showRes=new ShowResults(this);
			I3S.sp.showRes.display(true);
		}
	}

	/**
	 * The query files of a batch results file, null when unreadable.
	 */
	static ArrayList<String> batchQueries(File f) {
		ArrayList<String> q=new ArrayList<String>();
		try (BufferedReader br=new BufferedReader(new FileReader(f))) {
			for (String s=br.readLine(); s!=null; s=br.readLine()) {
				if (s.startsWith("Query=")) {
					q.add(s.substring(6));
				}
			}
		} catch (IOException e) {
			return null;
		}
		return q;
	}

	/**
	 * Makes the results of query nr (from 0) of the batch results file the current results.
	 */
	boolean processBatchResults(File f, int nr) {
		ArrayList<Result> r=new ArrayList<Result>();
		int k=-1;
		try (BufferedReader br=new BufferedReader(new FileReader(f))) {
			for (String s=br.readLine(); s!=null; s=br.readLine()) {
				if (s.startsWith("Query=")) {
					k++;
					if (k==nr) {
						queryFile=s.substring(6);
					}
				} else if (k==nr) {
					String[] t=s.split("\t");
					if (t.length==4) {
						r.add(new Result(t[3], t[2], Double.parseDouble(t[1])));
					}
				}
			}
		} catch (IOException|NumberFormatException e) {
			return false;
		}
		if (k<nr || nr<0) {
			return false;
		}
		results=r;
		return true;
	}

	/**
	 * Extracts every entry's keypoints again with the current metadata (through SharkPanel) and
	 * saves it. Entries without an image are logged in _ErrorLogs.
	 */
	public void redo(MySwingWorker w) {
		final SharkPanel sp=I3S.sp;
		for (int i=0; i<size() && !MonitorProgress.isCancelled(); i++) {
			if (w!=null) {
				w.setLabel("Redoing "+files.get(i));
			}
			String img=ImageFilePair.getImageFilePath(files.get(i));
			StringBuffer err=new StringBuffer();
			if (img==null) {
				err.append("no image");
			} else if (sp.updateImage(img, err)) {
				sp.getFingerPrint().keypoints.clear();
				if (sp.extractKeypoints() && sp.getFingerPrint().write(err)) {
					synchronized (this) {
						fps[i]=new FingerPrint(sp.getFingerPrint());
					}
				} else if (err.length()==0) {
					err.append("no closed region of interest");
				}
			}
			if (err.length()>0) {
				System.err.println(files.get(i)+": "+err);
			}
			if (w!=null) {
				w.step();
			}
		}
		if (I3S.frame!=null) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					sp.close();
				}
			});
		}
	}
}
