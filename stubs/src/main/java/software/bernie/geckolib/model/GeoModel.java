// Stand-in for the host type software.bernie.geckolib.model.GeoModel (skeleton; members come from the callers).
package software.bernie.geckolib.model;

public class GeoModel<T> {
}
