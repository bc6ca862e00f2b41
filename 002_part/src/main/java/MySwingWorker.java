import javax.swing.SwingWorker;

/**
 * A background task that reports its progress: setTotal gives the number of steps, step() marks
 * one done (progress = 100*done/total) and setLabel fires a property named "LABEL:"+text.
 */
public abstract class MySwingWorker extends SwingWorker<Void, Void> {

	private int total = 1;
	private int done = 0;

	public void setTotal(int total) {
		this.total = total;
		done = 0;
	}

	public synchronized void step() {
		done++;
		// several threads may step; progress stays within 0..100
		setProgress((int) Math.min(100, total > 0 ? 100L * done / total : 100));
	}

	public void setLabel(String text) {
		firePropertyChange("LABEL:" + text, null, text);
	}
}
