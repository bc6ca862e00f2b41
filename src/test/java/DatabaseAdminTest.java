/*
 * Exercises database administration through the static helpers DbManager, MetaDataXML,
 * MetaDataEditor and InsertDatabase, checking results both on disk and in the list that
 * allDataDirs returns. Each test builds databases under a JUnit temporary folder, starting from an
 * empty stored data-dir list. Metadata goes to and from metadata.xml in each database folder. The
 * tests compare metadata through MetaDataEditor.texts, the string array that fill turns back into
 * a record.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The Database menu's jobs (new, select, rename, edit list, edit metadata, insert) without their dialogs. */
public class DatabaseAdminTest {
	/**
	 * Gives each test a fresh folder that JUnit deletes afterwards, so database folders created by
	 * one test never collide with another's.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void noKnownDatabase() {
		// The empty string clears the stored list of known database folders, which lets tests
		// assert the exact contents and length of allDataDirs.
		I3S_Prefs.putDataDirs("");
	}

	/**
	 * Builds a minimal metadata record with a name, a type and the three reference labels; tests
	 * later check ref1 and the name after reading back.
	 */
	private MetaDataList def(String name) {
		MetaDataList m = new MetaDataList();
		m.setDatabaseName(name);
		m.setDatabaseType("Shark");
		m.setRef1("eye");
		m.setRef2("gill");
		m.setRef3("fin");
		return m;
	}

	@Test
	public void metadataRoundTripAndUnreadableFile() throws Exception {
		String p = tmp.getRoot() + "/metadata.xml";
		// The name holds XML special characters, so an equal text array after the round trip shows
		// they survive writing and reading.
		MetaDataList m = def("Reef <&> 1");
		m.setGrayConversion(new double[] { 0.5, 0.25, 0.25 });
		m.setNrElements(80);
		m.setWarpSize(128);
		m.setRelKeypointDist(0.05);
		m.getFields().addAll(Arrays.asList("sex", "site"));
		assertTrue(new MetaDataXML(p).write(m, new StringBuffer()));
		MetaDataList r = new MetaDataXML(p).read();
		assertArrayEquals(MetaDataEditor.texts(m), MetaDataEditor.texts(r));
		// read gives null for a missing file, and below also for a file whose element cannot be
		// parsed as a number.
		assertNull(new MetaDataXML(tmp.getRoot() + "/none.xml").read());
		Files.writeString(new File(p).toPath(), "<metadata><nrElements>many</nrElements></metadata>");
		assertNull(new MetaDataXML(p).read());
	}

	@Test
	public void newDatabaseIsMadeListedAndNotMadeTwice() {
		StringBuffer err = new StringBuffer();
		String path = DbManager.create(tmp.getRoot().getPath(), def("Reef"), err);
		assertEquals("eye", new MetaDataXML(path + "/metadata.xml").read().getRef1());
		assertArrayEquals(new String[] { path }, DbManager.allDataDirs());
		// A second create with an existing name, and a name containing a slash, both give null and
		// leave the listed count at one.
		assertNull(DbManager.create(tmp.getRoot().getPath(), def("Reef"), err));
		assertNull(DbManager.create(tmp.getRoot().getPath(), def("a/b"), err));
		assertEquals(1, DbManager.allDataDirs().length);
	}

	@Test
	public void folderWithoutMetadataIsRefused() throws Exception {
		StringBuffer err = new StringBuffer();
		assertNull(DbManager.addExisting(tmp.newFolder("photos").getPath(), err));
		assertTrue(err.toString().contains("metadata.xml"));
		assertEquals(0, DbManager.allDataDirs().length);
	}

	@Test
	public void renamedDatabaseIsFoundUnderItsNewName() {
		StringBuffer err = new StringBuffer();
		String old = DbManager.create(tmp.getRoot().getPath(), def("Reef"), err);
		String other = DbManager.create(tmp.getRoot().getPath(), def("Bay"), err);
		// Renaming to a name another database already has is refused with null; the successful
		// rename that follows moves the folder and keeps its place first in the list.
		assertNull(DbManager.renameDb(old, "Bay", err));
		String renamed = DbManager.renameDb(old, "Lagoon", err);
		assertFalse(new File(old).exists());
		assertArrayEquals(new String[] { renamed, other }, DbManager.allDataDirs());
		assertEquals("Lagoon", new MetaDataXML(renamed + "/metadata.xml").read().getDatabaseName());
	}

	@Test
	public void editListRemovesAnEntryAndAddsAnExistingFolder() {
		StringBuffer err = new StringBuffer();
		String a = DbManager.create(tmp.getRoot().getPath(), def("A"), err);
		DbManager.remove(a);
		assertEquals(0, DbManager.allDataDirs().length);
		assertEquals(a, DbManager.addExisting(a, err));
		assertArrayEquals(new String[] { a }, DbManager.allDataDirs());
	}

	@Test
	public void editedMetadataIsWrittenAndFollowedByThePanelsList() {
		StringBuffer err = new StringBuffer();
		String db = DbManager.create(tmp.getRoot().getPath(), def("Reef"), err);
		MetaDataList panel = new MetaDataXML(db + "/metadata.xml").read();
		String[] t = MetaDataEditor.texts(panel);
		// Index 2 of the text array holds ref1 and index 11 the comma-separated field list; the
		// saved list comes back as sex and site, so the space is trimmed and the repeated sex
		// dropped.
		t[2] = "nose";
		t[11] = "sex, site,sex";
		MetaDataList m = new MetaDataList();
		// save updates the panel's own record as well as the file, as the assertion on
		// panel.getRef1 shows.
		assertTrue(MetaDataEditor.fill(m, t, err) && MetaDataEditor.save(panel, m, db, err));
		assertEquals("nose", panel.getRef1());
		assertEquals(Arrays.asList("sex", "site"), new MetaDataXML(db + "/metadata.xml").read().getFields());
		// A non-numeric text at index 9 makes fill return false.
		t[9] = "big";
		assertFalse(MetaDataEditor.fill(new MetaDataList(), t, err));
	}

	@Test
	public void insertedImageBelongsToTheIndividualsFolder() throws Exception {
		StringBuffer err = new StringBuffer();
		String db = DbManager.create(tmp.getRoot().getPath(), def("Reef"), err);
		// The error-log folder exists so that inserting under its name can be shown to be refused.
		new File(db, I3S.errorDir).mkdir();
		File img = new File(tmp.newFolder("in"), "shark.jpg");
		Files.write(img.toPath(), new byte[] { 1 });
		FingerPrint fp = new FingerPrint();
		String fgp = ImageFilePair.getFgpFilePath(img.getPath());
		// Reading a path with no file behind it, then writing, creates the .fgp beside the image;
		// insert then places the image and its .fgp in the named individual folder.
		assertTrue(fp.read(fgp, err) && fp.write(err));
		// The error-log folder's name is not accepted as an individual.
		assertFalse(InsertDatabase.insert(fgp, db, I3S.errorDir, err));
		assertTrue(err.toString(), InsertDatabase.insert(fgp, db, "S7", err));
		assertTrue(new File(db, "S7/shark.jpg").isFile());
		// Only S7 is listed, so the error-log folder is not counted as an individual.
		assertEquals(Arrays.asList("S7"), Database.individuals(db));
		Database d = new Database(db, true);
		assertEquals(1, d.size());
		assertEquals(new File(db, "S7/shark.fgp").getPath(), d.getFileName(0));
	}
}
