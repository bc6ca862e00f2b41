import java.util.ArrayList;

/**
 * A database's definition (its metadata.xml): name, type (species), the names of the three reference
 * points, the key point extraction settings and the metadata field names asked for each image.
 */

public class MetaDataList {

	private String name="", type="", ref1="", ref2="", ref3="";
	private double[] gray={0.299, 0.587, 0.114};	// weights of red, green, blue
	private int nrElements=50;						// key points to extract
	private int warpSize=256;
	private double relKeypointDist=0.02;			// relative to the size of the region of interest
	private ArrayList<String> fields=new ArrayList<String>();

	public String getDatabaseName() {
		return name;
	}

	public void setDatabaseName(String s) {
		name=s;
	}

	public String getDatabaseType() {
		return type;
	}

	public void setDatabaseType(String s) {
		type=s;
	}

	public String getRef1() {
		return ref1;
	}

	public void setRef1(String s) {
		ref1=s;
	}

	public String getRef2() {
		return ref2;
	}

	public void setRef2(String s) {
		ref2=s;
	}

	public String getRef3() {
		return ref3;
	}

	public void setRef3(String s) {
		ref3=s;
	}

	public double[] getGrayConversion() {
		return gray;
	}

	public void setGrayConversion(double[] w) {
		gray=w;
	}

	public int getNrElements() {
		return nrElements;
	}

	public void setNrElements(int n) {
		nrElements=n;
	}

	public int getWarpSize() {
		return warpSize;
	}

	public void setWarpSize(int n) {
		warpSize=n;
	}

	public double getRelKeypointDist() {
		return relKeypointDist;
	}

	public void setRelKeypointDist(double d) {
		relKeypointDist=d;
	}

	public ArrayList<String> getFields() {
		return fields;
	}

	public void setFields(ArrayList<String> f) {
		fields=f;
	}

	/**
	 * Takes every value of m, so that holders of this object see the change.
	 */
	public void copyFrom(MetaDataList m) {
		name=m.name;
		type=m.type;
		ref1=m.ref1;
		ref2=m.ref2;
		ref3=m.ref3;
		gray=m.gray.clone();
		nrElements=m.nrElements;
		warpSize=m.warpSize;
		relKeypointDist=m.relKeypointDist;
		fields=new ArrayList<String>(m.fields);
	}
}
