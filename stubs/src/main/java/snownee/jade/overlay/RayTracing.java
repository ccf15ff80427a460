// Stand-in for the host type snownee.jade.overlay.RayTracing (skeleton; members come from the callers).
package snownee.jade.overlay;

public class RayTracing {
}
