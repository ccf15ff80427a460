// Stand-in for Minecraft's net.minecraft.util.FastColor: colour packing between channel orders.
package net.minecraft.util;

public final class FastColor {
    private FastColor() {
    }

    public static final class ABGR32 {
        private ABGR32() {
        }

        public static int fromArgb32(int argb) {
            return ARGB.toABGR(argb);
        }
    }
}
