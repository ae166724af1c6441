/*
 * Computes the MD5 digest of a file's contents by streaming it through a MessageDigest in 8 KB
 * blocks and formatting the 16 digest bytes as hex.
 */
package app.core.protocol.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Utils {
    /**
     * The file's MD5 as 32 lower-case hex digits, or "" when it cannot be read.
     */
    public static String computeMd5(File file) {
        InputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                // read may fill only part of the buffer, so only the first n bytes go into the
                // digest.
                digest.update(buffer, 0, n);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                // For a byte, %02x prints its unsigned value padded to two digits: -1 becomes "ff"
                // and 10 becomes "0a".
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
