// Stand-in for the host type software.bernie.geckolib.util.Color (skeleton; members come from the callers).
package software.bernie.geckolib.util;

public class Color {
}
