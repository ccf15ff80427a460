// Stand-in for older GeckoLib's software.bernie.geckolib.util.Color: a packed ARGB colour.
package software.bernie.geckolib.util;

public record Color(int argbInt) {
    public static Color ofARGB(int alpha, int red, int green, int blue) {
        return new Color((alpha & 0xFF) << 24 | (red & 0xFF) << 16 | (green & 0xFF) << 8 | blue & 0xFF);
    }
}
