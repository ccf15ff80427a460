// Stand-in for Minecraft's net.minecraft.util.ARGB: packs and mixes 32-bit ARGB colours.
package net.minecraft.util;

import org.joml.Vector3f;

public final class ARGB {
    public static int alpha(int color) {
        return color >>> 24;
    }

    public static int red(int color) {
        return color >> 16 & 0xFF;
    }

    public static int green(int color) {
        return color >> 8 & 0xFF;
    }

    public static int blue(int color) {
        return color & 0xFF;
    }

    public static int color(int alpha, int red, int green, int blue) {
        return (alpha & 0xFF) << 24 | (red & 0xFF) << 16 | (green & 0xFF) << 8 | blue & 0xFF;
    }

    public static int color(int alpha, int rgb) {
        return (alpha & 0xFF) << 24 | rgb & 0xFFFFFF;
    }

    /**
     * Rounds each channel, so 0.5 gives 128, where Minecraft's class floors value times 255 and
     * gives 127.
     */
    public static int colorFromFloat(float alpha, float red, float green, float blue) {
        return color(Math.round(alpha * 255), Math.round(red * 255), Math.round(green * 255), Math.round(blue * 255));
    }

    /**
     * Rounds alpha as above; Minecraft's floors it.
     */
    public static int white(float alpha) {
        return color(Math.round(alpha * 255), 0xFFFFFF);
    }

    public static int scaleRGB(int color, float scale) {
        return scaleRGB(color, scale, scale, scale);
    }

    public static int scaleRGB(int color, float red, float green, float blue) {
        return color(alpha(color), Mth.clamp((int) (red(color) * red), 0, 255), Mth.clamp((int) (green(color) * green), 0, 255),
                Mth.clamp((int) (blue(color) * blue), 0, 255));
    }

    public static int srgbLerp(float delta, int from, int to) {
        return color(Mth.lerp(delta, alpha(from), alpha(to)) >= 0 ? Math.round(Mth.lerp(delta, alpha(from), alpha(to))) : 0,
                Math.round(Mth.lerp(delta, red(from), red(to))), Math.round(Mth.lerp(delta, green(from), green(to))),
                Math.round(Mth.lerp(delta, blue(from), blue(to))));
    }

    public static int toABGR(int color) {
        return color & 0xFF00FF00 | (color & 0xFF0000) >> 16 | (color & 0xFF) << 16;
    }

    public static Vector3f vector3fFromRGB24(int rgb) {
        return new Vector3f(red(rgb) / 255.0F, green(rgb) / 255.0F, blue(rgb) / 255.0F);
    }
}
