/*
 * Streams a file through MD5 in 8 KB chunks and renders the 16-byte digest as 32 lower-case hex
 * characters. Any failure, such as a missing or unreadable file, gives null instead of an
 * exception.
 */
package com.quarator.googleinstaller;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;

public class Coder {
    /**
     * Returns the file's MD5 in lower-case hex, or null when it cannot be read.
     */
    public static String encodeMD5(File file) {
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                md.update(buffer, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : md.digest()) {
                // %02x pads with a leading zero and prints the byte unsigned, so 10 gives "0a" and
                // -1 gives "ff".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
