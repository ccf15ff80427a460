// Stand-in for the host type com.geckolib.cache.model.cuboid.CuboidGeoBone (skeleton; members come from the callers).
package com.geckolib.cache.model.cuboid;

public class CuboidGeoBone {
}
