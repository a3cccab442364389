/*
 * Hashes a byte array with MD5 and formats it through MD5.toHex, which MD5.getHashString also
 * uses.
 */
package com.ralvavan.utils.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Digests of raw bytes.
 */
public class CryptoUtils {

    /**
     * @return the MD5 of data, in 32 lower-case hex digits
     */
    public static String md5(byte[] data) {
        try {
            return MD5.toHex(MessageDigest.getInstance("MD5").digest(data));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so its absence is thrown as an unchecked
            // error.
            throw new IllegalStateException(e);
        }
    }
}
