/*
 * Hashes text to an MD5 hex string with the JDK's MessageDigest.
 */
package kd.taxc.bdtaxr.common.util.crypto;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests.
 */
public class MD5 {

    /** The MD5 digest of the UTF-8 text, as 32 lower-case hex digits. */
    public static String md5crypt(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                // The %02x format pads each byte to two digits, so 0x0a gives "0a", not "a", and
                // keeps the result at 32 characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // MD5 is a digest that every Java platform must provide, so this branch is not reached
            // on a conforming runtime.
            throw new IllegalStateException(e);
        }
    }
}
