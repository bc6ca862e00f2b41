import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** FileDecryptor reads the salt and the data encrypted with the program's password. */
public class FileDecryptorTest {
    static final byte[] SALT = { 1, 2, 3, 4, 5, 6, 7, 8 };

    String decrypt(String name, byte[] content) throws Exception {
        File f = new File("decrypt", name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content);
        StringBuffer err = new StringBuffer();
        if (!FileDecryptor.decrypt(f.getPath(), err))
            return "failed: " + err;
        return Files.readString(new File("decrypt", name.replace(".enc", ".tmp")).toPath());
    }

    @Test
    public void wellFormedFileIsDecrypted() throws Exception {
        assertEquals("plain text", decrypt("a.jar.enc", UpdateSite.encrypt("plain text".getBytes(), UpdateSite.PASSWORD, SALT)));
    }

    @Test
    public void nameWithoutEncIsRefused() throws Exception {
        assertEquals("failed: Badly formed filename to decrypt.", decrypt("b.jar", "plain text".getBytes()));
    }

    @Test
    public void wrongKeyFails() throws Exception {
        assertTrue(decrypt("c.jar.enc", UpdateSite.encrypt("plain text".getBytes(), "another key", SALT)).startsWith("failed: "));
    }
}
