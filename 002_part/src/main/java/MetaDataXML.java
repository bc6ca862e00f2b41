/*
 * Saves a MetaDataList as an XML file at a fixed path and rebuilds one from it through DOM. read
 * starts from a new MetaDataList, so any absent element keeps its default value. It returns null
 * rather than throwing on a missing file, a wrong root, or any parse or number error. write builds
 * the whole document in memory, hands it to an identity Transformer, and reports failure through
 * the caller's StringBuffer.
 */
import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads and writes a database's metadata.xml: root "metadata" with elements name, type, ref1, ref2,
 * ref3, gray (attributes red, green, blue), nrElements, warpSize, relKeypointDist and fields (one
 * "field" each). An absent element keeps its default.
 */

public class MetaDataXML {

	/**
	 * write uses this tag for the root, and read rejects a file with any other root.
	 */
	static final String ROOT="metadata";

	private String path;

	public MetaDataXML(String path) {
		this.path=path;
	}

	/** @return the definition, or null when the file is missing or unreadable */
	public MetaDataList read() {
		File f=new File(path);
		// Directories and paths that do not exist return here without reaching the parser.
		if (f.isFile()==false) {
			return null;
		}
		try {
			Element root=DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f).getDocumentElement();
			if (root.getTagName().equals(ROOT)==false) {
				return null;
			}
			MetaDataList m=new MetaDataList();
			// Each element falls back to the current default, so a file without name keeps the
			// empty name.
			m.setDatabaseName(text(root, "name", m.getDatabaseName()));
			m.setDatabaseType(text(root, "type", m.getDatabaseType()));
			m.setRef1(text(root, "ref1", m.getRef1()));
			m.setRef2(text(root, "ref2", m.getRef2()));
			m.setRef3(text(root, "ref3", m.getRef3()));
			NodeList gl=root.getElementsByTagName("gray");
			// All three attributes are needed: a missing one reads as an empty string, parseDouble
			// throws, and the whole read returns null.
			if (gl.getLength()>0) {
				Element g=(Element) gl.item(0);
				m.setGrayConversion(new double[] {Double.parseDouble(g.getAttribute("red")),
						Double.parseDouble(g.getAttribute("green")), Double.parseDouble(g.getAttribute("blue"))});
			}
			// Defaults go through text as strings and are parsed back. An absent nrElements gives
			// "50" and then 50. Text that is not a number throws, and read returns null.
			m.setNrElements(Integer.parseInt(text(root, "nrElements", ""+m.getNrElements())));
			m.setWarpSize(Integer.parseInt(text(root, "warpSize", ""+m.getWarpSize())));
			m.setRelKeypointDist(Double.parseDouble(text(root, "relKeypointDist", ""+m.getRelKeypointDist())));
			// getElementsByTagName searches every depth, so field elements are collected in
			// document order even outside fields.
			NodeList fl=root.getElementsByTagName("field");
			for (int i=0; i<fl.getLength(); i++) {
				m.getFields().add(fl.item(i).getTextContent().trim());
			}
			return m;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Returns the trimmed text of the first descendant with the tag, or def when there is none. An
	 * empty element gives "", not def.
	 */
	private static String text(Element root, String tag, String def) {
		NodeList l=root.getElementsByTagName(tag);
		if (l.getLength()==0) {
			return def;
		}
		return l.item(0).getTextContent().trim();
	}

	/** @return false with the reason in err when the file cannot be written */
	public boolean write(MetaDataList m, StringBuffer err) {
		try {
			Document doc=DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root=doc.createElement(ROOT);
			doc.appendChild(root);
			add(doc, root, "name", m.getDatabaseName());
			add(doc, root, "type", m.getDatabaseType());
			add(doc, root, "ref1", m.getRef1());
			add(doc, root, "ref2", m.getRef2());
			add(doc, root, "ref3", m.getRef3());
			Element g=doc.createElement("gray");
			// The array needs at least three weights, written in the red, green, blue order that
			// read expects.
			double[] w=m.getGrayConversion();
			g.setAttribute("red", ""+w[0]);
			g.setAttribute("green", ""+w[1]);
			g.setAttribute("blue", ""+w[2]);
			root.appendChild(g);
			add(doc, root, "nrElements", ""+m.getNrElements());
			add(doc, root, "warpSize", ""+m.getWarpSize());
			add(doc, root, "relKeypointDist", ""+m.getRelKeypointDist());
			Element fs=doc.createElement("fields");
			root.appendChild(fs);
			for (String s : m.getFields()) {
				add(doc, fs, "field", s);
			}
			Transformer t=TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			t.transform(new DOMSource(doc), new StreamResult(new File(path)));
			return true;
		} catch (Exception e) {
			// The message is appended, so text already in err stays in front of it.
			err.append("Cannot write "+path+": "+e.getMessage());
			return false;
		}
	}

	private static void add(Document doc, Element parent, String tag, String value) {
		Element e=doc.createElement(tag);
		e.setTextContent(value);
		parent.appendChild(e);
	}
}
