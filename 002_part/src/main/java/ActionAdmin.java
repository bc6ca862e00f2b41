import java.util.ArrayList;

/**
 * Undo and redo of the annotation: each entry is a copy of the fingerprint as it was before a
 * change.
 */
class ActionAdmin {
	private final ArrayList<FingerPrint> undoList = new ArrayList<FingerPrint>();
	private final ArrayList<FingerPrint> redoList = new ArrayList<FingerPrint>();

	/**
	 * Keeps a copy of the fingerprint before a change. A new change makes the redo list void. A
	 * copy equal to the last one is not kept twice.
	 */
	public void addAction(FingerPrint fp) {
		redoList.clear();
		if (!undoList.isEmpty() && undoList.get(undoList.size() - 1).sameAs(fp))
			return;
		undoList.add(new FingerPrint(fp));
	}

	/** Withdraws the last copy (a click that changed nothing). */
	public void removeAction(FingerPrint fp) {
		if (!undoList.isEmpty())
			undoList.remove(undoList.size() - 1);
	}

	public void undoAction(FingerPrint fp) {
		if (undoList.isEmpty())
			return;
		redoList.add(new FingerPrint(fp));
		fp.copyFrom(undoList.remove(undoList.size() - 1));
	}

	/** Gives false when there was nothing to redo. */
	public boolean redoAction(FingerPrint fp) {
		if (redoList.isEmpty())
			return false;
		undoList.add(new FingerPrint(fp));
		fp.copyFrom(redoList.remove(redoList.size() - 1));
		return true;
	}

	/** Nothing to undo. */
	public boolean empty() {
		return undoList.isEmpty();
	}

	public void clearActionBuffer() {
		undoList.clear();
		redoList.clear();
	}

	public void initActionBuffer() {
		clearActionBuffer();
	}
}
