import java.util.ArrayList;

/**
 * The metadata fields whose values an entry of the database must share with the query to be
 * compared with it.
 */
public class MetaDataCompareList {

	private ArrayList<String> fields=new ArrayList<String>();
	private ArrayList<String> values=new ArrayList<String>();

	public MetaDataCompareList() {
	}

	/**
	 * Restricts the search to entries whose field has this value (case is ignored).
	 */
	public void add(String field, String value) {
		fields.add(field);
		values.add(value==null ? "" : value);
	}

	/**
	 * True when every listed field of the fingerprint equals the listed value, ignoring case.
	 */
	public boolean accepts(FingerPrint fp) {
		for (int i=0; i<fields.size(); i++) {
			String v=fp.getMetaData(fields.get(i));
			if (!values.get(i).equalsIgnoreCase(v==null ? "" : v)) {
				return false;
			}
		}
		return true;
	}
}
