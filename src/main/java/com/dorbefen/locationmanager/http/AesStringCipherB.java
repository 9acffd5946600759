/*
 * Maps a string to one of equal length by XOR-ing its chars with a keystream, so running the
 * result through again with the same seed restores the input. On the first call, initTables fills
 * a private shared array with an S-box, four round tables, a key schedule and a key block, and
 * resolveCallerIndex then records which stack frame supplies the seed. Each call hashes that
 * frame's class and method name into a starting block, which ten table-driven rounds encrypt again
 * and again. Each resulting block covers eight chars. The frame hash it looks for differs from the
 * one in AesStringCipherA.
 */
package com.dorbefen.locationmanager.http;

public class AesStringCipherB {
    /**
     * Slots: 0 S-box, 1 to 4 round tables, 5 schedule of 44 words, 6 four key words, 7 boxed stack
     * index. The array stays null until decrypt first runs.
     */
    private static Object[] cipherState;
    /**
     * Substitutes every byte of x through the S-box while leaving each byte in its position.
     */
    private static final int subWord(byte[] sbox, int x) {
        int result = sbox[14] << 16;
        try {
            result = sbox[x&0xff]&0xff | (sbox[(x>>8)&0xff]&0xff)<<8 | (sbox[(x>>16)&0xff]&0xff)<<16 | sbox[(x>>24)&0xff]<<24;
            return result;
        } catch (Exception e) {}
        try {
            return sbox[x&0x7f]>>8;
        } catch (Exception e) {}
        return result;
    }
    /**
     * Decodes a string by XOR-ing it with an AES-round keystream seeded from the calling method.
     */
    static final String decrypt(String string) {
        // Setup runs on the first call that still sees the shared array unset.
        if (cipherState == null) {
            initTables();
        }
        StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        // Class name plus method name of the frame at the stored index; a call placed in a
        // different method or class therefore gets a different seed and a different result.
        String caller = elements[(Integer) cipherState[7]].getClassName() + elements[(Integer) cipherState[7]].getMethodName();
        int seed = caller.hashCode();
        int[] key = (int[]) cipherState[6];
        // The seed is XOR-ed into each of the four stored key words to form the 128-bit block that
        // gets encrypted.
        int key0 = seed ^ key[0];
        int key1 = seed ^ key[1];
        int key2 = seed ^ key[2];
        int key3 = seed ^ key[3];
        // Words 4 to 35 of the schedule serve the eight rounds inside the while loop; the last two
        // rounds use 36 to 39 and 40 to 43.
        int    j = 36;
        int[]  k = (int[]) cipherState[5];
        int t0, t1, t2, t3, a, b, c, d, l, i;
        int[] t4 = (int[]) cipherState[1];
        int[] t5 = (int[]) cipherState[2];
        int[] t6 = (int[]) cipherState[3];
        int[] t7 = (int[]) cipherState[4];
        byte[] sbox = (byte[]) cipherState[0];
        char[] chars = string.toCharArray();
        int length = chars.length;
        for (i = 0; i < length; i++) {
            // Should a lookup throw during a block refresh, the loop ends and every char from that
            // index onward stays as it was.
            try {
                // At chars 0, 8, 16 and so on, the current block is encrypted in place, so each
                // group of eight chars uses the next block in the chain; the first block is
                // encrypted before any char uses it.
                if (i % 8 == 0) {
                    t0 = key0 ^ k[0];
                    t1 = key1 ^ k[1];
                    t2 = key2 ^ k[2];
                    t3 = key3 ^ k[3];
                    l = 4;
                    while (l < j) {
                        // Every word of the new state combines one byte from each old word through
                        // the four rotated tables plus one schedule word; a pass runs two rounds,
                        // so l goes 4, 12, 20, 28, 36.
                        a = t4[t0 & 0xFF] ^ t5[(t1 >> 8) & 0xFF] ^ t6[(t2 >> 16) & 0xFF] ^ t7[(t3 >>> 24)] ^ k[l];
                        b = t4[t1 & 0xFF] ^ t5[(t2 >> 8) & 0xFF] ^ t6[(t3 >> 16) & 0xFF] ^ t7[(t0 >>> 24)] ^ k[l + 1];
                        c = t4[t2 & 0xFF] ^ t5[(t3 >> 8) & 0xFF] ^ t6[(t0 >> 16) & 0xFF] ^ t7[(t1 >>> 24)] ^ k[l + 2];
                        d = t4[t3 & 0xFF] ^ t5[(t0 >> 8) & 0xFF] ^ t6[(t1 >> 16) & 0xFF] ^ t7[(t2 >>> 24)] ^ k[l + 3];
                        l = (l + 4);
                        t0 = t4[a & 0xFF] ^ t5[(b >> 8) & 0xFF] ^ t6[(c >> 16) & 0xFF] ^ t7[(d >>> 24)] ^ k[l];
                        t1 = t4[b & 0xFF] ^ t5[(c >> 8) & 0xFF] ^ t6[(d >> 16) & 0xFF] ^ t7[(a >>> 24)] ^ k[l + 1];
                        t2 = t4[c & 0xFF] ^ t5[(d >> 8) & 0xFF] ^ t6[(a >> 16) & 0xFF] ^ t7[(b >>> 24)] ^ k[l + 2];
                        t3 = t4[d & 0xFF] ^ t5[(a >> 8) & 0xFF] ^ t6[(b >> 16) & 0xFF] ^ t7[(c >>> 24)] ^ k[l + 3];
                        l = (l + 4);
                    }
                    // Round nine uses words 36 to 39; round ten swaps the tables for plain S-box
                    // bytes and adds words 40 to 43.
                    a = t4[t0 & 0xFF] ^ t5[(t1 >> 8) & 0xFF] ^ t6[(t2 >> 16) & 0xFF] ^ t7[(t3 >>> 24)] ^ k[l];
                    b = t4[t1 & 0xFF] ^ t5[(t2 >> 8) & 0xFF] ^ t6[(t3 >> 16) & 0xFF] ^ t7[(t0 >>> 24)] ^ k[l + 1];
                    c = t4[t2 & 0xFF] ^ t5[(t3 >> 8) & 0xFF] ^ t6[(t0 >> 16) & 0xFF] ^ t7[(t1 >>> 24)] ^ k[l + 2];
                    d = t4[t3 & 0xFF] ^ t5[(t0 >> 8) & 0xFF] ^ t6[(t1 >> 16) & 0xFF] ^ t7[(t2 >>> 24)] ^ k[l + 3];
                    l += 4;
                    // Shifting the top byte left by 24 drops its sign-extension bits, so it needs
                    // no mask.
                    key0 = (sbox[a & 0xFF] & 0xFF) ^ ((sbox[(b >> 8) & 0xFF] & 0xFF) << 8) ^ ((sbox[(c >> 16) & 0xFF] & 0xFF) << 16) ^ (sbox[(d >>> 24)] << 24) ^ k[l + 0];
                    key1 = (sbox[b & 0xFF] & 0xFF) ^ ((sbox[(c >> 8) & 0xFF] & 0xFF) << 8) ^ ((sbox[(d >> 16) & 0xFF] & 0xFF) << 16) ^ (sbox[(a >>> 24)] << 24) ^ k[l + 1];
                    key2 = (sbox[c & 0xFF] & 0xFF) ^ ((sbox[(d >> 8) & 0xFF] & 0xFF) << 8) ^ ((sbox[(a >> 16) & 0xFF] & 0xFF) << 16) ^ (sbox[(b >>> 24)] << 24) ^ k[l + 2];
                    key3 = (sbox[d & 0xFF] & 0xFF) ^ ((sbox[(a >> 8) & 0xFF] & 0xFF) << 8) ^ ((sbox[(b >> 16) & 0xFF] & 0xFF) << 16) ^ (sbox[(c >>> 24)] << 24) ^ k[l + 3];
                }
            } catch( Exception e ) { break; }
            try {
                // Even positions take bits 16 to 31 of a key word, odd positions bits 0 to 15
                // through the char cast; for instance i = 13 gives 13 % 8 = 5, the low half of
                // key2.
                switch (i % 8) {
                    case 0:
                        chars[i] = (char) (chars[i] ^ (key0 >> 16));
                        continue;
                    case 1:
                        chars[i] = (char) (chars[i] ^ (key0));
                        continue;
                    case 2:
                        chars[i] = (char) (chars[i] ^ (key1 >> 16));
                        continue;
                    case 3:
                        chars[i] = (char) (chars[i] ^ (key1));
                        continue;
                    case 4:
                        chars[i] = (char) (chars[i] ^ (key2 >> 16));
                        continue;
                    case 5:
                        chars[i] = (char) (chars[i] ^ (key2));
                        continue;
                    case 6:
                        chars[i] = (char) (chars[i] ^ (key3 >> 16));
                        continue;
                    case 7:
                        chars[i] = (char) (chars[i] ^ (key3));
                        continue;
                }
            } catch( Exception e ) {}
        }
        return new String(chars);
    }
    private static final void initTables() {
        int t;
        int i=0,a1=1;
        int[] exp = new int[256], c3 = new int[256], c4 = new int[256],
                c5 = new int[256], c6 = new int[256], rcon = new int[30];
        byte[] sbox = new byte[256];

        // Generate exp tables.
        for (;i<256;i++) {
            // exp[i] equals 3 raised to i in GF(2^8): a1 is XOR-ed with its double, reduced by
            // 0x11b when bit 7 was set, yielding 1, 3, 5, 15 onward.
            exp[i] = a1;
            a1 ^= (a1<<1) ^ (a1>>>7)*0x11b;
        }
        // Zero has no inverse, so its entry is assigned the value the affine step yields for zero.
        sbox[0] = 0x63;
        try {
            for (i=0; i<255; i++) {
                // Because 3 to the 255th is 1, exp[255 - i] inverts exp[i]; duplicating the byte
                // into bits 8 to 15 turns the right shifts into rotations, and the cast keeps the
                // low byte.
                t = exp[255-i];
                t |= t << 8;
                t ^= (t>>4) ^ (t>>5) ^ (t>>6) ^ (t>>7) ^ 0x63;
                sbox[exp[i]] = (byte)t;
            }
            for (i=0; i<256; i++) {
                a1 = sbox[i] &0xFF;

                // Builds a word with 2s, s, s, 3s from the low byte upward, s being the S-box
                // output and 2s, 3s GF(2^8) multiples; the other three tables store this word
                // rotated left by 8, 16 and 24 bits.
                t = (a1 << 8) ^ (a1<<16) ^ ((a1^(a1<<1)^(a1>>>7)*0x11b) << 24) ^ ((a1<<1)^(a1>>>7)*0x11b);
                t &= (0xFFFFFFFF);
                c3[i] = t;
                c4[i] = t << 8 | t >>> (32-8);
                c5[i] = t << 16 | t >>> (32-16);
                c6[i] = t << 24 | t >>> (32-24);
            }
            // Each round constant doubles the previous one in GF(2^8), starting at 1. Only entries
            // 0 to 9 are read.
            t = 1;
            for (i=0; i<30; i++) {
                rcon[i] = t;
                t = t << 1 ^ (t >>> 7) * 0x11b;
            }
        } catch( Exception e ) {}
        // Sixteen bytes of key, combined four at a time in little-endian order into schedule words
        // 0 to 3.
        byte[] tmpBytes = new byte[16];
        try {
            tmpBytes[0] = (byte)(0x00);
            tmpBytes[1] = (byte)(0x00);
            tmpBytes[2] = (byte)(0x00);
            tmpBytes[3] = (byte)(0x00);
            tmpBytes[4] = (byte)(0x00);
            tmpBytes[5] = (byte)(0x00);
            tmpBytes[6] = (byte)(0x00);
            tmpBytes[7] = (byte)(0x00);
        } catch (Exception e) {} finally {
            tmpBytes[8] = (byte)(0x00);
            tmpBytes[9] = (byte)(0x00);
            tmpBytes[10] = (byte)(0x00);
            tmpBytes[11] = (byte)(0x00);
            tmpBytes[12] = (byte)(0x00);
            tmpBytes[13] = (byte)(0x00);
            tmpBytes[14] = (byte)(0x00);
            tmpBytes[15] = (byte)(0x00);
        }
        // rounded is 4 * (NUM_ROUNDS+1)
        int l = 44;
        // 44 words: four for the initial key add and four for every one of ten rounds. (idx >> 2)
        // * 4 + (idx & 0x3) is just idx.
        int[] k2 = new int[l];
        try {
            for (int idx = 0, pos = 0; pos < tmpBytes.length; ) {
                k2[(idx >> 2) * 4 + (idx & 0x3)] = (tmpBytes[pos++] & 0xFF) | ((tmpBytes[pos++] & 0xFF) << 8) | ((tmpBytes[pos++] & 0xFF) << 16) | (tmpBytes[pos++] << 24);
                idx++;
            }
        } catch( Exception e ) {}
        try {
            // A word is the word four positions back XOR-ed with its predecessor; at each multiple
            // of four the predecessor is first rotated, substituted and XOR-ed with rcon[l0 / 4 -
            // 1], e.g. rcon[2] when l0 = 12.
            for (int l0 = 4, i0; l0 < l; l0++) {
                i0 = ((l0 - 1) >> 2) * 4 + ((l0 - 1) & 0x3);
                t = k2[i0];
                if (l0 % 4 == 0) {
                    // subWord(rotate(temp, 8)) ^ rcon[idx/4-1]
                    t = subWord(sbox, rotate(t, 8)) ^ rcon[l0 / 4 - 1];
                }
                k2[(l0 >> 2) * 4 + (l0 & 0x3)] = t ^ k2[(l0 - 4 >> 2) * 4 + (l0 - 4 & 0x3)];
            }
        } catch( Exception e ) {}
        // The array must exist before resolveCallerIndex runs, since that method stores into slot
        // 7.
        cipherState = new Object[]{sbox, c3, c4, c5, c6, k2, new int[] {0, 0, 0, 0}, null};
        resolveCallerIndex();
    }
    /**
     * Right rotation by n; only the low five bits of a Java shift count are used, so x << -8
     * shifts left by 24.
     */
    private static final int rotate(int x, int n) {
        return x >>> n | x << -n;
    }
    /**
     * Stores the stack depth of the frame whose class and method name hash to the expected value.
     */
    private static final void resolveCallerIndex() {
        try {
            StackTraceElement[] elements = Thread.currentThread().getStackTrace();
            // Starts at 1, skipping the getStackTrace frame. The index is found on this deeper
            // setup stack and decrypt reuses it unchanged on its own stack.
            for (int idx=1, l=elements.length; idx<l; idx++) {
                StringBuilder sb = new StringBuilder();
                try {
                    sb.append(elements[idx].getClassName()).append(elements[idx].getMethodName());
                } catch (Exception e) {
                    // An unreadable frame stores 4 without ending the search, so a later match
                    // still replaces it.
                    cipherState[7] = 4;
                } catch (Throwable e) {
                    // Any Error is rethrown unless the name built so far matches; the outer
                    // handler catches only Exception, so the Error escapes through initTables and
                    // decrypt.
                    if (sb.toString().hashCode() != -1630806624) {
                        throw e;
                    }
                    cipherState[7] = idx;
                    return;
                }
                // The search stops at the first frame that matches. If none matches and nothing is
                // thrown, slot 7 is left null.
                if (sb.toString().hashCode() == -1630806624) {
                    cipherState[7] = idx;
                    return;
                }
            }
        } catch( Exception e1 ) {
            // Any Exception outside the per-frame handlers sets the index to 3.
            cipherState[7] = 3;
        }
    }
}
