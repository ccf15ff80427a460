// Stand-in for the host type software.bernie.geckolib.renderer.GeoArmorRenderer (skeleton; members come from the callers).
package software.bernie.geckolib.renderer;

public class GeoArmorRenderer<T> {
}
