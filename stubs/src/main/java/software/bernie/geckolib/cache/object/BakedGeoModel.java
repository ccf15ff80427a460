// Stand-in for older GeckoLib's software.bernie.geckolib.cache.object.BakedGeoModel: a baked model's top-level bones.
package software.bernie.geckolib.cache.object;

import java.util.List;

public record BakedGeoModel(List<GeoBone> topLevelBones) {
}
