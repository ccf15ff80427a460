// Stand-in for GeckoLib's com.geckolib.cache.model.cuboid.GeoCube: a cube's faces with its pivot and rotation.
package com.geckolib.cache.model.cuboid;

import com.geckolib.cache.model.GeoQuad;

import net.minecraft.world.phys.Vec3;

public record GeoCube(GeoQuad[] quads, Vec3 pivot, Vec3 rotation) {
}
