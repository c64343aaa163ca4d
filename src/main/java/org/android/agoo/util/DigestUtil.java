package org.android.agoo.util;

import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * 摘要算法
 * 
 */
public class DigestUtil {
    private static final String MD5 = "MD5";
    private static final String SHA1 = "SHA-1";
    private static final String SHA256 = "SHA-256";

    /**
     * Get MD5 encript result, if failed,return null
     * 
     * @param content
     * @return if failed,return null.
     */
    public static String md5ToHex(String content) {
        String md5 = null;
        // Null or empty text is not hashed and returns null.
        if (!TextUtils.isEmpty(content)) {
            try {
                // Strings are encoded as UTF-8, so the digest matches other platforms for the same
                // text.
                md5 = digest(content.getBytes("UTF-8"), MD5);
            } catch (Throwable e) {
            }
        }
        return md5;
    }

    /**
     * Get result of sha1 algorithm,then hex it,if failed,return null
     * 
     * @param content
     * @return If failed , return null;
     */
    public static String sha1ToHex(String content) {
        String sha1 = null;
        if (!TextUtils.isEmpty(content)) {
            try {
                sha1 = digest(content.getBytes("UTF-8"), SHA1);
            } catch (Throwable e) {
            }
        }
        return sha1;
    }

    /**
     * Get result of sha256 algorithm,then hex it,if failed,return null
     * 
     * @param content
     * @return If failed , return null;
     */
    public static String sha256ToHex(String content) {
        String sha256 = null;
        if (!TextUtils.isEmpty(content)) {
            try {
                sha256 = digest(content.getBytes("UTF-8"), SHA256);
            } catch (Throwable e) {

            }
        }
        return sha256;
    }

    /**
     * If failed,return null. if success,return md value.
     * 
     * @param stream
     * @return
     */
    public static String md5ToHex(InputStream stream) {
        String md5 = null;
        try {
            // The stream is read to its end but not closed here; the caller owns and closes it.
            md5 = digest(stream, MD5);
        } catch (Throwable e) {
        }
        return md5;
    }

    /**
     * If failed,return null. if success,return md value.
     * 
     * @param stream
     * @return
     */
    public static String sha1ToHex(InputStream stream) {
        String sha1 = null;
        try {
            sha1 = digest(stream, SHA1);
        } catch (Throwable e) {
        }
        return sha1;
    }

    /**
     * Get stream digest result, if failed, return null
     * 
     * @param istream
     * @return
     * @throws IOException
     */
    private static String digest(InputStream istream, String algorithm) throws IOException {
        // Read and digest failures are swallowed, so callers see null rather than an IOException.
        String digestString = null;
        try {

            MessageDigest algInstance = MessageDigest.getInstance(algorithm);

            final int STREAM_BUFFER_LENGTH = 1024;
            byte[] buffer = new byte[STREAM_BUFFER_LENGTH];
            int read = istream.read(buffer, 0, STREAM_BUFFER_LENGTH);

            // A read of 0 bytes just loops again; only -1 ends the input.
            while (read > -1) {
                algInstance.update(buffer, 0, read);
                read = istream.read(buffer, 0, STREAM_BUFFER_LENGTH);
            }
            // MD5 gives 16 bytes, SHA-1 20 and SHA-256 32 before conversion to a string.
            byte[] digestBytes = algInstance.digest();
            digestString = HexUtil.bytesToHexString(digestBytes);
        } catch (Throwable e) {
        }
        return digestString;
    }

    /**
     * If failed,return null. if success,return md value.
     * 
     * @param stream
     * @return
     */
    public static String sha256ToHex(InputStream stream) {
        String sha256 = null;
        try {
            sha256 = digest(stream, SHA256);
        } catch (Throwable e) {
        }
        return sha256;
    }

    public static String sha256ToHex(byte[] bs) {
        // Unlike the String overloads, an empty array is still hashed. A null array ends in null.
        String sha256 = digest(bs, SHA256);
        return sha256;
    }

    private static String digest(byte[] bs, String algorithm) {
        String digest = null;

        try {
            MessageDigest algInstance = MessageDigest.getInstance(algorithm);
            algInstance.update(bs, 0, bs.length);
            byte[] digestBytes = algInstance.digest();
            digest = HexUtil.bytesToHexString(digestBytes);
        } catch (Throwable e) {

        }
        return digest;
    }

}
