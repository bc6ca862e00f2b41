/*
 * Stand-in for the I3S Pattern update site (www.pattern-updates.example), which this machine
 * cannot reach. A JDK-only HTTP server that the program reaches as its HTTP proxy
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=N), so the program's own address stays.
 * Any request path is served by its last segment from one folder:
 * I3SPattern_Version.txt as it is, and X.enc encrypted from the plain file X as FileDecryptor
 * expects it (PBEWithMD5AndDES, 100 iterations, a random 8-byte salt first); 404 otherwise.
 * Run: java stubs/UpdateSite.java <port> <folder>
 */
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class UpdateSite {
    /** The password FileDecryptor builds. */
    static final String PASSWORD = "<KEY_PART_1>" + "<KEY_PART_2>" + "<KEY_PART_3>";
    static final String VERSION_FILE = "I3SPattern_Version.txt";

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java stubs/UpdateSite.java <port> <folder>");
            System.exit(1);
        }
        start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Update site stand-in on 127.0.0.1:" + args[0] + ", serving " + args[1]);
    }

    /** Starts the server on the loopback address; port 0 picks a free port (see getAddress()). */
    static HttpServer start(int port, File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> serve(ex, folder));
        server.start();
        return server;
    }

    static void serve(HttpExchange ex, File folder) throws IOException {
        String path = ex.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        byte[] body = null;
        try {
            File plain = new File(folder, name.endsWith(".enc") ? name.substring(0, name.length() - 4) : name);
            if (plain.isFile() && (name.endsWith(".enc") || name.equals(VERSION_FILE))) {
                body = Files.readAllBytes(plain.toPath());
                if (name.endsWith(".enc")) {
                    byte[] salt = new byte[8];
                    new SecureRandom().nextBytes(salt);
                    body = encrypt(body, PASSWORD, salt);
                }
            }
        }
        catch (Exception e) {
            body = null;
        }
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + (body == null ? " 404" : " 200"));
        ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }

    /** The salt followed by the data encrypted with PBEWithMD5AndDES, 100 iterations. */
    static byte[] encrypt(byte[] data, String password, byte[] salt) throws Exception {
        Cipher cipher = Cipher.getInstance("PBEWithMD5AndDES");
        cipher.init(Cipher.ENCRYPT_MODE,
                SecretKeyFactory.getInstance("PBEWithMD5AndDES").generateSecret(new PBEKeySpec(password.toCharArray())),
                new PBEParameterSpec(salt, 100));
        byte[] enc = cipher.doFinal(data);
        byte[] out = new byte[8 + enc.length];
        System.arraycopy(salt, 0, out, 0, 8);
        System.arraycopy(enc, 0, out, 8, enc.length);
        return out;
    }
}
