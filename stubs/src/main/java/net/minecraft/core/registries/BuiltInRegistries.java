// Stand-in for Minecraft's net.minecraft.core.registries.BuiltInRegistries: the static registries, filled by whoever registers into them.
package net.minecraft.core.registries;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.attribute.EnvironmentAttribute;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.entity.npc.villager.VillagerType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.material.condition.MaterialCondition;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.placement.PlacementModifier;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.material.Fluid;
import org.jspecify.annotations.Nullable;

public final class BuiltInRegistries {
    public static final Registry<Registry<?>> REGISTRY =
            new Registry<>(ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("root")));
    public static final Registry<Block> BLOCK = add(Registries.BLOCK, "air");
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = add(Registries.BLOCK_ENTITY_TYPE);
    public static final Registry<DataComponentType<?>> DATA_COMPONENT_TYPE = add(Registries.DATA_COMPONENT_TYPE);
    public static final Registry<MapCodec<? extends DensityFunction>> DENSITY_FUNCTION_TYPE = add(Registries.DENSITY_FUNCTION_TYPE);
    /**
     * Gets no default id in this stub, unlike the game, where the entity type registry is a
     * defaulted one that falls back to pig for an unknown id.
     */
    public static final Registry<EntityType<?>> ENTITY_TYPE = add(Registries.ENTITY_TYPE);
    public static final Registry<EnvironmentAttribute<?>> ENVIRONMENT_ATTRIBUTE = add(Registries.ENVIRONMENT_ATTRIBUTE);
    public static final Registry<MapCodec<? extends Feature>> FEATURE_TYPE = add(Registries.FEATURE_TYPE);
    public static final Registry<Fluid> FLUID = add(Registries.FLUID, "empty");
    public static final Registry<Item> ITEM = add(Registries.ITEM, "air");
    public static final Registry<MapCodec<? extends MaterialCondition>> MATERIAL_CONDITION_TYPE = add(Registries.MATERIAL_CONDITION_TYPE);
    public static final Registry<MenuType<?>> MENU = add(Registries.MENU);
    public static final Registry<MobEffect> MOB_EFFECT = add(Registries.MOB_EFFECT);
    public static final Registry<ParticleType<?>> PARTICLE_TYPE = add(Registries.PARTICLE_TYPE);
    public static final Registry<MapCodec<? extends PlacementModifier>> PLACEMENT_MODIFIER_TYPE = add(Registries.PLACEMENT_MODIFIER_TYPE);
    public static final Registry<PoiType> POINT_OF_INTEREST_TYPE = add(Registries.POINT_OF_INTEREST_TYPE);
    public static final Registry<RecipeSerializer<?>> RECIPE_SERIALIZER = add(Registries.RECIPE_SERIALIZER);
    public static final Registry<RecipeType<?>> RECIPE_TYPE = add(Registries.RECIPE_TYPE);
    public static final Registry<SoundEvent> SOUND_EVENT = add(Registries.SOUND_EVENT);
    public static final Registry<StructurePieceType> STRUCTURE_PIECE = add(Registries.STRUCTURE_PIECE);
    public static final Registry<StructureType<?>> STRUCTURE_TYPE = add(Registries.STRUCTURE_TYPE);
    public static final Registry<VillagerProfession> VILLAGER_PROFESSION = add(Registries.VILLAGER_PROFESSION);
    public static final Registry<VillagerType> VILLAGER_TYPE = add(Registries.VILLAGER_TYPE);
    public static final Registry<Attribute> ATTRIBUTE = add(Registries.ATTRIBUTE);
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = add(Registries.CREATIVE_MODE_TAB);

    private static <T> Registry<T> add(ResourceKey<? extends Registry<T>> key) {
        return add(key, null);
    }

    private static <T> Registry<T> add(ResourceKey<? extends Registry<T>> key, @Nullable String defaultId) {
        Registry<T> registry = new Registry<>(key, defaultId == null ? null : Identifier.withDefaultNamespace(defaultId));
        Registry.register(REGISTRY, key.identifier(), registry);
        return registry;
    }
}
