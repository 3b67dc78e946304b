package com.ibm.voice.server.vc.media;

/**
 * Tables that map each G.711 byte (0..255) between a-law and mu-law, computed with the companding
 * formulas of ITU-T G.711: the code's magnitude is decoded to its linear sample (scaled to 16
 * bits) and encoded in the other law; the sign bit (set: positive, in both laws) is kept.
 */
public interface G711Constants
{
    /** a8tou8_lut[a-law byte] is the mu-law byte. */
    public static final int[] a8tou8_lut = lut(true);

    /** u8toa8_lut[mu-law byte] is the a-law byte. */
    public static final int[] u8toa8_lut = lut(false);

    private static int[] lut(boolean aToU)
    {
        int[] t = new int[256];
        for (int i = 0; i < 256; i++) {
            int positive = aToU ? linearToUlaw(alawToLinear(i | 0x80))
                    : linearToAlaw(ulawToLinear(i | 0x80));
            t[i] = positive & (i | 0x7F);
        }
        return t;
    }

    /** Magnitude of a positive a-law code: even bits are inverted on the line. */
    private static int alawToLinear(int a)
    {
        a ^= 0x55;
        int seg = (a & 0x70) >> 4;
        int t = ((a & 0x0F) << 4) + 8;          // middle of the quantization step
        return seg == 0 ? t : (t + 0x100) << (seg - 1);
    }

    /** Magnitude of a positive mu-law code: all bits are inverted on the line. */
    private static int ulawToLinear(int u)
    {
        u = ~u & 0x7F;
        return ((((u & 0x0F) << 3) + 0x84) << (u >> 4)) - 0x84;
    }

    /**
     * Positive a-law code of a magnitude. Magnitudes decoded from mu-law stay within the last
     * segment, so none is clipped.
     */
    private static int linearToAlaw(int pcm)
    {
        pcm >>= 3;                              // 13-bit range
        int seg = 0;
        while (pcm >= (0x20 << seg))
            seg++;
        return ((seg << 4) | ((pcm >> (seg < 2 ? 1 : seg)) & 0x0F)) ^ 0xD5;
    }

    /** Positive mu-law code of a magnitude (none from a-law needs clipping). */
    private static int linearToUlaw(int pcm)
    {
        pcm = (pcm >> 2) + 33;                  // 14-bit range, plus the bias
        int seg = 0;
        while (pcm >= (0x40 << seg))
            seg++;
        return ((seg << 4) | ((pcm >> (seg + 1)) & 0x0F)) ^ 0xFF;
    }
}
