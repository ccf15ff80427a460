// Stand-in for the host type software.bernie.geckolib.animatable.GeoAnimatable (skeleton; members come from the callers).
package software.bernie.geckolib.animatable;

public class GeoAnimatable {
}
