/*
 * Parses fixed positions 2 through 9 of a string list into a timestamp, a label and six ints.
 * checksumOf runs those ints through mixKey twice and XORs the result with the key's leading
 * bytes.
 */
package com.dalvitro.mobile_sdk.models;

import java.nio.ByteBuffer;
import java.util.List;

import kotlin.text.Charsets;

/**
 * Record built from a list of string fields; all fields are immutable after
 * construction and `checksumOf` is a pure function.
 */
public final class ConfigRecord {
    public final long updatedAt;
    public final String label;
    public final int scoreA;
    public final int scoreB;
    public final int weightC;
    public final int weightD;
    public final int seedE;
    public final int seedH;

    public ConfigRecord(List<String> entries) {
        String checksum = entries.get(1);
        // A list shorter than ten entries throws IndexOutOfBoundsException, and a non-numeric
        // entry throws NumberFormatException; neither is caught here.
        updatedAt = Long.parseLong(entries.get(2));
        label = entries.get(3);
        scoreA = Integer.parseInt(entries.get(4));
        scoreB = Integer.parseInt(entries.get(5));
        weightC = Integer.parseInt(entries.get(6));
        weightD = Integer.parseInt(entries.get(7));
        seedE = Integer.parseInt(entries.get(8));
        seedH = Integer.parseInt(entries.get(9));
    }

    // XORs the first four UTF-8 bytes of the key (0 if shorter) with the mixed parameters
    public final int checksumOf(String key) {
          // The first mix's result becomes p of the second mix. Both mixes pass seedH, so they
          // take their branch from the same divisor.
          int mixed = mixKey(mixKey(weightC, weightD, scoreA, seedH), seedE, scoreB, seedH);

          byte[] bytes = key.getBytes(Charsets.UTF_8);
          // ByteBuffer reads big-endian, so a key starting with bytes 0x00 0x00 0x01 0x02
          // contributes 258 before the XOR.
          return (bytes.length < 4 ? 0 : ByteBuffer.wrap(bytes).getInt()) ^ mixed;
    }

    public static int mixKey(int p, int s, int k, int seed) {

        // Example: seed 23 gives choice 3, so k 7 selects branch 1. A seed that is a multiple of
        // 10 falls back to k % 10. A negative k makes c negative and reaches the -1 default.
        int choice = seed % 10;
        int c =  (choice != 0) ? k % choice :  k % 10;

        int i;
        switch (c) {
            case 0:
                // int arithmetic in these branches wraps silently on overflow.
                return p * p + s;
            case 1:
                return s * s + p;
            case 2:
                return p * p * s;
            case 3:
                return p ^ s;
            case 4:
                return p - s * s;
            case 5:
                i = p + 783;
                return (i * i) + (s * s);
            case 6:
                return (p ^ s) + s;
            case 7:
                return p * p - s * s;
            case 8:
                return p * s;
            case 9:
                return s * p - p;
            default:
                return -1;
        }
    }
}
