/*
 * Computes the MD5 digest of a string's bytes and returns it as 32 lowercase hex digits; the bytes
 * come from StringUtil.toBytes, and null is hashed as empty. hash pads the bytes into whole
 * 64-byte blocks. It folds each block into four 32-bit state words through 64 mixing steps, then
 * prints the state bytes.
 */
package unnamed;

public final class Md5 {
    /**
     * Left-rotation amount for each of the 64 steps, four values repeated across each round.
     */
    private static final int[] S = {
        7, 12, 17, 22, 7, 12, 17, 22, 7, 12, 17, 22, 7, 12, 17, 22,
        5, 9, 14, 20, 5, 9, 14, 20, 5, 9, 14, 20, 5, 9, 14, 20,
        4, 11, 16, 23, 4, 11, 16, 23, 4, 11, 16, 23, 4, 11, 16, 23,
        6, 10, 15, 21, 6, 10, 15, 21, 6, 10, 15, 21, 6, 10, 15, 21 };
    private static final int[] K = {
        0xd76aa478, 0xe8c7b756, 0x242070db, 0xc1bdceee,
        0xf57c0faf, 0x4787c62a, 0xa8304613, 0xfd469501,
        0x698098d8, 0x8b44f7af, 0xffff5bb1, 0x895cd7be,
        0x6b901122, 0xfd987193, 0xa679438e, 0x49b40821,
        0xf61e2562, 0xc040b340, 0x265e5a51, 0xe9b6c7aa,
        0xd62f105d, 0x02441453, 0xd8a1e681, 0xe7d3fbc8,
        0x21e1cde6, 0xc33707d6, 0xf4d50d87, 0x455a14ed,
        0xa9e3e905, 0xfcefa3f8, 0x676f02d9, 0x8d2a4c8a,
        0xfffa3942, 0x8771f681, 0x6d9d6122, 0xfde5380c,
        0xa4beea44, 0x4bdecfa9, 0xf6bb4b60, 0xbebfbc70,
        0x289b7ec6, 0xeaa127fa, 0xd4ef3085, 0x04881d05,
        0xd9d4d039, 0xe6db99e5, 0x1fa27cf8, 0xc4ac5665,
        0xf4292244, 0x432aff97, 0xab9423a7, 0xfc93a039,
        0x655b59c3, 0x8f0ccc92, 0xffeff47d, 0x85845dd1,
        0x6fa87e4f, 0xfe2ce6e0, 0xa3014314, 0x4e0811a1,
        0xf7537e82, 0xbd3af235, 0x2ad7d2bb, 0xeb86d391 };

    public final String hash(String text) {
        byte[] msg = StringUtil.toBytes(text == null ? "" : text);
        int n = msg.length;
        // Room for the message, the 0x80 byte and the 8-byte length, rounded up to a multiple of
        // 64: n = 55 gives 64, n = 56 gives 128.
        int padded = ((n + 8) / 64 + 1) * 64;
        byte[] buf = new byte[padded];
        System.arraycopy(msg, 0, buf, 0, n);
        buf[n] = (byte) 0x80;
        // The bit length goes into the last 8 bytes, least significant byte first; the bytes in
        // between stay zero from array creation.
        long bits = (long) n * 8;
        for (int i = 0; i < 8; i++) {
            buf[padded - 8 + i] = (byte) (bits >>> (8 * i));
        }
        int a0 = 0x67452301, b0 = 0xefcdab89, c0 = 0x98badcfe, d0 = 0x10325476;
        int[] m = new int[16];
        for (int off = 0; off < padded; off += 64) {
            for (int i = 0; i < 16; i++) {
                int p = off + i * 4;
                // Each 32-bit message word is read little-endian.
                m[i] = (buf[p] & 0xff) | (buf[p + 1] & 0xff) << 8 | (buf[p + 2] & 0xff) << 16 | (buf[p + 3] & 0xff) << 24;
            }
            int a = a0, b = b0, c = c0, d = d0;
            // Four rounds of 16 steps, each with its own mixing function f and order g of message
            // words; round two picks words 1, 6, 11, 0 and so on.
            for (int i = 0; i < 64; i++) {
                int f, g;
                if (i < 16) {
                    f = (b & c) | (~b & d);
                    g = i;
                } else if (i < 32) {
                    f = (d & b) | (~d & c);
                    g = (5 * i + 1) & 15;
                } else if (i < 48) {
                    f = b ^ c ^ d;
                    g = (3 * i + 5) & 15;
                } else {
                    f = c ^ (b | ~d);
                    g = (7 * i) & 15;
                }
                int t = d;
                d = c;
                c = b;
                int x = a + f + K[i] + m[g];
                // The unsigned shift makes this a true left rotation by S[i] bits, with no sign
                // bits smeared in.
                b = b + ((x << S[i]) | (x >>> (32 - S[i])));
                a = t;
            }
            a0 += a;
            b0 += b;
            c0 += c;
            d0 += d;
        }
        StringBuffer sb = new StringBuffer(32);
        int[] words = { a0, b0, c0, d0 };
        for (int w = 0; w < 4; w++) {
            for (int i = 0; i < 4; i++) {
                // Each state word is printed low byte first, high nibble before low.
                int v = (words[w] >>> (8 * i)) & 0xff;
                sb.append("0123456789abcdef".charAt(v >> 4)).append("0123456789abcdef".charAt(v & 15));
            }
        }
        return sb.toString();
    }
}
