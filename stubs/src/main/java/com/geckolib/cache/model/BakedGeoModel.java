// Stand-in for GeckoLib's com.geckolib.cache.model.BakedGeoModel: a baked model's bone tree with a lookup by bone name.
package com.geckolib.cache.model;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

public record BakedGeoModel(List<GeoBone> topLevelBones) {
    public Supplier<Map<String, GeoBone>> boneLookup() {
        return () -> {
            Map<String, GeoBone> bones = new LinkedHashMap<>();
            for (GeoBone bone : topLevelBones) collect(bone, bones);
            return Collections.unmodifiableMap(bones);
        };
    }

    private static void collect(GeoBone bone, Map<String, GeoBone> bones) {
        bones.put(bone.name(), bone);
        for (GeoBone child : bone.children()) collect(child, bones);
    }
}
