// Stand-in for the host's UVPair, written from the project's calls.
package net.minecraft.client.model.geom.builders;

/** A texture coordinate pair packed into one long: the bits of u high, of v low, so nothing is lost. */
public final class UVPair {
    private UVPair() {
    }

    public static long pack(float u, float v) {
        return (long) Float.floatToRawIntBits(u) << 32 | Float.floatToRawIntBits(v) & 0xFFFFFFFFL;
    }

    public static float unpackU(long packed) {
        return Float.intBitsToFloat((int) (packed >>> 32));
    }

    public static float unpackV(long packed) {
        return Float.intBitsToFloat((int) packed);
    }
}
