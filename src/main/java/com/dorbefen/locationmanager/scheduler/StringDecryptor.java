/*
 * Turns an encoded string into text by XORing each character with a keystream built block by block
 * from fixed tables. initialize builds those tables and an expanded key once and stores them in
 * the shared tables array; findCallerFrame then records which stack depth to read. decryptString
 * hashes the class and method name found at that depth, mixes the hash into a starting block, and
 * transforms the block every eight characters, each new block built from the previous one. The
 * output therefore depends on which method makes the call, not only on the input.
 */
package com.dorbefen.locationmanager.scheduler;

public class StringDecryptor {
    /**
     * Filled on first use: slot 0 the byte table, slots 1 to 4 the four word tables, 5 the 44-word
     * expanded key, 6 the four seed words, 7 the stack depth boxed as an Integer.
     */
    private static Object[] tables;

    // Decodes a string with a keystream derived from the calling class and method.
    static final String decryptString(String input) {
        if (tables == null) {
            initialize();
        }
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // Because the key comes from the class name plus method name at the stored depth, the same
        // input decodes differently when reached from another method.
        int hashCode = (stackTrace[((Integer) tables[7]).intValue()].getClassName()
                + stackTrace[((Integer) tables[7]).intValue()].getMethodName())
                .hashCode();
        int[] seed = (int[]) tables[6];
        // Each block word starts as the caller hash XOR one seed word; these values are never used
        // directly, since index 0 transforms them before the first character.
        int block0 = hashCode ^ seed[0];
        int block1 = hashCode ^ seed[1];
        int block2 = hashCode ^ seed[2];
        int block3 = hashCode ^ seed[3];
        int[] roundKeys = (int[]) tables[5];
        int[] table0 = (int[]) tables[1];
        int[] table1 = (int[]) tables[2];
        int[] table2 = (int[]) tables[3];
        int[] table3 = (int[]) tables[4];
        byte[] sBox = (byte[]) tables[0];
        char[] chars = input.toCharArray();
        // The body runs once; the labeled break leaves both loops when the index reaches the end.
        outer: for (int done = 0; done == 0; done = 1) {
            int length;
            int index;
            Exception error;
            try {
                length = chars.length;
                index = 0;
            } catch (Exception ex) {
                error = ex;
                continue;
            }
            while (true) {
                int step;
                try {
                    // An empty input exits here on the first pass, so the result is an empty
                    // string and no block is computed.
                    if (index >= length) {
                        break outer;
                    }
                    // A new block is made at indices 0, 8, 16 and so on, starting from the
                    // previous block's words, so each block chains from the one before.
                    if (index % 8 == 0) {
                        int t0 = block0 ^ roundKeys[0];
                        int t1 = block1 ^ roundKeys[1];
                        int t2 = block2 ^ roundKeys[2];
                        int t3 = roundKeys[3] ^ block3;
                        int round;
                        // Each pass does two table rounds, bumping round by 4 inside the body and
                        // again in the update, so passes start at 4, 12, 20 and 28 and leave round
                        // at 36.
                        for (round = 4; round < 36; round += 4) {
                            // Each output word takes byte 0 from its own input word, byte 1 from
                            // the next, and so on cyclically; the unsigned shift by 24 already
                            // yields 0 to 255, so that lookup needs no mask.
                            int u0 = table0[t0 & 0xff] ^ table1[t1 >> 8 & 0xff] ^ table2[t2 >> 16 & 0xff] ^ table3[t3 >>> 24]
                                    ^ roundKeys[round];
                            int u1 = table0[t1 & 0xff] ^ table1[t2 >> 8 & 0xff] ^ table2[t3 >> 16 & 0xff] ^ table3[t0 >>> 24]
                                    ^ roundKeys[round + 1];
                            int u2 = table0[t2 & 0xff] ^ table1[t3 >> 8 & 0xff] ^ table2[t0 >> 16 & 0xff] ^ table3[t1 >>> 24]
                                    ^ roundKeys[round + 2];
                            int u3 = table0[t3 & 0xff] ^ table1[t0 >> 8 & 0xff] ^ table2[t1 >> 16 & 0xff] ^ table3[t2 >>> 24]
                                    ^ roundKeys[round + 3];
                            round += 4;
                            t0 = table0[u0 & 0xff] ^ table1[u1 >> 8 & 0xff] ^ table2[u2 >> 16 & 0xff] ^ table3[u3 >>> 24]
                                    ^ roundKeys[round];
                            int mixed = table0[u1 & 0xff] ^ table1[u2 >> 8 & 0xff] ^ table2[u3 >> 16 & 0xff] ^ table3[u0 >>> 24];
                            t1 = roundKeys[round + 1] ^ mixed;
                            t2 = table0[u2 & 0xff] ^ table1[u3 >> 8 & 0xff] ^ table2[u0 >> 16 & 0xff] ^ table3[u1 >>> 24]
                                    ^ roundKeys[round + 2];
                            t3 = table0[u3 & 0xff] ^ table1[u0 >> 8 & 0xff] ^ table2[u1 >> 16 & 0xff] ^ table3[u2 >>> 24]
                                    ^ roundKeys[round + 3];
                        }
                        // A ninth table round uses round key words 36 to 39.
                        int u0 = table0[t0 & 0xff] ^ table1[t1 >> 8 & 0xff] ^ table2[t2 >> 16 & 0xff] ^ table3[t3 >>> 24]
                                ^ roundKeys[round];
                        int u1 = table0[t1 & 0xff] ^ table1[t2 >> 8 & 0xff] ^ table2[t3 >> 16 & 0xff] ^ table3[t0 >>> 24]
                                ^ roundKeys[round + 1];
                        int u2 = table0[t2 & 0xff] ^ table1[t3 >> 8 & 0xff] ^ table2[t0 >> 16 & 0xff] ^ table3[t1 >>> 24]
                                ^ roundKeys[round + 2];
                        int u3 = table0[t3 & 0xff] ^ table1[t0 >> 8 & 0xff] ^ table2[t1 >> 16 & 0xff] ^ table3[t2 >>> 24]
                                ^ roundKeys[round + 3];
                        // The last round uses key words 40 to 43, the final four of the 44 that
                        // initialize builds.
                        int lastRound = round + 4;
                        // The lower three bytes are masked with 0xff because a byte widens with
                        // its sign; the top byte needs no mask, as shifting by 24 pushes the sign
                        // bits out.
                        int w0 = sBox[u0 & 0xff] & 0xff ^ (sBox[u1 >> 8 & 0xff] & 0xff) << 8
                                ^ (sBox[u2 >> 16 & 0xff] & 0xff) << 16 ^ sBox[u3 >>> 24] << 24;
                        block0 = roundKeys[lastRound + 0] ^ w0;
                        int w1 = sBox[u1 & 0xff] & 0xff ^ (sBox[u2 >> 8 & 0xff] & 0xff) << 8
                                ^ (sBox[u3 >> 16 & 0xff] & 0xff) << 16 ^ sBox[u0 >>> 24] << 24;
                        block1 = roundKeys[lastRound + 1] ^ w1;
                        int w2 = sBox[u2 & 0xff] & 0xff ^ (sBox[u3 >> 8 & 0xff] & 0xff) << 8
                                ^ (sBox[u0 >> 16 & 0xff] & 0xff) << 16 ^ sBox[u1 >>> 24] << 24;
                        block2 = roundKeys[lastRound + 2] ^ w2;
                        int w3 = sBox[u3 & 0xff] & 0xff ^ (sBox[u0 >> 8 & 0xff] & 0xff) << 8
                                ^ (sBox[u1 >> 16 & 0xff] & 0xff) << 16 ^ sBox[u2 >>> 24] << 24;
                        block3 = roundKeys[lastRound + 3] ^ w3;
                    }
                    // Step 0 lets the inner loop XOR the current character once before advancing.
                    step = 0;
                } catch (Exception ex) {
                    error = ex;
                    break;
                }
                while (true) {
                    Exception failure;
                    if (step == 0) {
                        step = 3;
                        try {
                            // Each 32-bit block word covers two characters: an even slot uses its
                            // high 16 bits and the odd slot after it the low 16; for example index
                            // 9 takes the low half of block0 from the second block.
                            switch (index % 8) {
                                case 0:
                                    chars[index] = (char) (block0 >> 16 ^ chars[index]);
                                    break;
                                case 1:
                                    // The compound assignment narrows the result back to char,
                                    // keeping only the word's low 16 bits.
                                    chars[index] ^= block0;
                                    break;
                                case 2:
                                    chars[index] = (char) (block1 >> 16 ^ chars[index]);
                                    break;
                                case 3:
                                    chars[index] ^= block1;
                                    break;
                                case 4:
                                    chars[index] = (char) (block2 >> 16 ^ chars[index]);
                                    break;
                                case 5:
                                    chars[index] ^= block2;
                                    break;
                                case 6:
                                    chars[index] = (char) (block3 >> 16 ^ chars[index]);
                                    break;
                                case 7:
                                    chars[index] ^= block3;
                                    break;
                                default:
                                    break;
                            }
                        } catch (Exception ex) {
                            failure = ex;
                            continue;
                        }
                    }
                    try {
                        step = index + 1;
                        index = step;
                        break;
                    } catch (Exception ex) {
                        failure = ex;
                    }
                }
            }
        }
        // The result has the input's length, since each character is changed in place.
        return new String(chars);
    }

    // Applies the S-box to each byte of a word.
    private static final int substituteBytes(byte[] sBox, int word) {
        int fallbackGuard = 0;
        int result = sBox[14] << 16;
        int guard = 0;
        while (guard == 0) {
            guard = 3;
            int low = word & 0xff;
            try {
                // Each of the four bytes of word goes through sBox and returns to the same
                // position, with every index masked to 0 to 255.
                int lowBytes = sBox[low] & 0xff | (sBox[word >> 8 & 0xff] & 0xff) << 8 | (sBox[word >> 16 & 0xff] & 0xff) << 16;
                // The top byte is left unmasked because the shift by 24 discards its sign bits.
                result = sBox[word >> 24 & 0xff] << 24 | lowBytes;
                return result;
            } catch (Exception ex) {}
        }
        while (fallbackGuard == 0) {
            fallbackGuard = 2;
            int low = word & 0x7f;
            try {
                return sBox[low] >> 8;
            } catch (Exception ex) {}
        }
        return result;
    }

    // Builds the S-box, lookup tables and expanded key used by decryptString.
    private static final void initialize() {
        int[] powers = new int[256];
        byte[] sBox = new byte[256];
        int[] table0 = new int[256];
        int[] table1 = new int[256];
        int[] table2 = new int[256];
        int[] table3 = new int[256];
        int[] roundConstants = new int[30];
        int value = 1;
        for (int index = 0; index < 256; index++) {
            powers[index] = value;
            // Each step XORs value with itself shifted left one bit, and with 283 when bit 7 was
            // set; 283 has bit 8 set, so that XOR clears bit 8 and keeps entries within 0 to 255.
            // For example 1 becomes 3, and 3 becomes 5.
            value ^= value << 1 ^ (value >>> 7) * 283;
        }
        // Entry 0 is set directly, since the loop below writes only at indices taken from powers.
        sBox[0] = 99;
        int buildGuard = 0;
        while (true) {
            if (buildGuard == 0) {
                buildGuard = 2;
                try {
                    for (int index = 0; index < 255; index++) {
                        int inverse = powers[255 - index];
                        // Copying the byte into bits 8 to 15 makes each right shift by 4 to 7 act
                        // on the low byte like a rotation; the cast to byte keeps only those low 8
                        // bits.
                        int spread = inverse | inverse << 8;
                        sBox[powers[index]] = (byte) (spread ^ (spread >> 4 ^ spread >> 5 ^ spread >> 6 ^ spread >> 7) ^ 0x63);
                    }
                    for (int index = 0; index < 256; index++) {
                        int entry = sBox[index] & 0xff;
                        // Uses the same shift-and-XOR step as the powers loop, so doubled also
                        // stays within 0 to 255.
                        int doubled = entry << 1 ^ (entry >>> 7) * 283;
                        int column = (entry << 8 ^ ((entry ^ doubled) << 24 ^ entry << 16) ^ doubled) & ~0;
                        table0[index] = column;
                        // A shift by -8 is a shift by 24, because Java uses only the low five bits
                        // of the distance, so table1 is column rotated left 8 bits; table2 and
                        // table3 are rotations by 16 and 24.
                        table1[index] = column << 8 | column >>> -8;
                        table2[index] = column << 16 | column >>> -16;
                        table3[index] = column >>> -24 | column << 24;
                    }
                    int roundConstant = 1;
                    // Thirty constants are made, but the expansion reads only indexes 0 to 9, one
                    // for each fourth key word from position 4 to 40.
                    for (int round = 0; round < 30; round++) {
                        roundConstants[round] = roundConstant;
                        roundConstant = (roundConstant >>> 7) * 283 ^ roundConstant << 1;
                    }
                } catch (Exception ex) {
                    continue;
                }
            }
            byte[] key = new byte[16];
            int keyGuard = 0;
            while (true) {
                if (keyGuard == 0) {
                    keyGuard++;
                    try {
                        key[0] = 0;
                        key[1] = 0;
                        key[2] = 0;
                        key[3] = 0;
                        key[4] = 0;
                        key[5] = 0;
                        key[6] = 0;
                        key[7] = 0;
                    } catch (Exception ex) {
                        continue;
                    } catch (Throwable thrown) {
                        key[8] = 0;
                        key[9] = 0;
                        key[10] = 0;
                        key[11] = 0;
                        key[12] = 0;
                        key[13] = 0;
                        key[14] = 0;
                        key[15] = 0;
                        throw thrown;
                    }
                    key[8] = 0;
                    key[9] = 0;
                    key[10] = 0;
                    key[11] = 0;
                    key[12] = 0;
                    key[13] = 0;
                    key[14] = 0;
                    key[15] = 0;
                } else {
                    key[8] = 0;
                    key[9] = 0;
                    key[10] = 0;
                    key[11] = 0;
                    key[12] = 0;
                    key[13] = 0;
                    key[14] = 0;
                    key[15] = 0;
                }
                // 44 words: four loaded from the key and forty derived, matching the round key
                // words 0 to 43 that decryptString reads.
                int[] expandedKey = new int[44];
                int expansionGuard = 0;
                expansion: while (expansionGuard == 0) {
                    expansionGuard += 3;
                    int wordIndex = 0;
                    int byteOffset = 0;
                    keyLoad: while (true) {
                        int step = 0;
                        while (true) {
                            if (step == 0) {
                                step += 3;
                                // Each pass loads one little-endian word, byte 0 lowest, until 16
                                // bytes are used; for wordIndex 0 to 3 the slot formula gives
                                // wordIndex itself.
                                if (byteOffset < 16) {
                                    int slot = (wordIndex >> 2) * 4 + wordIndex & 3;
                                    try {
                                        expandedKey[slot] = key[byteOffset] & 0xff | (key[byteOffset + 1] & 0xff) << 8
                                                | (key[byteOffset + 2] & 0xff) << 16 | key[byteOffset + 3] << 24;
                                        byteOffset += 4;
                                        wordIndex++;
                                        // This leaves only the innermost loop, so keyLoad starts
                                        // another pass for the next word.
                                        break;
                                    } catch (Exception ex) {
                                        continue;
                                    }
                                }
                            }
                            // Once four words are loaded, step is 3 and control falls through to
                            // derive words 4 to 43.
                            int position = 4;
                            while (position < 44) {
                                // For a non-negative p, (p >> 2) * 4 + (p & 3) equals p, so this
                                // is simply position - 1.
                                int previousSlot = (position - 1 >> 2) * 4 + (position - 1 & 3);
                                try {
                                    int temp = expandedKey[previousSlot];
                                    // Every fourth word is rotated right 8 bits, run through the
                                    // byte table and XORed with a round constant; for position 8
                                    // that constant is roundConstants[1].
                                    if (position % 4 == 0) {
                                        temp = substituteBytes(sBox, rotateRight(temp, 8)) ^ roundConstants[position / 4 - 1];
                                    }
                                    // Each word is the adjusted previous word XOR the word four
                                    // places back.
                                    expandedKey[(position >> 2) * 4 + (position & 3)] = temp ^ expandedKey[(position - 4 >> 2) * 4 + (position - 4 & 3)];
                                    position++;
                                } catch (Exception ex) {
                                    continue expansion;
                                }
                            }
                            break keyLoad;
                        }
                    }
                    break;
                }
                // decryptString XORs these with the caller hash to form the starting block.
                int[] seed = {0, 0, 0, 0};
                Object[] state = new Object[8];
                state[0] = sBox;
                state[1] = table0;
                state[2] = table1;
                state[3] = table2;
                state[4] = table3;
                state[5] = expandedKey;
                state[6] = seed;
                // Assigned before findCallerFrame runs, because it writes slot 7 of this array.
                tables = state;
                findCallerFrame();
                return;
            }
        }
    }

    // Records the stack depth of the frame whose class and method match the expected hash.
    private static final void findCallerFrame() {
        // Set when reading the stack fails, which then stores depth 3.
        int failed = 0;
        while (true) {
            if (failed != 0) {
                tables[7] = 3;
                return;
            }
            try {
                StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
                int length = stackTrace.length;
                // Scans frames from depth 1 and records the first whose class name plus method
                // name hashes to the fixed value 1013540138; decryptString later reads its caller
                // at that same depth.
                for (int frame = 1; frame < length; frame++) {
                    StringBuilder builder = new StringBuilder();
                    int retry = 0;
                    lookup: {
                        StringBuilder appended;
                        try {
                            while (true) {
                                if (retry != 0) {
                                    // If reading a frame's names throws, depth 4 is stored and the
                                    // scan goes on, so a later match can still replace it.
                                    tables[7] = 4;
                                    break lookup;
                                }
                                try {
                                    appended = builder.append(stackTrace[frame].getClassName())
                                            .append(stackTrace[frame].getMethodName());
                                    break;
                                } catch (Exception ex) {
                                    retry = 2;
                                }
                            }
                        } catch (Throwable thrown) {
                            if (builder.toString().hashCode() != 1013540138) {
                                throw thrown;
                            }
                            tables[7] = frame;
                            return;
                        }
                        if (appended.toString().hashCode() == 1013540138) {
                            tables[7] = frame;
                            return;
                        }
                        continue;
                    }
                    if (builder.toString().hashCode() == 1013540138) {
                        tables[7] = frame;
                        return;
                    }
                }
            } catch (Exception ex) {
                failed = 2;
                continue;
            }
            return;
        }
    }

    // Rotates a word right by the given distance.
    private static final int rotateRight(int value, int distance) {
        // A negative distance shifts by 32 minus the distance, so this rotates right; for distance
        // 8 the low byte moves to the top.
        return value >>> distance | value << -distance;
    }
}
