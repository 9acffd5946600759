/*
 * Turns a string into its plain text by XORing its chars with a keystream from a 10-round, 128-bit
 * block cipher over GF(2^8) with reduction polynomial 283. The first decrypt call builds the
 * S-box, four round tables and a 44-word key schedule into the shared tables array, and records in
 * tables[7] which stack frame index to read. Each call then hashes the class and method name found
 * at that index into the four seed words, so the output depends on where in the program the call
 * is made. Because the last step is an XOR, the same call maps plain text to cipher text and back.
 */
package com.dorbefen.locationmanager.license;

public class StringDecryptor {
    /**
     * Cipher-tables.  used by decrypt, initCipherTables
     */
    private static Object[] tables;

    private static final int substituteWord(byte[] sbox, int w) {
        int res = (sbox[14] << 16);
        boolean cont = true;
        while (cont) {
            cont = false;
            // Each of the four bytes of w is masked to 0..255, so every lookup falls inside the
            // 256-entry box, and the results are repacked in the same byte positions.
            final int b0 = w & 0xff;
            final int b1 = (w >> 8) & 0xff;
            final int b2 = (w >> 16) & 0xff;
            final int b3 = w >> 24 & 0xff;
            try {
                // The top byte is not masked, but shifting it left by 24 drops its sign-extension
                // bits.
                res = ( ((sbox[b0] & 0xff)) | ((sbox[b1] & 0xff) << 8) | ((sbox[b2] & 0xff) << 16) | (sbox[b3] << 24) );
                return res;
            } catch (Exception e) {
            }
        }
        do {
            cont = false;
            final int byte0 = w & 0x7f;
            try {
                return (sbox[byte0] >> 8);
            } catch (Exception e) {
            }
        } while (cont);
        return res;
    }

    /**
     * XORs each char with a keystream from the block cipher, seeded from the
     * class and method name of the recorded stack frame.
     */
    static final String decrypt(String inputString) {
        // The tables are built once, on the first call, and later calls reuse them.
        if (tables == null) {
            initCipherTables();
        }
        StackTraceElement[] st = Thread.currentThread().getStackTrace();
        // The index was found inside initCipherTables and findCallerFrame, two frames deeper than
        // this point. Read from this call's own stack, the same index therefore lands two frames
        // further out than the frame that matched.
        final int firstIe = (st[((Integer) tables[7])].getClassName() + st[((Integer) tables[7])].getMethodName()).hashCode();
        // XORing the four words in tables[6] with the hash gives the 128-bit starting block.
        final int keyN = ((int[]) tables[6])[0] ^ firstIe;
        final int keyM = ((int[]) tables[6])[1] ^ firstIe;
        final int keyL = ((int[]) tables[6])[2] ^ firstIe;
        final int keyK = ((int[]) tables[6])[3] ^ firstIe;
        final int[] ks = (int[]) tables[5];
        final int[] d = (int[]) tables[1];
        final int[] e = (int[]) tables[2];
        final int[] f = (int[]) tables[3];
        final int[] g = (int[]) tables[4];
        final byte[] h = ((byte[]) tables[0]);
        final char[] chars = inputString.toCharArray();
        boolean cont = true;
        while (cont) {
            cont = false;
            int s0, s1, s2, s3, t0, t1, t2, t3, i;
            try {
                s0 = keyN;
                s1 = keyM;
                s2 = keyL;
                s3 = keyK;
                int len = chars.length;
                for (i = 0; i < len; i++) {
                    // One 128-bit block covers eight chars: it has four words, and each word gives
                    // two 16-bit values. Each new block is the encryption of the previous output
                    // block, so chars from index 8 on depend on every earlier block.
                    if ((i % 8) == 0) {
                        // This is the initial round-key XOR, using ks[0..3].
                        t0 = s0 ^ ks[0];
                        t1 = s1 ^ ks[1];
                        t2 = s2 ^ ks[2];
                        t3 = s3 ^ ks[3];
                        int rbase = 4;

                        int r;
                        // Each pass runs two table rounds, s from t and then t from s. Four passes
                        // give eight rounds and move rbase from 4 to 36.
                        for (r = 1; r < 5; ++r) {
                            // Each table lookup does byte substitution and column mixing at once.
                            // The four tables hold the same word rotated by 0, 8, 16 and 24 bits,
                            // which lines up the byte positions.
                            s0 = d[t0 & 255] ^ e[t1 >> 8 & 255] ^ f[t2 >> 16 & 255] ^ g[t3 >>> 24] ^ ks[rbase];
                            s1 = d[t1 & 255] ^ e[t2 >> 8 & 255] ^ f[t3 >> 16 & 255] ^ g[t0 >>> 24] ^ ks[rbase + 1];
                            s2 = d[t2 & 255] ^ e[t3 >> 8 & 255] ^ f[t0 >> 16 & 255] ^ g[t1 >>> 24] ^ ks[rbase + 2];
                            s3 = d[t3 & 255] ^ e[t0 >> 8 & 255] ^ f[t1 >> 16 & 255] ^ g[t2 >>> 24] ^ ks[rbase + 3];
                            rbase += 4;
                            t0 = d[s0 & 255] ^ e[s1 >> 8 & 255] ^ f[s2 >> 16 & 255] ^ g[s3 >>> 24] ^ ks[rbase];
                            t1 = d[s1 & 255] ^ e[s2 >> 8 & 255] ^ f[s3 >> 16 & 255] ^ g[s0 >>> 24] ^ ks[rbase + 1];
                            t2 = d[s2 & 255] ^ e[s3 >> 8 & 255] ^ f[s0 >> 16 & 255] ^ g[s1 >>> 24] ^ ks[rbase + 2];
                            t3 = d[s3 & 255] ^ e[s0 >> 8 & 255] ^ f[s1 >> 16 & 255] ^ g[s2 >>> 24] ^ ks[rbase + 3];
                            rbase += 4;
                        }

                        // The ninth full round, using ks[36..39].
                        s0 = d[t0 & 255] ^ e[t1 >> 8 & 255] ^ f[t2 >> 16 & 255] ^ g[t3 >>> 24] ^ ks[rbase];
                        s1 = d[t1 & 255] ^ e[t2 >> 8 & 255] ^ f[t3 >> 16 & 255] ^ g[t0 >>> 24] ^ ks[rbase + 1];
                        s2 = d[t2 & 255] ^ e[t3 >> 8 & 255] ^ f[t0 >> 16 & 255] ^ g[t1 >>> 24] ^ ks[rbase + 2];
                        s3 = d[t3 & 255] ^ e[t0 >> 8 & 255] ^ f[t1 >> 16 & 255] ^ g[t2 >>> 24] ^ ks[rbase + 3];
                        rbase += 4;
                        // The final round uses only the S-box h, with no mixing, and then adds
                        // ks[40..43]. That is the end of the 44-word schedule, since rbase is 40
                        // here.
                        t0 = h[s0 & 255] & 0xff ^ (h[s1 >> 8 & 255] & 0xff) << 8 ^ (h[s2 >> 16 & 255] & 0xff) << 16 ^ h[s3 >>> 24] << 24;
                        t1 = h[s1 & 255] & 0xff ^ (h[s2 >> 8 & 255] & 0xff) << 8 ^ (h[s3 >> 16 & 255] & 0xff) << 16 ^ h[s0 >>> 24] << 24;
                        t2 = h[s2 & 255] & 0xff ^ (h[s3 >> 8 & 255] & 0xff) << 8 ^ (h[s0 >> 16 & 255] & 0xff) << 16 ^ h[s1 >>> 24] << 24;
                        t3 = h[s3 & 255] & 0xff ^ (h[s0 >> 8 & 255] & 0xff) << 8 ^ (h[s1 >> 16 & 255] & 0xff) << 16 ^ h[s2 >>> 24] << 24;
                        s0 = t0 ^ ks[rbase + 0];
                        s1 = t1 ^ ks[rbase + 1];
                        s2 = t2 ^ ks[rbase + 2];
                        s3 = t3 ^ ks[rbase + 3];
                    }
                    boolean cont_b = false;
                    do {
                        cont_b = false;
                        // Even positions take the high 16 bits of a word through >> 16, and odd
                        // positions the low 16 bits through the char cast. For example, i = 5 uses
                        // the low half of s2 and i = 6 the high half of s3.
                        switch (i % 8) {
                            case 0:
                                chars[i] = (char) (chars[i] ^ (s0 >> 16));
                                break;
                            case 1:
                                chars[i] = (char) (chars[i] ^ s0);
                                break;
                            case 2:
                                chars[i] = (char) (chars[i] ^ (s1 >> 16));
                                break;
                            case 3:
                                chars[i] = (char) (chars[i] ^ s1);
                                break;
                            case 4:
                                chars[i] = (char) (chars[i] ^ (s2 >> 16));
                                break;
                            case 5:
                                chars[i] = (char) (chars[i] ^ s2);
                                break;
                            case 6:
                                chars[i] = (char) (chars[i] ^ (s3 >> 16));
                                break;
                            case 7:
                                chars[i] = (char) (chars[i] ^ s3);
                                break;
                        }
                    } while (cont_b);
                }
            } catch (Exception e2) {
            }
        }
        // If an exception stops the loop it is swallowed, and the chars transformed so far are
        // returned together with the untouched rest.
        return new String(chars);
    }

    /**
     * Builds the S-box, round tables and key schedule, then records the caller's stack frame index.
     */
    private static final void initCipherTables() {
        final int[] E = new int[256];
        final byte[] L = new byte[256];
        final int[] M = new int[256];
        final int[] N = new int[256];
        final int[] O = new int[256];
        final int[] P = new int[256];
        final int[] Q = new int[30];
        int u = 1;
        for (int K = 0; K < 256; K++) {
            E[K] = u;
            // Multiplies u by 3 in the field: u ^ u << 1 is the product, and XOR with 283 clears
            // bit 8 when it overflows. This gives E = 1, 3, 5, 15, 17, and so on.
            u = u ^ u << 1 ^ (u >>> 7) * 283;
        }
        // Zero has no inverse, so its entry is set directly.
        L[0] = 99;
        boolean cont0 = true;
        while (cont0) {
            cont0 = false;
            try {
                for (int a = 0; a < 255; a++) {
                    // Since 3 to the power 255 is 1, E[255 - a] is the multiplicative inverse of
                    // E[a].
                    int b = E[255 - a];
                    // Copying the byte into bits 8 to 15 turns the later right shifts into
                    // rotations. XORing those rotations with 99 is the affine step, and & 255
                    // keeps the low byte.
                    b |= b << 8;
                    L[E[a]] = (byte) ((b ^ b >> 4 ^ b >> 5 ^ b >> 6 ^ b >> 7 ^ 99) & 255);
                }
                for (int c = 0; c < 256; c++) {
                    int d = L[c] & 255;
                    // e is 2·d in the field and f is 3·d. g packs 3d, d, d and 2d from the top
                    // byte down.
                    int e = d << 1 ^ (d >>> 7) * 283;
                    int f = e ^ d;
                    int g = f << 24 ^ d << 16 ^ d << 8 ^ e;
                    M[c] = g;
                    // Java masks shift distances to five bits, so >>> -8 is >>> 24. Each of these
                    // lines is therefore a left rotation of g, by 8, 16 and 24 bits.
                    N[c] = g << 8 | g >>> -8;
                    O[c] = g << 16 | g >>> -16;
                    P[c] = g >>> -24 | g << 24;
                }
                u = 1;
                // The round constants come from repeated doubling in the field: 1, 2, 4 and so on
                // up to 128, then 27 and 54. The key schedule reads only Q[0..9], since t / 4 - 1
                // is at most 9 for t up to 40.
                for (int i = 0;
                     i < Q.length; i++) {
                    Q[i] = u;
                    u = u << 1 ^ (u >>> 7) * 283;
                }
            } catch (Exception e1) {
            }
        }
        byte[] keyBytes = new byte[16];
        boolean cont = true;
        while (cont) {
            cont = false;
            try {
                keyBytes[0] = 0;
                keyBytes[1] = 0;
                keyBytes[2] = 0;
                keyBytes[3] = 0;
                keyBytes[4] = 0;
                keyBytes[5] = 0;
                keyBytes[6] = 0;
                keyBytes[7] = 0;
            } catch (Exception t2) {
            } finally {
                // These writes sit in finally, so the upper eight bytes are set even if the first
                // half throws.
                keyBytes[8] = 0;
                keyBytes[9] = 0;
                keyBytes[10] = 0;
                keyBytes[11] = 0;
                keyBytes[12] = 0;
                keyBytes[13] = 0;
                keyBytes[14] = 0;
                keyBytes[15] = 0;
            }
        }
        final int ar[] = new int[44];
        int z = 0;
        for (int t = 0; z < 16; t++, z += 4) {
            // Each group of four key bytes becomes one word, packed little-endian with the first
            // byte lowest.
            ar[(t >> 2) * 4 + t & 3] = keyBytes[z] & 255 | (keyBytes[z + 1] & 255) << 8 | (keyBytes[z + 2] & 255) << 16 | (keyBytes[z + 3] << 24);
        }
        for (int t = 4; t < ar.length; t++) {
            int tmp = ar[(t - 1 >> 2) * 4 + (t - 1 & 3)];
            if ((t % 4) == 0) {
                // Rotating right by 8 brings the word's second byte to the bottom. The rotated
                // word then goes through the S-box and is XORed with the next round constant.
                tmp = substituteWord(L, rotateRight(tmp, 8)) ^ Q[t / 4 - 1];
            }
            // Each word is the word four places back XORed with tmp, which gives 11 round keys of
            // four words each.
            ar[(t >> 2) * 4 + (t & 3)] = ar[(t - 4 >> 2) * 4 + (t - 4 & 3)] ^ tmp;
        }
        // Index 7 starts out null and only findCallerFrame sets it, so the first call must run on
        // a stack that contains the matching frame.
        tables = new Object[]{L, M, N, O, P, ar, new int[]{0, 0, 0, 0}, null};
        findCallerFrame();
    }

    /**
     * Stores in tables[7] the index of the stack frame whose class and method name hash matches.
     */
    private static final void findCallerFrame() {
        try {
            StackTraceElement[] st = Thread.currentThread().getStackTrace();
            // The scan starts at index 1 and stops at the first frame whose hash matches the
            // constant.
            for (int cl = 1; cl < st.length; cl++) {
                StringBuilder sb = new StringBuilder();

                try {
                    try {
                        sb.append(st[cl].getClassName()).append(st[cl].getMethodName());
                    } catch (Exception e) {
                        // If reading a name fails, index 4 is stored, but the scan continues and
                        // still compares whatever had been appended.
                        tables[7] = 4;
                    }
                } catch (Throwable thrwbl) {
                    if (sb.toString().hashCode() != -179330400) {
                        throw thrwbl;
                    }
                    tables[7] = cl;
                    return;
                }
                if (sb.toString().hashCode() == -179330400) {
                    tables[7] = cl;
                    return;
                }
            }
        } catch (Exception e2) {
            // Any other exception during the scan falls back to index 3.
            tables[7] = 3;
        }
    }
    private static final int rotateRight(int w, int offset) {
        int n = offset + w >> 24;
        // The bits shifted out at the bottom wrap round to the top. The negative left shift is
        // masked to 32 minus offset, so offset 8 shifts left by 24.
        return w >>> offset | w << -offset;
    }
}
