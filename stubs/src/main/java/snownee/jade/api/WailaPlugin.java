// Stand-in for the host type snownee.jade.api.WailaPlugin (skeleton; members come from the callers).
package snownee.jade.api;

public @interface WailaPlugin {
}
