package me.welbevik.unbound.village;

import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.List;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.mixin.StructureTemplatePoolAccessor;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;

/**
 * Adds the mod's Earth buildings into the vanilla village house pools. The extension happens directly on the pool
 * instances (see {@link StructureTemplatePoolAccessor}): appending to the raw weighted template list and to the
 * runtime template list, where an entry of weight 3 is added three times. Idempotent: a pool that already holds the
 * mod's entries is left alone.
 */
public final class EarthVillages {
    private static final List<String> STYLES = List.of("plains", "desert", "savanna", "snowy", "taiga");
    private static final List<String> BUILDINGS = List.of("observatory", "workshop", "fuel_depot", "power_house", "greenhouse");
    private static final int WEIGHT = 3;

    private EarthVillages() {}

    public static void extend(RegistryAccess access) {
        var pools = access.lookupOrThrow(Registries.TEMPLATE_POOL);
        for (var style : STYLES) {
            // A missing pool is skipped without a warning.
            var pool = pools.getValue(Identifier.withDefaultNamespace("village/" + style + "/houses"));
            if (pool != null) extend(pool, style);
        }
    }

    private static void extend(StructureTemplatePool pool, String style) {
        var accessor = (StructureTemplatePoolAccessor) pool;
        // The marker is this mod's namespace plus "village/earth/<style>/". Any raw entry whose
        // element text contains it means this pool was already extended.
        var marker = ModCommon.id("village/earth/" + style + "/").toString();
        if (accessor.getRawTemplates().stream()
                .anyMatch(e -> e.getFirst().toString().contains(marker))) {
            return; // already extended
        }
        // A new list is built and set back, rather than appending to the accessor's list in place.
        var raw = new ArrayList<>(accessor.getRawTemplates());
        for (var building : BUILDINGS) {
            // Each element is a rigid legacy piece at marker + building, for example
            // ".../village/earth/plains/observatory".
            StructurePoolElement element = StructurePoolElement.legacy(marker + building)
                    .apply(StructureTemplatePool.Projection.RIGID);
            raw.add(Pair.of(element, WEIGHT));
            // The runtime list holds one copy per weight unit, so random picks follow WEIGHT. Each
            // pool grows by 5 × 3 = 15 templates.
            for (var i = 0; i < WEIGHT; i++) accessor.getTemplates().add(element);
        }
        // Set only after all buildings are added, so the raw and runtime lists stay in step.
        accessor.setRawTemplates(raw);
        ModCommon.LOGGER.debug("Earth village houses added to village/{}/houses: {} entries, pool now {} templates",
                style, BUILDINGS.size(), accessor.getTemplates().size());
    }
}
