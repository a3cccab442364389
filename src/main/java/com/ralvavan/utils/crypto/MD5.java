/*
 * Hashes strings with MD5 and renders digests as lower-case hex, also for CryptoUtils.
 */
package com.ralvavan.utils.crypto;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as lower-case hexadecimal strings.
 */
public class MD5 {

    /**
     * @return the MD5 of the UTF-8 bytes of value, in 32 lower-case hex digits
     */
    public static String getHashString(String value) {
        try {
            // UTF-8 and MD5 are always present on Java, so the checked exceptions are rethrown
            // unchecked.
            return toHex(MessageDigest.getInstance("MD5").digest(value.getBytes("UTF-8")));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    static String toHex(byte[] digest) {
        StringBuilder sb = new StringBuilder(digest.length * 2);
        for (byte b : digest) {
            // b & 0xff turns the signed byte into 0–255 so %02x gives two digits: -1 gives "ff",
            // 10 gives "0a".
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
