/*
 * Computes the MD5 digest of a password's bytes: encode pads them into 64-byte blocks, runs 64
 * mixing steps per block over four running words, and writes those words out as 16 little-endian
 * bytes. S and K hold the per-step rotation amounts and added constants, indexed by step.
 * Instances hold no state, so one encoder serves any number of calls.
 */
package unnamed;

/**
 * Encodes the login password as the MD5 digest (16 bytes) of its UTF-8 bytes.
 */
public class PasswordEncoder {

    private static final int[] S = {
        7, 12, 17, 22, 7, 12, 17, 22, 7, 12, 17, 22, 7, 12, 17, 22,
        5, 9, 14, 20, 5, 9, 14, 20, 5, 9, 14, 20, 5, 9, 14, 20,
        4, 11, 16, 23, 4, 11, 16, 23, 4, 11, 16, 23, 4, 11, 16, 23,
        6, 10, 15, 21, 6, 10, 15, 21, 6, 10, 15, 21, 6, 10, 15, 21
    };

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
        0xf7537e82, 0xbd3af235, 0x2ad7d2bb, 0xeb86d391
    };

    public PasswordEncoder() {
    }

    public byte[] encode(String password) {
        byte[] msg = StringUtil.toBytes(password);
        if (msg == null) {
            msg = new byte[0];
        }
        int len = msg.length;
        // Room for the data, the 0x80 marker and an 8-byte length, rounded up to whole 64-byte
        // blocks: 3 bytes give 64, 55 give 64 (55+1+8), 56 give 128.
        int total = ((len + 8) / 64 + 1) * 64;
        byte[] buf = new byte[total];
        System.arraycopy(msg, 0, buf, 0, len);
        buf[len] = (byte) 0x80;
        // The length in bits is stored little-endian in the last 8 bytes; the bytes between the
        // marker and it stay zero.
        long bits = (long) len * 8;
        for (int i = 0; i < 8; i++) {
            buf[total - 8 + i] = (byte) (bits >>> (8 * i));
        }

        int a0 = 0x67452301;
        int b0 = 0xefcdab89;
        int c0 = 0x98badcfe;
        int d0 = 0x10325476;
        int[] m = new int[16];
        for (int off = 0; off < total; off += 64) {
            for (int j = 0; j < 16; j++) {
                int p = off + j * 4;
                // Each block becomes sixteen little-endian 32-bit words.
                m[j] = (buf[p] & 0xff) | ((buf[p + 1] & 0xff) << 8)
                        | ((buf[p + 2] & 0xff) << 16) | ((buf[p + 3] & 0xff) << 24);
            }
            int a = a0, b = b0, c = c0, d = d0;
            for (int i = 0; i < 64; i++) {
                int f, g;
                // Each quarter of 16 steps has its own mixing function and word order g; step 17,
                // for example, reads word (5·17+1)&15 = 6.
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
                // Rotates the four words: the new b is b plus x rotated left by S[i], and a, c and
                // d each take the next word's old value.
                int t = d;
                d = c;
                c = b;
                int x = a + f + K[i] + m[g];
                b = b + ((x << S[i]) | (x >>> (32 - S[i])));
                a = t;
            }
            // Each block's result adds into the running words, wrapping at 32 bits as int
            // arithmetic does.
            a0 += a;
            b0 += b;
            c0 += c;
            d0 += d;
        }

        byte[] out = new byte[16];
        int[] h = { a0, b0, c0, d0 };
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                // Low byte first: the lowest byte of a0 becomes out[0].
                out[i * 4 + j] = (byte) (h[i] >>> (8 * j));
            }
        }
        return out;
    }
}
