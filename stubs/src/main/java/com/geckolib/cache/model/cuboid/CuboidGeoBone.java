// Stand-in for GeckoLib's com.geckolib.cache.model.cuboid.CuboidGeoBone: a bone made of cubes.
package com.geckolib.cache.model.cuboid;

import com.geckolib.cache.model.GeoBone;

import org.jspecify.annotations.Nullable;

public class CuboidGeoBone extends GeoBone {
    public final GeoCube[] cubes;

    public CuboidGeoBone(@Nullable GeoBone parent, String name, float pivotX, float pivotY, float pivotZ,
            float baseRotX, float baseRotY, float baseRotZ, GeoCube[] cubes) {
        super(parent, name, pivotX, pivotY, pivotZ, baseRotX, baseRotY, baseRotZ);
        this.cubes = cubes;
    }
}
