// Stand-in for Minecraft's UVPair: a texture coordinate pair, and its packing into one long.
package net.minecraft.client.model.geom.builders;

public record UVPair(float u, float v) {
    public static float unpackU(long packed) {
        return Float.intBitsToFloat((int) (packed >>> 32));
    }

    public static float unpackV(long packed) {
        return Float.intBitsToFloat((int) packed);
    }
}
