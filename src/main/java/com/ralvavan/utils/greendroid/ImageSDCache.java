package com.ralvavan.utils.greendroid;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The files of downloaded images, kept in {@link ImageLoader#CACHE_SDCARD_DIR_PATH} under a name made
 * from the image's identifier.
 */
public class ImageSDCache {

    /** The cache file name of an image identifier (an URL or a key): its MD5 in hexadecimal. */
    public static String getFileNameFromUrl(String url) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
            StringBuilder name = new StringBuilder();
            for (byte b : digest) {
                name.append(String.format("%02x", b & 0xff));
            }
            return name.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    static File getFile(String identifier) {
        return new File(ImageLoader.CACHE_SDCARD_DIR_PATH, getFileNameFromUrl(identifier));
    }
}
