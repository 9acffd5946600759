/*
 * Turns each string into another by XORing its characters with an AES-128 keystream, so applying
 * decode to its own output from the same call site restores the input. On first use, initTables
 * builds the S-box, four round tables and the expanded key, and locateCaller picks a stack-frame
 * index. All of these are kept in the static tables array. Each call hashes that frame's class and
 * method name into a four-word block and encrypts it. Every eight characters, the previous output
 * is encrypted again to give the next block.
 */
package com.dorbefen.locationmanager.scheduler;

import java.nio.charset.StandardCharsets;

/**
 * Decodes scrambled string constants: an AES-128 keystream, seeded with the hash of
 * a calling stack frame's class and method name, is XORed over the characters.
 */
public class StringDecoder {
    /**
     * Slots: 0 is the S-box, 1 to 4 are the round tables, 5 is the 44-word expanded key, 6 is the
     * block mixed with the caller hash, and 7 is the frame index. The array is null until
     * initTables runs.
     */
    private static Object[] tables;

    private static final void initTables() {
        int[] exp = new int[256];
        byte[] sbox = new byte[256];
        int[] table0 = new int[256];
        int[] table1 = new int[256];
        int[] table2 = new int[256];
        int[] table3 = new int[256];
        int[] rcon = new int[30];

        // Each step multiplies x by 3 in GF(2^8) modulo 0x11b, so exp[i] holds 3 to the power i.
        int x = 1;
        for (int i = 0; i < 256; i++) {
            exp[i] = x;
            x ^= x << 1 ^ (x >>> 7) * 0x11b;
        }
        // Zero has no inverse, so its S-box entry is set directly.
        sbox[0] = (byte) 0x63;
        // exp[255 - ex] is the inverse of exp[ex]. The OR with s << 8 and the four shifts perform
        // the affine rotate-and-XOR.
        for (int ex = 0; ex < 255; ex++) {
            int s = exp[255 - ex];
            s |= s << 8;

            s ^= s >> 4 ^ s >> 5 ^ s >> 6 ^ s >> 7;
            s ^= 0x63;
            sbox[exp[ex]] = (byte) s;
        }
        for (int i = 0; i < 256; i++) {
            int s = sbox[i] & 0xff;
            // x is s times 2, so the word's bytes, from low to high, are 2s, s, s and 3s (s ^ x),
            // which is one MixColumns column.
            x = s << 1 ^ (s >>> 7) * 0x11b;
            int word = (s << 8 ^ s << 16 ^ x ^ (s ^ x) << 24) & 0xffffffff;
            table0[i] = word;
            // Each word is rotated left by 8, 16 or 24 bits, because Java masks a shift of -8 to
            // 24.
            table1[i] = word << 8 | word >>> -8;
            table2[i] = word << 16 | word >>> -16;
            table3[i] = word << 24 | word >>> -24;
        }

        // This fills successive doublings 1, 2, 4, ..., 0x80, 0x1b, 0x36. Key expansion reads only
        // indices 0 to 9.
        x = 1;
        for (int i = 0; i < 30; i++) {
            rcon[i] = x;
            x = x << 1 ^ (x >>> 7) * 0x11b;
        }

        byte[] key = "REPLACE_WITH_KEY".getBytes(StandardCharsets.US_ASCII);

        // The 44 words hold eleven four-word round keys.
        int[] ek = new int[44];
        for (int j = 0, yx = 0; yx < 16; j++, yx += 4) {
            // The index expression reduces to j. Bytes are packed little-endian, and the top byte
            // needs no mask because << 24 drops its sign bits.
            ek[j >> 2 << 2 | j & 3] = key[yx] & 0xff | (key[yx + 1] & 0xff) << 8 | (key[yx + 2] & 0xff) << 16 | key[yx + 3] << 24;
        }

        for (int k = 4; k < 44; k++) {
            int xk = ek[k - 1 >> 2 << 2 | (k - 1 & 3)];
            // On every fourth word, rotating right by 8 moves the bytes into RotWord order for
            // little-endian words. SubWord and rcon[k/4 - 1] are then applied.
            if (k % 4 == 0) {
                xk = subWord(sbox, rotateRight(xk, 8)) ^ rcon[k / 4 - 1];
            }
            ek[k >> 2 << 2 | k & 3] = ek[k - 4 >> 2 << 2 | (k - 4 & 3)] ^ xk;
        }

        // These words are XORed with the caller hash to form the first block.
        int[] dk = {0, 0, 0, 0};

        tables = new Object[] { sbox, table0, table1, table2, table3, ek, dk, null };

        locateCaller();
    }


    static final String decode(String input) {
        if (tables == null) {
            initTables();
        }

        StackTraceElement[] t = Thread.currentThread().getStackTrace();
        // The frame index chosen by locateCaller is applied to decode's own stack trace, so the
        // keystream depends on the call site.
        int key = (t[(int)tables[7]].getClassName() + t[(int)tables[7]].getMethodName()).hashCode();

        int[] dk = (int[]) tables[6];
        int h1 = (int) key ^ dk[0];
        int h2 = (int) key ^ dk[1];
        int h3 = (int) key ^ dk[2];
        int h4 = (int) key ^ dk[3];

        int[] ek = (int[]) tables[5];
        int[] table0 = (int[])tables[1];
        int[] table1 = (int[])tables[2];
        int[] table2 = (int[])tables[3];
        int[] table3 = (int[])tables[4];
        byte[] sbox =  (byte[]) tables[0];

        char[] doItToEm = input.toCharArray();

        for (int x = 0; x < doItToEm.length; x++) {
            // A new keystream block every 8 characters.
            if (x % 8 == 0) {
                // Initial key addition with ek[0..3]. The loop then runs for k = 4, 12, 20 and 28,
                // with two rounds each, followed by round nine at k = 36.
                int a1 = h1 ^ ek[0];

                int a2 = h2 ^ ek[1];
                int a3 = h3 ^ ek[2];
                int a4 = h4 ^ ek[3];
                int u1;
                int u2;
                int u3;
                int u4;
                int k = 4;

                for (; k < 36; k += 8) {
                    u1 = table0[a1 & 0xff] ^ table1[a2 >> 8 & 0xff] ^ table2[a3 >> 16 & 0xff] ^ table3[a4 >>> 24] ^ ek[k + 0];
                    u2 = table0[a2 & 0xff] ^ table1[a3 >> 8 & 0xff] ^ table2[a4 >> 16 & 0xff] ^ table3[a1 >>> 24] ^ ek[k + 1];
                    u3 = table0[a3 & 0xff] ^ table1[a4 >> 8 & 0xff] ^ table2[a1 >> 16 & 0xff] ^ table3[a2 >>> 24] ^ ek[k + 2];
                    u4 = table0[a4 & 0xff] ^ table1[a1 >> 8 & 0xff] ^ table2[a2 >> 16 & 0xff] ^ table3[a3 >>> 24] ^ ek[k + 3];
                    a1 = table0[u1 & 0xff] ^ table1[u2 >> 8 & 0xff] ^ table2[u3 >> 16 & 0xff] ^ table3[u4 >>> 24] ^ ek[k + 4];
                    a2 = table0[u2 & 0xff] ^ table1[u3 >> 8 & 0xff] ^ table2[u4 >> 16 & 0xff] ^ table3[u1 >>> 24] ^ ek[k + 5];
                    a3 = table0[u3 & 0xff] ^ table1[u4 >> 8 & 0xff] ^ table2[u1 >> 16 & 0xff] ^ table3[u2 >>> 24] ^ ek[k + 6];
                    a4 = table0[u4 & 0xff] ^ table1[u1 >> 8 & 0xff] ^ table2[u2 >> 16 & 0xff] ^ table3[u3 >>> 24] ^ ek[k + 7];
                }
                k = 36;
                u1 = table0[a1 & 0xff] ^ table1[a2 >> 8 & 0xff] ^ table2[a3 >> 16 & 0xff] ^ table3[a4 >>> 24] ^ ek[k + 0];
                u2 = table0[a2 & 0xff] ^ table1[a3 >> 8 & 0xff] ^ table2[a4 >> 16 & 0xff] ^ table3[a1 >>> 24] ^ ek[k + 1];
                u3 = table0[a3 & 0xff] ^ table1[a4 >> 8 & 0xff] ^ table2[a1 >> 16 & 0xff] ^ table3[a2 >>> 24] ^ ek[k + 2];
                u4 = table0[a4 & 0xff] ^ table1[a1 >> 8 & 0xff] ^ table2[a2 >> 16 & 0xff] ^ table3[a3 >>> 24] ^ ek[k + 3];

                // The last round uses the S-box only, with no table mixing, and adds ek[40..43].
                // Its output replaces h1 to h4, which are fed back for the next block.
                h1 = (sbox[u1 & 0xff] & 0xff) ^ (sbox[u2 >> 8 & 0xff] & 0xff) << 8 ^ (sbox[u3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[u4 >>> 24] << 24 ^ ek[k + 4];
                h2 = (sbox[u2 & 0xff] & 0xff) ^ (sbox[u3 >> 8 & 0xff] & 0xff) << 8 ^ (sbox[u4 >> 16 & 0xff] & 0xff) << 16 ^ sbox[u1 >>> 24] << 24 ^ ek[k + 5];
                h3 = (sbox[u3 & 0xff] & 0xff) ^ (sbox[u4 >> 8 & 0xff] & 0xff) << 8 ^ (sbox[u1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[u2 >>> 24] << 24 ^ ek[k + 6];
                h4 = (sbox[u4 & 0xff] & 0xff) ^ (sbox[u1 >> 8 & 0xff] & 0xff) << 8 ^ (sbox[u2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[u3 >>> 24] << 24 ^ ek[k + 7];
            }
            // Each 32-bit word covers two characters: an even position takes the high 16 bits, and
            // an odd position takes the low 16 bits, narrowed to char. Eight characters use the
            // full 128 bits. For example, x = 2 uses h2 >> 16, and x = 3 uses the low half of h2.
            switch (x % 8) {
                case 7:
                    doItToEm[x] ^= h4;
                    break;
                case 6:
                    doItToEm[x] = (char)(doItToEm[x] ^ h4 >> 16);
                    break;
                case 5:
                    doItToEm[x] ^= h3;
                    break;
                case 4:
                    doItToEm[x] = (char)(doItToEm[x] ^ h3 >> 16);
                    break;
                case 3:
                    doItToEm[x] ^= h2;
                    break;
                case 2:
                    doItToEm[x] = (char)(doItToEm[x] ^ h2 >> 16);
                    break;
                case 1:
                    doItToEm[x] ^= h1;
                    break;
                case 0:
                    doItToEm[x] = (char)(doItToEm[x] ^ h1 >> 16);
                    break;
                default:
                    break;
            }
        }
        // An empty input returns an empty string without encrypting any block.
        return new String(doItToEm);
    }

    /**
     * Stores the index of the stack frame whose class and method name hash to a fixed value;
     * that frame seeds the keystream in {@link #decode(String)}.
     */
    private static final void locateCaller() {
        // The scan starts at index 1, so frame 0 is never chosen. It returns at the first frame
        // whose name hash matches.
        try {
            StackTraceElement t[] = Thread.currentThread().getStackTrace();
            for (int ck = 1, total = t.length; ck < total; ck++) {
                StringBuilder builder = new StringBuilder();
                try {
                    builder.append(t[ck].getClassName()).append(t[ck].getMethodName());
                } catch (Exception e) {
                    // A failed name read sets index 4 and continues the scan. An Error is rethrown
                    // unless the partial name already matches.
                    tables[7] = 4;
                } catch (Error e) {
                    if (builder.toString().hashCode() != 1600576195) {
                        throw e;
                    }
                }
                if (builder.toString().hashCode() == 1600576195) {
                    tables[7] = ck;
                    return;
                }
            }
        } catch (Exception e) {
            // Any exception outside a single frame's read sets index 3.
            tables[7] = 3;
        }
    }

    private static final int subWord(byte[] sArea, int l) {
        // Replaces each of the four bytes of l through the S-box.
        return (sArea[l & 0xff] & 0xff |
                (sArea[(l >> 8) & 0xff] & 0xff) << 8 |
                (sArea[(l >> 16) & 0xff] & 0xff) << 16 |
                sArea[(l >> 24) & 0xff] << 24);
    }

    private static final int rotateRight(int l, int i1) {
        // Java masks shift counts to five bits, so for i1 = 8 the left shift is by 24.
        return l >>> i1 | l << -i1;
    }

}
