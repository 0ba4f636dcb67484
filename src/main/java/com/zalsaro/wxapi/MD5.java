/*
 * Hashes a byte array with the platform's MD5 MessageDigest and returns the digest as lowercase
 * hex.
 */
package com.zalsaro.wxapi;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {
    /** The MD5 digest of the bytes as 32 lowercase hex digits. */
    public static String hexDigest(byte[] buffer) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(buffer)) {
                // Masking with 0xff turns a negative byte such as -1 into 255, so it prints as two
                // digits, "ff".
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
