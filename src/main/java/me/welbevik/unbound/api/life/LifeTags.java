/*
 * Builds the block, entity type and item tag keys the life systems read, each with an id from
 * ModCommon.id, so an addon's data can add its own entries to them.
 */
package me.welbevik.unbound.api.life;

import me.welbevik.unbound.ModCommon;

import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

/**
 * The tags the life systems read, so an addon places its own things among them.
 */
public final class LifeTags {
    private LifeTags() {
    }

    /** Things air stops at. */
    public static final TagKey<Block> AIRTIGHT = block("airtight");

    public static final TagKey<Block> NEEDS_AIR = block("needs_air");

    public static final TagKey<Block> MAGNETIC = block("magnetic");

    public static final TagKey<EntityType<?>> ACID_IMMUNE = TagKey.create(
            Registries.ENTITY_TYPE, ModCommon.id("acid_immune"));

    public static final TagKey<Item> PRESSURE_BOUND = TagKey.create(
            Registries.ITEM, ModCommon.id("pressure_bound"));

    public static final TagKey<Item> HYDROUS_MINERALS = TagKey.create(
            Registries.ITEM, ModCommon.id("hydrous_minerals"));

    /**
     * Shared helper for the three block tags only. The entity type and item tags call
     * TagKey.create directly, because each needs its own registry.
     */
    private static TagKey<Block> block(String id) {
        return TagKey.create(Registries.BLOCK, ModCommon.id(id));
    }
}
