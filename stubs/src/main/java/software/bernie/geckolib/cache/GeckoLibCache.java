// Stand-in for older GeckoLib's software.bernie.geckolib.cache.GeckoLibCache: the baked models by id.
package software.bernie.geckolib.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

import software.bernie.geckolib.cache.object.BakedGeoModel;

public final class GeckoLibCache {
    private static final Map<Identifier, BakedGeoModel> BAKED_MODELS = new ConcurrentHashMap<>();

    private GeckoLibCache() {
    }

    public static Map<Identifier, BakedGeoModel> getBakedModels() {
        return BAKED_MODELS;
    }
}
