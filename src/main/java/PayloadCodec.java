/*
 * Inflates a raw DEFLATE payload in a single pass. decompress reads each block header with bits
 * and hands the block to stored, fixed or dynamic. The fixed and dynamic paths build canonical
 * tables with table, then run codes, which reads symbols with decode. All paths append to the
 * shared growing out buffer through put, so later blocks can copy bytes written by earlier ones.
 * The input position, bit buffer and output all live in the one instance made by decompress.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * A reply frame whose compressed flag is 1 carries its payload as raw DEFLATE data (RFC 1951, no zlib
 * header), as java.util.zip.Deflater with nowrap = true writes it. CLDC has no java.util.zip, so this
 * is a small inflater: stored, fixed and dynamic Huffman blocks.
 */
public final class PayloadCodec {
    /**
     * Indexed by length symbol minus 257: symbol 265 is index 8, base 11 plus 1 extra bit, so 11
     * or 12.
     */
    private static final short[] LENGTH_BASE = {3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31,
            35, 43, 51, 59, 67, 83, 99, 115, 131, 163, 195, 227, 258};
    private static final byte[] LENGTH_EXTRA = {0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2,
            3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 0};
    /**
     * Indexed by distance code: code 4 is base 5 plus 1 extra bit, so 5 or 6.
     */
    private static final int[] DIST_BASE = {1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193,
            257, 385, 513, 769, 1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577};
    private static final byte[] DIST_EXTRA = {0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6,
            7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13};
    /**
     * The order in which a dynamic header sends its 3-bit code-length code lengths.
     */
    private static final byte[] CODE_LENGTH_ORDER = {16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15};

    private byte[] in;
    private int pos;
    /**
     * Input bits not yet used, lowest bit first; bitCount says how many are valid.
     */
    private int bitBuf;
    private int bitCount;
    /**
     * Grows by doubling in put; only the first outLen bytes hold output.
     */
    private byte[] out = new byte[1024];
    private int outLen;

    private PayloadCodec(byte[] data) {
        in = data;
    }

    /**
     * Blocks repeat until one has its final bit set; type 3 is rejected. The result is out cut to
     * outLen.
     */
    public static byte[] decompress(byte[] data) throws IOException {
        PayloadCodec c = new PayloadCodec(data);
        int last;
        do {
            last = c.bits(1);
            int type = c.bits(2);
            if (type == 0) {
                c.stored();
            } else if (type == 1) {
                c.fixed();
            } else if (type == 2) {
                c.dynamic();
            } else {
                throw new IOException("bad block");
            }
        } while (last == 0);
        ByteArrayOutputStream result = new ByteArrayOutputStream(c.outLen);
        result.write(c.out, 0, c.outLen);
        return result.toByteArray();
    }

    /**
     * Refills a whole byte at a time, low bit first. With bitBuf 0b10110 and bitCount 5, bits(3)
     * returns 6 and leaves 0b10 with count 2.
     */
    private int bits(int n) throws IOException {
        while (bitCount < n) {
            if (pos >= in.length) {
                throw new IOException("truncated");
            }
            bitBuf |= (in[pos++] & 0xff) << bitCount;
            bitCount += 8;
        }
        int v = bitBuf & ((1 << n) - 1);
        bitBuf >>>= n;
        bitCount -= n;
        return v;
    }

    private void put(int b) {
        if (outLen == out.length) {
            byte[] bigger = new byte[out.length * 2];
            System.arraycopy(out, 0, bigger, 0, outLen);
            out = bigger;
        }
        out[outLen++] = (byte) b;
    }

    /**
     * Drops leftover bits to reach a byte boundary, reads LEN little-endian, and moves pos past
     * LEN and the two bytes after it.
     */
    private void stored() throws IOException {
        bitBuf = 0;
        bitCount = 0;
        if (pos + 4 > in.length) {
            throw new IOException("truncated");
        }
        int len = (in[pos] & 0xff) | (in[pos + 1] & 0xff) << 8;
        pos += 4;
        if (pos + len > in.length) {
            throw new IOException("truncated");
        }
        for (int i = 0; i < len; i++) {
            put(in[pos++]);
        }
    }

    private void fixed() throws IOException {
        // Fixed code: literals 0-143 take 8 bits, 144-255 take 9, 256-279 take 7, 280-287 take 8;
        // all 30 distance codes take 5.
        byte[] lengths = new byte[288 + 30];
        for (int i = 0; i < 288; i++) {
            lengths[i] = (byte) (i < 144 ? 8 : i < 256 ? 9 : i < 280 ? 7 : 8);
        }
        for (int i = 0; i < 30; i++) {
            lengths[288 + i] = 5;
        }
        codes(table(lengths, 0, 288), table(lengths, 288, 30));
    }

    private void dynamic() throws IOException {
        int litCount = bits(5) + 257;
        int distCount = bits(5) + 1;
        int lenCount = bits(4) + 4;
        byte[] codeLengths = new byte[19];
        for (int i = 0; i < lenCount; i++) {
            codeLengths[CODE_LENGTH_ORDER[i]] = (byte) bits(3);
        }
        short[][] lenTable = table(codeLengths, 0, 19);
        byte[] lengths = new byte[litCount + distCount];
        for (int i = 0; i < lengths.length;) {
            // Symbols 0-15 are lengths. 16 repeats the previous length 3-6 times, 17 writes 3-10
            // zeros and 18 writes 11-138 zeros. Literal and distance lengths share one array, so a
            // run may cross between them.
            int sym = decode(lenTable);
            if (sym < 16) {
                lengths[i++] = (byte) sym;
                continue;
            }
            int repeat;
            byte value = 0;
            if (sym == 16) {
                if (i == 0) {
                    throw new IOException("bad lengths");
                }
                value = lengths[i - 1];
                repeat = 3 + bits(2);
            } else if (sym == 17) {
                repeat = 3 + bits(3);
            } else {
                repeat = 11 + bits(7);
            }
            if (i + repeat > lengths.length) {
                throw new IOException("bad lengths");
            }
            while (repeat-- > 0) {
                lengths[i++] = value;
            }
        }
        codes(table(lengths, 0, litCount), table(lengths, litCount, distCount));
    }

    /** Canonical Huffman table: [0] count of codes per length, [1] symbols ordered by code. */
    private static short[][] table(byte[] lengths, int offset, int n) {
        short[] counts = new short[16];
        short[] symbols = new short[n];
        for (int i = 0; i < n; i++) {
            counts[lengths[offset + i]]++;
        }
        counts[0] = 0;
        short[] next = new short[16];
        for (int len = 1; len < 16; len++) {
            next[len] = (short) (next[len - 1] + counts[len - 1]);
        }
        for (int i = 0; i < n; i++) {
            if (lengths[offset + i] != 0) {
                symbols[next[lengths[offset + i]]++] = (short) i;
            }
        }
        return new short[][]{counts, symbols};
    }

    /**
     * Builds the code one bit at a time, high bit first; first is the first code of the current
     * length. For lengths A=2, B=1, C=2, bit 0 gives B; bits 1,1 give code 3 at length 2, so 3-2=1
     * selects C.
     */
    private int decode(short[][] t) throws IOException {
        int code = 0;
        int first = 0;
        int index = 0;
        for (int len = 1; len < 16; len++) {
            code |= bits(1);
            int count = t[0][len];
            if (code - first < count) {
                return t[1][index + code - first];
            }
            index += count;
            first = (first + count) << 1;
            code <<= 1;
        }
        throw new IOException("bad code");
    }

    /**
     * Symbol 256 ends the block. Copies go one byte at a time, so a distance shorter than the
     * length repeats recent output: distance 1, length 4 writes the last byte four times.
     */
    private void codes(short[][] lit, short[][] dist) throws IOException {
        while (true) {
            int sym = decode(lit);
            if (sym < 256) {
                put(sym);
            } else if (sym == 256) {
                return;
            } else {
                sym -= 257;
                if (sym >= 29) {
                    throw new IOException("bad length");
                }
                int len = LENGTH_BASE[sym] + bits(LENGTH_EXTRA[sym]);
                int d = decode(dist);
                if (d >= 30) {
                    throw new IOException("bad distance");
                }
                int distance = DIST_BASE[d] + bits(DIST_EXTRA[d]);
                // A distance may not reach back before the first output byte.
                if (distance > outLen) {
                    throw new IOException("bad distance");
                }
                while (len-- > 0) {
                    put(out[outLen - distance]);
                }
            }
        }
    }
}
