/*
 * MD5 helpers. Strings are hashed as UTF-8 bytes, files are streamed in 4096-byte chunks, and
 * digests become 32-digit lower-case hex through BigInteger formatting.
 */
package com.kwai.opensdk.allin.internal.utils;

import com.kwai.opensdk.allin.internal.log.Flog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Utils {

    /**
     * Returns the 16-byte digest of the UTF-8 bytes. Null text, or a missing MD5 provider, gives
     * null.
     */
    public static byte[] getMd5ByteDigest(String text) {
        if (text != null) {
            try {
                MessageDigest md5 = MessageDigest.getInstance("MD5");
                md5.update(getBytes(text));
                return md5.digest();
            } catch (NoSuchAlgorithmException e) {
                // 什么也不用做
            }
        }

        return null;
    }

    /**
     * The %032X format zero-pads because BigInteger drops leading zero bytes, so a digest starting
     * 0x0a still yields 32 digits beginning "0a". If MD5 is unavailable, the input text comes back
     * unchanged.
     */
    public static String getMd5Digest(String text) {
        if (text != null) {
            try {
                MessageDigest md5 = MessageDigest.getInstance("MD5");
                md5.update(getBytes(text));
                BigInteger bi = new BigInteger(1, md5.digest());
                text = String.format("%1$032X", bi).toLowerCase();
            } catch (NoSuchAlgorithmException e) {
                // 什么也不用做
            }
            return text;
        } else {
            return null;
        }
    }

    /**
     * A null file gives null. The stream is closed once the file has been read or a read fails.
     */
    public static byte[] getFileMD5Digest(File file) throws IOException, NoSuchAlgorithmException {
        if (file != null) {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // Opened before the try, so a missing file throws FileNotFoundException to the caller.
            FileInputStream in = new FileInputStream(file);
            byte[] buffer = new byte[4096];
            int length = 0;
            try {
                while ((length = in.read(buffer)) != -1) {
                    md5.update(buffer, 0, length);
                }
            } finally {
                IOUtil.closeQuietly(in);
            }

            return md5.digest();
        } else {
            return null;
        }
    }

    /**
     * A null path throws from File's constructor instead of returning null.
     */
    public static byte[] getFileMD5Digest(String filePath)
            throws IOException, NoSuchAlgorithmException {
        return getFileMD5Digest(new File(filePath));
    }

    /**
     * Hashes up to length bytes starting at fromPos; a fromPos outside the file starts at 0
     * instead. An empty or missing file returns null without reading. Any exception is logged and
     * also gives null.
     */
    public static byte[] getPartOfFileMD5Digest(String file, long fromPos, long length) {
        byte[] md5 = null;
        RandomAccessFile fis = null;
        File fd = new File(file);
        if (fd.length() > 0) {
            try {
                fis = new RandomAccessFile(fd, "r");
                fis.seek(fromPos >= 0 && fromPos < fd.length() ? fromPos : 0);
                int numRead = 0;
                int readLen = 0;
                byte[] buffer = new byte[4096];
                MessageDigest digest = MessageDigest.getInstance("MD5");
                while (readLen < length
                        && (numRead = fis.read(buffer)) != -1) {
                    // Trims the last chunk to the bytes still wanted. With length 5000 and a long
                    // enough file, the reads give 4096 bytes, then 904 of the next 4096, and the
                    // loop stops at 5000.
                    if (numRead > 0 && readLen + numRead > length) {
                        digest.update(buffer, 0, (int) (length - readLen));
                        readLen += (int) (length - readLen);
                    } else {
                        readLen += numRead;
                        digest.update(buffer, 0, numRead);
                    }
                }
                md5 = digest.digest();
            } catch (Exception e) {
                Flog.e("MD5", e.getMessage());
            } finally {
                IOUtil.closeQuietly(fis);
            }
        }
        return md5;
    }

    /**
     * Falls back to the platform charset if UTF-8 is not supported.
     */
    public static byte[] getBytes(String text) {
        try {
            return text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text.getBytes();
        }
    }

    /**
     * Same formatting as getMd5Digest. 16 bytes give exactly 32 digits, longer arrays give more,
     * and null gives null.
     */
    public static String toHexString(byte[] bytes) {
        if (bytes != null) {
            BigInteger bi = new BigInteger(1, bytes);
            return String.format("%1$032X", bi).toLowerCase();
        } else {
            return null;
        }
    }
}
