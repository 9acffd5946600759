/*
 * Decodes a string by XORing its chars with an AES-128 key stream seeded from fixed words and the
 * hash of one stack frame's class and method name. The first call runs initTables, which builds
 * the S-box, four round tables and 44 round key words into the shared tables array. It then calls
 * locate_caller to store a stack index in tables[7]. Every decryptString call hashes the frame at
 * that index, encrypts the 128-bit state once per eight chars, and feeds each output back as the
 * next input. Because XOR is its own inverse, the same call from the same frame both encodes and
 * decodes.
 */
package com.dorbefen.locationmanager;

public class TextDecryptorAlt {

    // 128 bit cipher key (placeholder value)
    final static private byte[] key = new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    // [0] S-box, [1..4] round tables, [5] round keys, [6] seed words, [7] index of the caller's stack frame
    private static Object[] tables;
    /**
     * The same array object becomes tables[6]; each word is XORed with the caller hash to start
     * the 128-bit state.
     */
    private final static int[] seedWords = {0, 0, 0, 0};

    /**
     * A null str throws at toCharArray, outside the try, and an empty str comes back empty without
     * any block being encrypted.
     */
    static final String decryptString(String str) {
        // Only the first call builds the tables; slot 7 is written by locate_caller at the end of
        // initTables.
        if (tables == null) {
            initTables();
        }
        // the caller's class and method name select the key stream
        StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        // The index was taken from locate_caller's stack, which is two calls deeper than this one,
        // so here it picks a frame two calls further out; an index naming initTables there names
        // decryptString's caller here. Moving this call or wrapping it in another method changes
        // the hash and every char of output.
        int callerHash = (elements[((Integer) tables[7]).intValue()].getClassName()
                + elements[((Integer) tables[7]).intValue()].getMethodName()).hashCode();
        int[] seed = (int[]) tables[6];
        int v0 = callerHash ^ seed[0];
        int v1 = callerHash ^ seed[1];
        int v2 = callerHash ^ seed[2];
        int v3 = callerHash ^ seed[3];
        int[] roundKeys = (int[]) tables[5];
        int[] table0 = (int[]) tables[1];
        int[] table1 = (int[]) tables[2];
        int[] table2 = (int[]) tables[3];
        int[] table3 = (int[]) tables[4];
        byte[] sbox = (byte[]) tables[0];
        char ret[] = str.toCharArray();
        try {
            for (int i = 0; i < ret.length; i++) {
                // One 128-bit block gives eight 16-bit chars, so a fresh block is made at
                // positions 0, 8, 16 and so on.
                if (i % 8 == 0) {
                    // encrypt the current state to get the next eight key stream chars
                    int w0 = v0 ^ roundKeys[0];
                    int w1 = v1 ^ roundKeys[1];
                    int w2 = v2 ^ roundKeys[2];
                    int w3 = roundKeys[3] ^ v3;
                    int b1;
                    // Each pass runs two rounds, with b1 at 4, 12, 20 and 28, so eight rounds
                    // leave b1 at 36; the round below takes keys 36 to 39 and the final one keys
                    // 40 to 43, ten rounds in total.
                    for (b1 = 4; b1 < 36; b1 += 4) {
                        // Each output word draws its low byte from its own column and its higher
                        // bytes from the following columns, which is ShiftRows folded into the
                        // lookups; >>> 24 is already 0 to 255, but >> needs & 0xff to clear sign
                        // bits.
                        int t0 = table0[w0 & 0xff] ^ table1[(w1 >> 8) & 0xff] ^ table2[(w2 >> 16) & 0xff] ^ table3[w3 >>> 24] ^ roundKeys[b1];
                        int t1 = table0[w1 & 0xff] ^ table1[(w2 >> 8) & 0xff] ^ table2[(w3 >> 16) & 0xff] ^ table3[w0 >>> 24] ^ roundKeys[b1 + 1];
                        int t2 = table0[w2 & 0xff] ^ table1[(w3 >> 8) & 0xff] ^ table2[(w0 >> 16) & 0xff] ^ table3[w1 >>> 24] ^ roundKeys[b1 + 2];
                        int t3 = table0[w3 & 0xff] ^ table1[(w0 >> 8) & 0xff] ^ table2[(w1 >> 16) & 0xff] ^ table3[w2 >>> 24] ^ roundKeys[b1 + 3];
                        b1 += 4;
                        w0 = table0[t0 & 0xff] ^ table1[(t1 >> 8) & 0xff] ^ table2[(t2 >> 16) & 0xff] ^ table3[t3 >>> 24] ^ roundKeys[b1];
                        w1 = table0[t1 & 0xff] ^ table1[(t2 >> 8) & 0xff] ^ table2[(t3 >> 16) & 0xff] ^ table3[t0 >>> 24] ^ roundKeys[b1 + 1];
                        w2 = table0[t2 & 0xff] ^ table1[(t3 >> 8) & 0xff] ^ table2[(t0 >> 16) & 0xff] ^ table3[t1 >>> 24] ^ roundKeys[b1 + 2];
                        w3 = table0[t3 & 0xff] ^ table1[(t0 >> 8) & 0xff] ^ table2[(t1 >> 16) & 0xff] ^ table3[t2 >>> 24] ^ roundKeys[b1 + 3];
                    }
                    int t0 = table0[w0 & 0xff] ^ table1[(w1 >> 8) & 0xff] ^ table2[(w2 >> 16) & 0xff] ^ table3[w3 >>> 24] ^ roundKeys[b1];
                    int t1 = table0[w1 & 0xff] ^ table1[(w2 >> 8) & 0xff] ^ table2[(w3 >> 16) & 0xff] ^ table3[w0 >>> 24] ^ roundKeys[b1 + 1];
                    int t2 = table0[w2 & 0xff] ^ table1[(w3 >> 8) & 0xff] ^ table2[(w0 >> 16) & 0xff] ^ table3[w1 >>> 24] ^ roundKeys[b1 + 2];
                    int t3 = table0[w3 & 0xff] ^ table1[(w0 >> 8) & 0xff] ^ table2[(w1 >> 16) & 0xff] ^ table3[w2 >>> 24] ^ roundKeys[b1 + 3];
                    // b1 is 36 here, so last is 40 and the final round uses the last four of the
                    // 44 round key words.
                    int last = b1 + 4;
                    // final round uses the plain S-box
                    v0 = roundKeys[last] ^ ((sbox[t0 & 0xff] & 0xff) ^ ((sbox[(t1 >> 8) & 0xff] & 0xff) << 8) ^ ((sbox[(t2 >> 16) & 0xff] & 0xff) << 16) ^ (sbox[t3 >>> 24] << 24));
                    // Shifting by 24 drops the sign bits of the unmasked top byte, while the lower
                    // bytes need & 0xff. Each new state word is key stream and also the next
                    // block's input, so each block depends on all earlier ones.
                    v1 = roundKeys[last + 1] ^ ((sbox[t1 & 0xff] & 0xff) ^ ((sbox[(t2 >> 8) & 0xff] & 0xff) << 8) ^ ((sbox[(t3 >> 16) & 0xff] & 0xff) << 16) ^ (sbox[t0 >>> 24] << 24));
                    v2 = roundKeys[last + 2] ^ ((sbox[t2 & 0xff] & 0xff) ^ ((sbox[(t3 >> 8) & 0xff] & 0xff) << 8) ^ ((sbox[(t0 >> 16) & 0xff] & 0xff) << 16) ^ (sbox[t1 >>> 24] << 24));
                    v3 = roundKeys[last + 3] ^ ((sbox[t3 & 0xff] & 0xff) ^ ((sbox[(t0 >> 8) & 0xff] & 0xff) << 8) ^ ((sbox[(t1 >> 16) & 0xff] & 0xff) << 16) ^ (sbox[t2 >>> 24] << 24));
                }
                // each state word covers two chars: high half, then low half
                switch (i % 8) {
                    // Even positions use >> 16 and the char cast to take a word's high half, and
                    // odd positions use ^=, whose narrowing keeps the low half; with v1 =
                    // 0x0A0B0C0D, char 2 is XORed with 0x0A0B and char 3 with 0x0C0D.
                    case 0:
                        ret[i] = (char) ((v0 >> 16) ^ ret[i]);
                        break;
                    case 1:
                        ret[i] ^= v0;
                        break;
                    case 2:
                        ret[i] = (char) ((v1 >> 16) ^ ret[i]);
                        break;
                    case 3:
                        ret[i] ^= v1;
                        break;
                    case 4:
                        ret[i] = (char) ((v2 >> 16) ^ ret[i]);
                        break;
                    case 5:
                        ret[i] ^= v2;
                        break;
                    case 6:
                        ret[i] = (char) ((v3 >> 16) ^ ret[i]);
                        break;
                    case 7:
                        ret[i] ^= v3;
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            // stop and return the chars processed so far
        }
        return new String(ret);
    }

    // stores the stack index of the frame whose class and method name hash to the marker value
    private static final void locate_caller() {
        // From index 1 upward, hashes className + methodName of each frame and records the first
        // index that equals the constant; with no match and no exception, tables[7] stays null.
        try {
            StackTraceElement elements[] = Thread.currentThread().getStackTrace();
            for (int i = 1, argsLen = elements.length; i < argsLen; i++) {
                StringBuilder sb = new StringBuilder();
                try {
                    sb.append(elements[i].getClassName())
                        .append(elements[i].getMethodName());
                } catch (Exception e) {
                    // Only a default of 4; the loop continues and a later match replaces it.
                    tables[7] = 4;
                } catch (Error e) {
                    // An Error is rethrown unless the partly built text already hashes to the
                    // constant, and then this frame's index is kept.
                    if (sb.toString().hashCode() != -1801710387) {
                        throw e;
                    }
                    tables[7] = i;
                    return;
                }
                if (sb.toString().hashCode() == -1801710387) {
                    tables[7] = i;
                    return;
                }
            }
        } catch (Exception ex) {
            // If getStackTrace or the loop itself throws, the index becomes 3.
            tables[7] = 3;
        }
    }

    //********************************************************* A E S ********************************************************************************

    private static final int
        rotateRight(final int x, final int n)
    {
        // Shift counts are masked to five bits, so << -n is << (32 - n); for n = 8 the result is x
        // >>> 8 | x << 24.
        return x >>> n | x << -n;
    }

    /**
     * Replaces each byte of x with its table entry, each result staying in its byte position. The
     * table from initTables has 256 entries and each index is masked to 0 to 255, so the first try
     * returns.
     */
    private static final int
        substituteWord(final byte[] consts,
                       final int x) {
        int d = consts[14] << 16;
        try {
            int low = (consts[x & 0xff] & 0xff)
                    | ((consts[(x >> 8) & 0xff] & 0xff) << 8)
                    | ((consts[(x >> 16) & 0xff] & 0xff) << 16);
            // << 24 pushes out the sign-extended bits of the top byte, so no mask is needed there.
            d = (consts[(x >> 24) & 0xff] << 24) | low;
            return d;
        } catch (Exception e) {
        }
        try {
            return consts[x & 0x7f] >> 8;
        } catch (Exception e) {
        }
        return d;
    }

    // builds the tables; its own stack frame is found by locate_caller through the hash of its name
    private static final void initTables() {
        // The arrays stay local until the end, so tables is never seen half built.
        int[] intArr = new int[256];
        byte[] byteArr = new byte[256];
        int[] intArr2 = new int[256];
        int[] intArr3 = new int[256];
        int[] intArr4 = new int[256];
        int[] intArr5 = new int[256];
        int[] intArr6 = new int[30];

        // powers of 3 in GF(2^8)
        int intk = 1;
        for (int n = 0; n < 256; n++) {
            intArr[n] = intk;
            // Multiplies by 3 in GF(2^8) as intk ^ (intk << 1), XORing in 283 (0x11B) when bit 7
            // was set to reduce below 256; the values begin 1, 3, 5, 15.
            intk ^= intk << 1 ^ (intk >>> 7) * 283;
        }

        // The S-box substitution table
        byteArr[0x00] = 'c';
        // Zero has no inverse, so its entry was set above to 'c', which is 99 or 0x63, the affine
        // constant by itself.
        try {
            for (int n = 0; n < 255; n++) {
                // 3 has order 255, so 3^(255-n) is the inverse of 3^n; for n = 0 it reads
                // intArr[255], which equals 1.
                int inti = intArr[255 - n];
                // Repeating the byte in bits 8 to 15 turns each right shift into an 8-bit rotation
                // once the byte cast keeps only the low bits.
                int intl = inti | inti << 8;
                byteArr[intArr[n]] = (byte) (intl ^ (intl >> 4 ^ intl >> 5 ^ intl >> 6 ^ intl >> 7) ^ 0x63);
            }

            // Fill the lookup tables
            for (int n = 0; n < 256; n++) {
                int t = byteArr[n] & 0xff;
                int doubled = t << 1 ^ (t >>> 7) * 283;
                // Builds the MixColumns column for value t, low byte first, as 2t, t, t, 3t; t = 2
                // gives 0x06020204.
                int x = (t << 8 ^ ((t ^ doubled) << 24 ^ t << 16) ^ doubled) & ~0;
                intArr2[n] = x;
                // The next tables hold this word rotated left by 8, 16 and 24; x >>> -8 is x >>>
                // 24 after shift masking.
                intArr3[n] = x << 8 | x >>> -8;
                intArr4[n] = x << 16 | x >>> -16;
                intArr5[n] = x >>> -24 | x << 24;
            }

            //the round constants
            int k = 1;
            // The constants double in GF(2^8) from 1; only entries 0 to 9 are used, since w / 4 -
            // 1 runs from 0 to 9.
            for (int l0 = 0; l0 < 30; l0++) {
                intArr6[l0] = k;
                k = (k >>> 7) * 283 ^ k << 1;
            }
        } catch (Exception e) {
            // go on with the tables built so far
        }

        // key expansion into 44 round key words
        int[] roundKeys = new int[44];
        try {
            for (int word = 0, pos = 0; pos < 16; pos += 4, word++) {
                // Four key bytes make one little-endian word, key[pos] lowest; by precedence the
                // index is ((word >> 2) * 4 + word) & 3, which equals word for 0 to 3.
                roundKeys[(word >> 2) * 4 + word & 3] = key[pos] & 0xff | (key[pos + 1] & 0xff) << 8
                        | (key[pos + 2] & 0xff) << 16 | key[pos + 3] << 24;
            }
        } catch (Exception e) {
            // go on with the expansion
        }
        try {
            for (int w = 4; w < 44; w++) {
                int temp = roundKeys[(w - 1 >> 2) * 4 + (w - 1 & 3)];
                if (w % 4 == 0) {
                    // Rotating a little-endian word right by 8 moves its lowest byte to the top,
                    // the AES word rotation; the S-box and the round constant for this group
                    // follow.
                    temp = substituteWord(byteArr, rotateRight(temp, 8)) ^ intArr6[w / 4 - 1];
                }
                // (w >> 2) * 4 + (w & 3) is just w, so each word is the previous word XORed with
                // the one four back.
                roundKeys[(w >> 2) * 4 + (w & 3)] = temp ^ roundKeys[(w - 4 >> 2) * 4 + (w - 4 & 3)];
            }
        } catch (Exception e) {
            // keep the round keys expanded so far
        }

        // tables is set only after every array is filled, and before locate_caller, which writes
        // its slot 7.
        tables = new Object[8];
        tables[0] = byteArr;
        tables[1] = intArr2;
        tables[2] = intArr3;
        tables[3] = intArr4;
        tables[4] = intArr5;
        tables[5] = roundKeys;
        tables[6] = seedWords;
        locate_caller();
    }

}
