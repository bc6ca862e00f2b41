/*
 * Decrypts a file ending in ".enc" that was encrypted with the password-based MD5/DES scheme, and
 * writes the plaintext beside it as a ".tmp" file. The first 8 bytes of the input are read as the
 * salt, and the rest is streamed through the cipher. Any failure appends a message to the caller's
 * buffer and returns false.
 */
import java.io.FileInputStream;
import java.io.FileOutputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
* @class FileDecryptor
* This class takes a DES encrypted file and decrypts it.
*/
public class FileDecryptor {

    public static boolean decrypt(String file, StringBuffer error) {
        String sk = "<KEY_PART_1>";

        byte[] buf = new byte[64];
        byte[] out;
          
        FileInputStream  istream = null;
        FileOutputStream ostream = null;
        try {
            istream = new FileInputStream(file);
            sk = sk + "<KEY_PART_2>";
            
            // The input stream is already open at this point, so the finally block still closes it
            // on this early return.
            if (file.indexOf(".enc") == -1) {
                error.append("Badly formed filename to decrypt.");
                return false;
            }
            
            // The name is cut at the first ".enc", so "data.enc" becomes "data.tmp".
            ostream = new FileOutputStream(file.substring(0, file.indexOf(".enc")) + ".tmp");

            sk = sk + "<KEY_PART_3>";
            PBEKeySpec keySpec = new PBEKeySpec(sk.toCharArray());
            SecretKey key      = SecretKeyFactory.getInstance("PBEWithMD5AndDES").generateSecret(keySpec);

            // The first 8 bytes of the file are the salt
            byte[] salt = new byte[8];
            istream.read(salt);
            // The iteration count 100 must match the one used for encryption.
            PBEParameterSpec  paramSpec = new PBEParameterSpec(salt, 100);
            Cipher            cipher    = Cipher.getInstance("PBEWithMD5AndDES");

            cipher.init(Cipher.DECRYPT_MODE, key, paramSpec);
            
            int n;
            while ((n = istream.read(buf)) != -1) {
                   out = cipher.update(buf, 0, n);
                   if (out != null) ostream.write(out);
            }

            // doFinal strips the padding and throws on a wrong key or corrupt data; that exception
            // is caught below.
            out = cipher.doFinal();
            if (out != null) ostream.write(out);

            istream.close();
            ostream.flush();
            ostream.close();
            return true;
        }
        catch (java.lang.Exception e) {
            error.append(e.getMessage());
            return false;
        }
        finally {
            try {
                if (istream != null) istream.close();
                if (ostream != null) ostream.close();
            }
            catch (java.io.IOException e) {}
        }
    }
}
