/*
 * Decodes strings by XORing each character with a key stream made by repeatedly AES-128 encrypting
 * a 128-bit state, so the same call also encodes. On first use, initTables builds the S-box, four
 * T-tables and the expanded round keys, stores them in the shared static tables array, and then
 * has findCallerFrame record a stack depth in slot 7. Each decrypt call hashes the class and
 * method name of the frame at that depth and mixes the hash into the starting state. The key
 * stream therefore depends on where the call is made from.
 */
package com.dorbefen.locationmanager.event;

public class StringDecryptor {
    /**
     * 0: S-box, 1-4: encryption T-tables, 5: expanded round keys,
     * 6: initial counter words, 7: stack depth of the frame used to seed the key stream.
     */
    private static Object[] tables;

    static final String decrypt(String s) {
        // Tables are built lazily, so the first call pays for table construction and the frame
        // search.
        if (tables == null) {
            initTables();
        }
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // The key stream is seeded with the class and method name of the frame at the recorded depth
        int callerHash = (stackTrace[((Integer) tables[7]).intValue()].getClassName()
                + stackTrace[((Integer) tables[7]).intValue()].getMethodName()).hashCode();
        int[] nonce = (int[]) tables[6];
        // Each of the four state words starts as the same caller hash mixed with its own nonce
        // word.
        int state0 = callerHash ^ nonce[0];
        int state1 = callerHash ^ nonce[1];
        int state2 = callerHash ^ nonce[2];
        int state3 = callerHash ^ nonce[3];
        int[] roundKeys = (int[]) tables[5];
        int[] t0 = (int[]) tables[1];
        int[] t1 = (int[]) tables[2];
        int[] t2 = (int[]) tables[3];
        int[] t3 = (int[]) tables[4];
        byte[] sbox = (byte[]) tables[0];
        char[] chars = s.toCharArray();
        for (int pos = 0; pos < chars.length; pos++) {
            // One 128-bit block yields eight 16-bit key characters, so a fresh block is made at
            // positions 0, 8, 16 and so on. The new state is the encryption of the previous state.
            // An empty string computes no block and comes back empty.
            if (pos % 8 == 0) {
                // Encrypt the current state with AES-128 to get the next key stream block
                int a0 = state0 ^ roundKeys[0];
                int a1 = state1 ^ roundKeys[1];
                int a2 = state2 ^ roundKeys[2];
                int a3 = roundKeys[3] ^ state3;
                int k;
                // k takes the values 4, 12, 20 and 28, and each pass does two rounds. That makes
                // eight rounds using round keys 4 to 35. The block after the loop does round nine
                // with k = 36, and the final round uses keys 40 to 43.
                for (k = 4; k < 36; k += 4) {
                    // Each T-table lookup combines SubBytes and MixColumns for one byte. Taking
                    // byte 0 from one word, byte 1 from the next, and so on, performs ShiftRows.
                    int b0 = t0[a0 & 0xff] ^ t1[a1 >> 8 & 0xff] ^ t2[a2 >> 16 & 0xff] ^ t3[a3 >>> 24]
                            ^ roundKeys[k];
                    int b1 = t0[a1 & 0xff] ^ t1[a2 >> 8 & 0xff] ^ t2[a3 >> 16 & 0xff] ^ t3[a0 >>> 24]
                            ^ roundKeys[k + 1];
                    int b2 = t0[a2 & 0xff] ^ t1[a3 >> 8 & 0xff] ^ t2[a0 >> 16 & 0xff] ^ t3[a1 >>> 24]
                            ^ roundKeys[k + 2];
                    int b3 = t0[a3 & 0xff] ^ t1[a0 >> 8 & 0xff] ^ t2[a1 >> 16 & 0xff] ^ t3[a2 >>> 24]
                            ^ roundKeys[k + 3];
                    k += 4;
                    a0 = t0[b0 & 0xff] ^ t1[b1 >> 8 & 0xff] ^ t2[b2 >> 16 & 0xff] ^ t3[b3 >>> 24]
                            ^ roundKeys[k];
                    a1 = t0[b1 & 0xff] ^ t1[b2 >> 8 & 0xff] ^ t2[b3 >> 16 & 0xff] ^ t3[b0 >>> 24]
                            ^ roundKeys[k + 1];
                    a2 = t0[b2 & 0xff] ^ t1[b3 >> 8 & 0xff] ^ t2[b0 >> 16 & 0xff] ^ t3[b1 >>> 24]
                            ^ roundKeys[k + 2];
                    a3 = t0[b3 & 0xff] ^ t1[b0 >> 8 & 0xff] ^ t2[b1 >> 16 & 0xff] ^ t3[b2 >>> 24]
                            ^ roundKeys[k + 3];
                }
                int b0 = t0[a0 & 0xff] ^ t1[a1 >> 8 & 0xff] ^ t2[a2 >> 16 & 0xff] ^ t3[a3 >>> 24]
                        ^ roundKeys[k];
                int b1 = t0[a1 & 0xff] ^ t1[a2 >> 8 & 0xff] ^ t2[a3 >> 16 & 0xff] ^ t3[a0 >>> 24]
                        ^ roundKeys[k + 1];
                int b2 = t0[a2 & 0xff] ^ t1[a3 >> 8 & 0xff] ^ t2[a0 >> 16 & 0xff] ^ t3[a1 >>> 24]
                        ^ roundKeys[k + 2];
                int b3 = t0[a3 & 0xff] ^ t1[a0 >> 8 & 0xff] ^ t2[a1 >> 16 & 0xff] ^ t3[a2 >>> 24]
                        ^ roundKeys[k + 3];
                // Final round: S-box substitution without MixColumns
                int last = k + 4;
                // The top byte needs no 0xff mask, because shifting the sign-extended byte left by
                // 24 discards its sign bits.
                int word0 = sbox[b0 & 0xff] & 0xff ^ (sbox[b1 >> 8 & 0xff] & 0xff) << 8
                        ^ (sbox[b2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[b3 >>> 24] << 24;
                state0 = roundKeys[last + 0] ^ word0;
                int word1 = sbox[b1 & 0xff] & 0xff ^ (sbox[b2 >> 8 & 0xff] & 0xff) << 8
                        ^ (sbox[b3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[b0 >>> 24] << 24;
                state1 = roundKeys[last + 1] ^ word1;
                int word2 = sbox[b2 & 0xff] & 0xff ^ (sbox[b3 >> 8 & 0xff] & 0xff) << 8
                        ^ (sbox[b0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[b1 >>> 24] << 24;
                state2 = roundKeys[last + 2] ^ word2;
                int word3 = sbox[b3 & 0xff] & 0xff ^ (sbox[b0 >> 8 & 0xff] & 0xff) << 8
                        ^ (sbox[b1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[b2 >>> 24] << 24;
                state3 = roundKeys[last + 3] ^ word3;
            }
            // Each 32-bit state word supplies two characters of key stream
            switch (pos % 8) {
                case 0:
                    // High half goes to even positions and low half to odd ones. With state0 =
                    // 0x12345678, pos 0 is XORed with 0x1234 and pos 1 with 0x5678, since the char
                    // conversion keeps only 16 bits.
                    chars[pos] = (char) (state0 >> 16 ^ chars[pos]);
                    break;
                case 1:
                    chars[pos] ^= state0;
                    break;
                case 2:
                    chars[pos] = (char) (state1 >> 16 ^ chars[pos]);
                    break;
                case 3:
                    chars[pos] ^= state1;
                    break;
                case 4:
                    chars[pos] = (char) (state2 >> 16 ^ chars[pos]);
                    break;
                case 5:
                    chars[pos] ^= state2;
                    break;
                case 6:
                    chars[pos] = (char) (state3 >> 16 ^ chars[pos]);
                    break;
                case 7:
                    chars[pos] ^= state3;
                    break;
                default:
                    break;
            }
        }
        return new String(chars);
    }

    /**
     * Applies the S-box to each of the four bytes of a word.
     */
    private static final int subWord(byte[] sbox, int word) {
        return sbox[word & 0xff] & 0xff | (sbox[word >> 8 & 0xff] & 0xff) << 8
                | (sbox[word >> 16 & 0xff] & 0xff) << 16 | sbox[word >> 24 & 0xff] << 24;
    }

    /** Records the stack depth of the frame whose class and method name hash to the expected value. */
    private static final void findCallerFrame() {
        try {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            int length = stackTrace.length;
            // Frame 0 is skipped.
            for (int depth = 1; depth < length; depth++) {
                StringBuilder builder = new StringBuilder();
                try {
                    builder.append(stackTrace[depth].getClassName())
                            .append(stackTrace[depth].getMethodName());
                } catch (Exception e) {
                    // A frame that cannot be read records depth 4, but the scan goes on, and a
                    // later match overwrites it.
                    tables[7] = 4;
                }
                if (builder.toString().hashCode() == 642778901) {
                    tables[7] = depth;
                    return;
                }
            }
        } catch (Exception e) {
            // If the whole scan fails, depth 3 is recorded instead.
            tables[7] = 3;
        }
    }

    private static final int rotateRight(int value, int distance) {
        // Java masks shift counts to five bits, so << -distance acts as << (32 - distance). For
        // example, distance 8 gives << 24.
        return value >>> distance | value << -distance;
    }

    private static final void initTables() {
        int[] powers = new int[256];
        byte[] sbox = new byte[256];
        int[] t0 = new int[256];
        int[] t1 = new int[256];
        int[] t2 = new int[256];
        int[] t3 = new int[256];
        int[] rcon = new int[30];
        // Powers of the generator 3 in GF(2^8)
        int x = 1;
        for (int n = 0; n < 256; n++) {
            powers[n] = x;
            // Multiplies x by 3 in GF(2^8) as x ^ 2x, reducing by 283 (0x11B) when bit 7 is set.
            // For x = 0x80, 2x reduces to 0x1B, and x becomes 0x9B.
            x ^= x << 1 ^ (x >>> 7) * 283;
        }
        // Zero has no inverse, so its entry is set to the affine constant alone.
        sbox[0] = 99;
        // S-box entry is the affine transform of the multiplicative inverse
        for (int n = 0; n < 255; n++) {
            int inverse = powers[255 - n];
            // Copying the byte into bits 8 to 15 makes right shifts by 4 to 7 act as left
            // rotations by 4 to 1. The byte cast then keeps the low 8 bits.
            int doubled = inverse | inverse << 8;
            sbox[powers[n]] = (byte) (doubled ^ (doubled >> 4 ^ doubled >> 5 ^ doubled >> 6 ^ doubled >> 7) ^ 0x63);
        }
        for (int n = 0; n < 256; n++) {
            int value = sbox[n] & 0xff;
            // times2 is the GF(2^8) doubling of the S-box value.
            int times2 = value << 1 ^ (value >>> 7) * 283;
            // Packs the MixColumns column with bytes, from low to high: 2s, s, s, 3s. t1 to t3 are
            // this column rotated left by 8, 16 and 24 bits.
            int column = value << 8 ^ ((value ^ times2) << 24 ^ value << 16) ^ times2;
            t0[n] = column;
            t1[n] = column << 8 | column >>> -8;
            t2[n] = column << 16 | column >>> -16;
            t3[n] = column >>> -24 | column << 24;
        }
        int roundConstant = 1;
        // Only rcon[0] to rcon[9] are read by the key expansion.
        for (int n = 0; n < 30; n++) {
            rcon[n] = roundConstant;
            roundConstant = (roundConstant >>> 7) * 283 ^ roundConstant << 1;
        }
        byte[] key = new byte[] {
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
        };
        // AES-128 key expansion
        int[] roundKeys = new int[44];
        int word = 0;
        for (int offset = 0; offset < 16; offset += 4) {
            // Because + binds tighter than &, this reduces to word & 3, so words 0 to 3 land at
            // indices 0 to 3.
            int index = (word >> 2) * 4 + word & 3;
            // Key bytes are packed little-endian, with key[offset] in the low byte.
            roundKeys[index] = key[offset] & 0xff | (key[offset + 1] & 0xff) << 8
                    | (key[offset + 2] & 0xff) << 16 | key[offset + 3] << 24;
            word++;
        }
        for (int n = 4; n < 44; n++) {
            // The index expression simplifies to n - 1, and likewise below to n and n - 4.
            int temp = roundKeys[(n - 1 >> 2) * 4 + (n - 1 & 3)];
            if (n % 4 == 0) {
                // At n = 4, 8, …, 40 the previous word is rotated, substituted, and XORed with
                // rcon[n/4 - 1]. For example, n = 4 uses rcon[0] = 1.
                temp = subWord(sbox, rotateRight(temp, 8)) ^ rcon[n / 4 - 1];
            }
            roundKeys[(n >> 2) * 4 + (n & 3)] = temp ^ roundKeys[(n - 4 >> 2) * 4 + (n - 4 & 3)];
        }
        int[] nonce = {0, 0, 0, 0};
        Object[] result = new Object[8];
        result[0] = sbox;
        result[1] = t0;
        result[2] = t1;
        result[3] = t2;
        result[4] = t3;
        result[5] = roundKeys;
        result[6] = nonce;
        tables = result;
        // This must come after the assignment above, because findCallerFrame writes into
        // tables[7].
        findCallerFrame();
    }
}
