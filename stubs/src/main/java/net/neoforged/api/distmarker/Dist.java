// Stand-in for the host type net.neoforged.api.distmarker.Dist (skeleton; members come from the callers).
package net.neoforged.api.distmarker;

public class Dist {
}
