package com.mivaria.operate.support.security;

import com.mivaria.operate.support.AlLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as lower-case hex.
 */
public final class Sign {

    private Sign() {
    }

    /**
     * @return the MD5 of the UTF-8 bytes of the text
     */
    public static String md5(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            return hex(md.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return the MD5 of the file's content, or null when it cannot be read
     */
    public static String md5(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1) {
                md.update(buf, 0, len);
            }
            return hex(md.digest());
        } catch (Exception e) {
            AlLog.e(e, "md5 of file failed: %s", file);
            return null;
        }
    }

    /**
     * @return whether the file's MD5 equals the expected one, ignoring case
     */
    public static boolean equalMd5(String filePath, String expectedMd5) {
        String md5 = md5(new File(filePath));
        return md5 != null && md5.equalsIgnoreCase(expectedMd5);
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
