// Stand-in for GeckoLib's com.geckolib.cache.GeckoLibResources: the baked models, stored and looked up by id.
package com.geckolib.cache;

import com.geckolib.cache.model.BakedGeoModel;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

public final class GeckoLibResources {
    private static final BakedModels BAKED_MODELS = new BakedModels();

    public static BakedModels getBakedModels() {
        return BAKED_MODELS;
    }

    public static final class BakedModels {
        private static final BakedGeoModel EMPTY = new BakedGeoModel(List.of());
        private final Map<Identifier, BakedGeoModel> models = new ConcurrentHashMap<>();

        // A model that was never baked has no bones.
        public BakedGeoModel getModel(Identifier id) {
            return models.getOrDefault(id, EMPTY);
        }
    }
}
