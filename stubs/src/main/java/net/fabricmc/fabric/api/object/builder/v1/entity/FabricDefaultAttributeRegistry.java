// Stand-in for Fabric API's net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry: keeps each entity type's default attributes.
package net.fabricmc.fabric.api.object.builder.v1.entity;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;

public final class FabricDefaultAttributeRegistry {
    private static final Map<EntityType<?>, AttributeSupplier.Builder> REGISTERED = new LinkedHashMap<>();

    /// The type's entities start with these attributes, as Fabric hands them to the game's defaults.
    public static void register(EntityType<? extends LivingEntity> type, AttributeSupplier.Builder builder) {
        REGISTERED.put(type, builder);
        DefaultAttributes.put(type, builder.build());
    }

    public static Map<EntityType<?>, AttributeSupplier.Builder> registered() {
        return Collections.unmodifiableMap(REGISTERED);
    }
}
