// Stand-in for the host type software.bernie.geckolib.cache.object.GeoBone (skeleton; members come from the callers).
package software.bernie.geckolib.cache.object;

public class GeoBone {
}
