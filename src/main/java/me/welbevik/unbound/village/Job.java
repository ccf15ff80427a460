/*
 * Enumerates village professions, each pairing a string id with a supplied work-site block and a
 * work sound. The same id, under the mod namespace from ModCommon.id, forms the keys of the POI
 * type, the profession and each level's trade set, so those registry entries must use matching
 * paths.
 */
package me.welbevik.unbound.village;

import java.util.function.Supplier;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.registry.ModBlocks;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.sky.TelescopeTier;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.item.trading.TradeSet;
import net.minecraft.world.level.block.Block;

/**
 * The five village professions, each with its work site block, work sound, and the registry keys of its POI type,
 * profession and per-level trade sets.
 */
public enum Job {
    /**
     * The lambda defers the refractor telescope lookup until site() is called rather than running
     * it when the enum loads.
     */
    ASTRONOMER("astronomer",
            () -> ModBlocks.telescope(TelescopeTier.REFRACTOR).get(), ModSounds.of("act.village.astronomer")),
    ROCKET_ENGINEER("rocket_engineer",
            ModBlocks.DRAFTING_TABLE, ModSounds.of("act.village.rocket")),
    FUEL_TECHNICIAN("fuel_technician",
            ModBlocks.REFINERY, ModSounds.of("act.village.fuel")),
    POWER_ENGINEER("power_engineer",
            ModBlocks.CHARGING_STATION, ModSounds.of("act.village.power")),
    HYDROPONIST("hydroponist",
            ModBlocks.HYDROPONICS, ModSounds.of("act.village.hydro"));

    /**
     * Count of trade levels; trades(int) builds a key for any level it is given without checking
     * it against this count.
     */
    public static final int LEVELS = 5;

    private final String id;
    private final Supplier<? extends Block> site;
    private final SoundEvent sound;

    Job(String id, Supplier<? extends Block> site, SoundEvent sound) {
        this.id = id;
        this.site = site;
        this.sound = sound;
    }

    public String id() {
        return id;
    }

    /**
     * Calls the supplier on every call instead of caching the block.
     */
    public Block site() {
        return site.get();
    }

    public SoundEvent sound() {
        return sound;
    }

    /**
     * The POI type and the profession share one path and differ only in registry.
     */
    public ResourceKey<PoiType> poi() {
        return ResourceKey.create(Registries.POINT_OF_INTEREST_TYPE, ModCommon.id(id));
    }

    public ResourceKey<VillagerProfession> profession() {
        return ResourceKey.create(Registries.VILLAGER_PROFESSION, ModCommon.id(id));
    }

    /** The trade set for one level, at {@code <id>/level_<level>}. */
    public ResourceKey<TradeSet> trades(int level) {
        // For HYDROPONIST at level 2 the path is hydroponist/level_2 in the mod namespace.
        return ResourceKey.create(Registries.TRADE_SET, ModCommon.id(id + "/level_" + level));
    }
}
