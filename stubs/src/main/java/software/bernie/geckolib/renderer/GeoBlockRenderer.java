// Stand-in for the host type software.bernie.geckolib.renderer.GeoBlockRenderer (skeleton; members come from the callers).
package software.bernie.geckolib.renderer;

public class GeoBlockRenderer<T> {
}
