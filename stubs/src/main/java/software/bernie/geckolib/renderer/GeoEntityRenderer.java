// Stand-in for the host type software.bernie.geckolib.renderer.GeoEntityRenderer (skeleton; members come from the callers).
package software.bernie.geckolib.renderer;

public class GeoEntityRenderer<T> {
}
