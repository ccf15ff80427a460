/*
 * Gathers every registrar the mod declares into one unmodifiable list, so code that works on all
 * of them can iterate ALL instead of naming each owning class.
 */
package me.welbevik.unbound.registry;

import java.util.List;

/**
 * The one place that knows which registrars exist.
 */
public final class ModRegistries {

    private ModRegistries() {
    }

    /**
     * Reading each field here initializes its owning class, so that class's static registrations
     * run when ALL is first built.
     */
    public static final List<Registrar<?>> ALL = List.of(
            ModComponents.COMPONENTS,
            ModFluids.FLUIDS,
            ModBlocks.BLOCKS,
            ModEntities.ENTITIES,
            ModSounds.SOUNDS,
            ModEffects.EFFECTS,
            ModItems.ITEMS,
            ModBlockEntities.BLOCK_ENTITIES,
            ModMenus.MENUS,
            ModVillagers.POI_TYPES,
            ModVillagers.PROFESSIONS,
            ModVillagers.TYPES,
            ModAttributes.ATTRIBUTES,
            ModParticles.PARTICLES,
            ModDensityFunctions.TYPES,
            ModSpace.CONDITIONS,
            ModSpace.PLACEMENTS,
            ModSpace.FEATURES,
            ModStructures.TYPES,
            ModStructures.PIECES,
            ModRecipes.TYPES,
            ModRecipes.SERIALIZERS
    );
}
