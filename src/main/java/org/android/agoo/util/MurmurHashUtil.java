/*
 * Computes a 32-bit MurmurHash-style hash over a byte range and uses it to map a device id string
 * to a bucket from 0 to n-1. When no id is given, it picks a random bucket instead.
 */
package org.android.agoo.util;

import android.text.TextUtils;

public class MurmurHashUtil {
    /**
     * 
     * @param data
     * @param offset
     * @param length
     * @param seed
     * @return
     */
    public static int hash(byte[] data, int offset, int length, int seed) {
        final int m = 0x5bd1e995;
        final int r = 24;

        // Seeding with the length makes inputs of different lengths start from different states.
        int h = seed ^ length;

        int len_4 = length >> 2;

        for (int i = 0; i < len_4; i++) {
            int i_4 = i << 2;

            // Each 4-byte block is assembled little-endian, so the byte at i_4 is lowest. Only the
            // top byte keeps its sign.
            int k = data[offset + i_4 + 3];
            k = k << 8;
            k = k | (data[offset + i_4 + 2] & 0xff);
            k = k << 8;
            k = k | (data[offset + i_4 + 1] & 0xff);
            k = k << 8;
            k = k | (data[offset + i_4 + 0] & 0xff);
            k *= m;
            k ^= k >>> r;
            k *= m;
            h *= m;
            h ^= k;
        }

        // avoid calculating modulo
        int len_m = len_4 << 2;
        // Handles the tail bytes after the last full block. For example, length 7 gives len_4 1,
        // len_m 4 and left 3, so the final three bytes are mixed in.
        int left = length - len_m;

        if (left != 0) {
            if (left >= 3) {
                h ^= (int) data[offset + length - 3] << 16;
            }
            if (left >= 2) {
                h ^= (int) data[offset + length - 2] << 8;
            }
            if (left >= 1) {
                h ^= (int) data[offset + length - 1];
            }

            h *= m;
        }

        // The final shifts and multiply spread high bits into low ones before returning.
        h ^= h >>> 13;
        h *= m;
        h ^= h >>> 15;

        return h;
    }

    /**
     * 离散函数
     * 
     * @param n
     * @return
     */
    public static int getRandom(long n) {
        return getRandom(n, null);
    }

    public static int getRandom(long n, String devicesID) {
        int random = 0;

        if (!TextUtils.isEmpty(devicesID)) {
            byte[] bs = devicesID.getBytes();

            // With a fixed seed, the same id always hashes to the same value, so a device keeps
            // its bucket across calls.
            long hash = Math.abs(hash(bs, 0, bs.length, Integer.MAX_VALUE));

            // n must be positive: with n of zero this modulo throws ArithmeticException, which is
            // not caught here.
            random = (int) (hash % n);
        } else {
            // Without an id, the bucket is uniformly random and differs per call.
            random = (int) (Math.random() * n);
        }
        return random;
    }
}
