/*
 * Turns a list of text lines, each a one-letter type prefix followed by a value, into one packed
 * big-endian byte array. encode sums the width of every line to size the output exactly, then
 * parses and writes each value in list order through parseInt or parseBooleanLikeJava. Both passes
 * skip null and empty lines, so the computed size and the bytes written agree.
 */
package com.valnera.superiortrees.worldgen.write;

import java.util.List;

public final class BinLineEncoder {
    private BinLineEncoder() {
    }

    /**
     * Encode BIN lines into bytes.
     *
     * <p>Supported line prefixes:
     * <ul>
     *   <li>{@code b} => 1 byte</li>
     *   <li>{@code s} => 2 bytes</li>
     *   <li>{@code i} => 4 bytes</li>
     *   <li>{@code l} => 1 byte (0/1; Java {@code Boolean.parseBoolean} semantics)</li>
     * </ul>
     */
    public static byte[] encode(List<String> lines) {
        // A null or empty list gives an empty array rather than an error; a list holding only null
        // or empty lines also ends with a zero-length array through the loops below.
        if (lines == null || lines.isEmpty()) {
            return new byte[0];
        }

        int totalBytes = 0;
        // This first pass only sizes the output: lines b5, s-1 and i7 give 1 + 2 + 4 = 7 bytes. An
        // unknown prefix throws here, before any value is parsed.
        for (String line : lines) {
            if (line == null || line.isEmpty()) {
                continue;
            }
            char kind = line.charAt(0);
            switch (kind) {
                case 'b', 'l' -> totalBytes += 1;
                case 's' -> totalBytes += 2;
                case 'i' -> totalBytes += 4;
                default -> throw new IllegalArgumentException("Unsupported BIN line prefix: " + line);
            }
        }

        byte[] out = new byte[totalBytes];
        int pos = 0;

        for (String line : lines) {
            if (line == null || line.isEmpty()) {
                continue;
            }
            char kind = line.charAt(0);
            switch (kind) {
                case 'b' -> {
                    int v = parseInt(line, 1);
                    // Only the low 8 bits are kept: b300 writes 44 and b-1 writes 0xFF.
                    out[pos++] = (byte) v;
                }
                case 's' -> {
                    int v = parseInt(line, 1);
                    // High byte first: s258 writes 0x01 then 0x02.
                    out[pos++] = (byte) (v >>> 8);
                    out[pos++] = (byte) v;
                }
                case 'i' -> {
                    int v = parseInt(line, 1);
                    // Most significant byte first, so i-1 writes four 0xFF bytes and i256 writes
                    // 0x00 0x00 0x01 0x00.
                    out[pos++] = (byte) (v >>> 24);
                    out[pos++] = (byte) (v >>> 16);
                    out[pos++] = (byte) (v >>> 8);
                    out[pos++] = (byte) v;
                }
                case 'l' -> {
                    boolean b = parseBooleanLikeJava(line, 1);
                    out[pos++] = (byte) (b ? 1 : 0);
                }
                default -> throw new IllegalArgumentException("Unsupported BIN line prefix: " + line);
            }
        }

        return out;
    }

    /**
     * Fast integer parse starting at {@code start} (no trim, no spaces).
     */
    private static int parseInt(String s, int start) {
        int len = s.length();
        if (start >= len) {
            throw new NumberFormatException("Empty number in: " + s);
        }

        // Accepts one optional leading minus followed only by ASCII digits; a plus sign, spaces, a
        // bare "b" or "b-" all throw NumberFormatException.
        boolean negative = false;
        char first = s.charAt(start);
        if (first == '-') {
            negative = true;
            start++;
        }
        if (start >= len) {
            throw new NumberFormatException("Empty number in: " + s);
        }

        int value = 0;
        for (int i = start; i < len; i++) {
            char c = s.charAt(i);
            if (c < '0' || c > '9') {
                throw new NumberFormatException("Invalid digit '" + c + "' in: " + s);
            }
            // Accumulates digits left to right: for "i123" the value goes 1, 12, 123.
            value = value * 10 + (c - '0');
        }
        return negative ? -value : value;
    }

    /**
     * Matches Java's {@link Boolean#parseBoolean(String)} semantics:
     * returns true IFF the string is exactly "true" ignoring case.
     */
    private static boolean parseBooleanLikeJava(String s, int start) {
        // Counts only the characters after the prefix, so "ltrue" and "lTrUe" give true while "l",
        // "ltrue " or "lyes" give false without throwing.
        int len = s.length() - start;
        if (len != 4) {
            return false;
        }
        char c0 = s.charAt(start);
        char c1 = s.charAt(start + 1);
        char c2 = s.charAt(start + 2);
        char c3 = s.charAt(start + 3);
        return (c0 == 't' || c0 == 'T')
                && (c1 == 'r' || c1 == 'R')
                && (c2 == 'u' || c2 == 'U')
                && (c3 == 'e' || c3 == 'E');
    }
}
