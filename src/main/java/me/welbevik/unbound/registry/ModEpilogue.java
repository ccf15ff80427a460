/*
 * Registers three blocks, their items and one block entity type, storing them in static fields
 * that stay null until the register methods run. registerEntities reads PRISM_THRESHOLD inside its
 * factory, so registerBlocks must come first. Two of the blocks share the fixed properties. The
 * third uses ordinary breakable properties.
 */
package me.welbevik.unbound.registry;

import java.util.function.Supplier;

import me.welbevik.unbound.block.epilogue.LightBasinBlock;
import me.welbevik.unbound.block.epilogue.PrismThresholdBlock;
import me.welbevik.unbound.block.epilogue.PrismThresholdBlockEntity;

import net.minecraft.world.level.block.Block;

public final class ModEpilogue {
    private ModEpilogue() {}

    public static Supplier<PrismThresholdBlock> PRISM_THRESHOLD;
    public static Supplier<LightBasinBlock> LIGHT_BASIN;
    public static Supplier<Block> WHOLE_LIGHT;

    public static Supplier<net.minecraft.world.level.block.entity.BlockEntityType<
            PrismThresholdBlockEntity>> THRESHOLD_ENTITY;

    /** Неразрушимые и неподвижные свойства, без добычи и без спавна мобов. */
    private static net.minecraft.world.level.block.state.BlockBehaviour.Properties fixed(
            net.minecraft.world.level.material.MapColor color) {
        // A hardness of -1 makes the block unbreakable by players, and 3,600,000 blast resistance
        // resists explosions. Blocks with these properties are immovable, drop nothing and never
        // allow mob spawns.
        return net.minecraft.world.level.block.state.BlockBehaviour.Properties.of()
                .mapColor(color).strength(-1f, 3_600_000f)
                .sound(net.minecraft.world.level.block.SoundType.AMETHYST)
                .pushReaction(net.minecraft.world.level.material.PushReaction.IMMOVEABLE)
                .noLootTable()
                .isValidSpawn((s, g, p, t) -> false);
    }

    static void registerBlocks() {
        // The threshold glows at light level 7, dimmer than the basin's 14.
        PRISM_THRESHOLD = ModBlocks.BLOCKS.register("prism_threshold",
                key -> new PrismThresholdBlock(
                        fixed(net.minecraft.world.level.material.MapColor.COLOR_PURPLE)
                                .lightLevel(state -> 7).setId(key)));
        // Each item goes in the WORLDS tab with 0 as the last argument, passed through unchanged.
        ModItems.registerBlockItem("prism_threshold", PRISM_THRESHOLD,
                ModTab.WORLDS, 0);

        LIGHT_BASIN = ModBlocks.BLOCKS.register("light_basin",
                key -> new LightBasinBlock(
                        fixed(net.minecraft.world.level.material.MapColor.GOLD)
                                .lightLevel(state -> 14).setId(key)));
        ModItems.registerBlockItem("light_basin", LIGHT_BASIN, ModTab.WORLDS, 0);

        // Unlike the two blocks above, this one does not use fixed. It can be mined at hardness
        // 1.5 and keeps the default loot table.
        WHOLE_LIGHT = ModBlocks.BLOCKS.register("whole_light",
                key -> new Block(net.minecraft.world.level.block.state.BlockBehaviour.Properties.of()
                        .mapColor(net.minecraft.world.level.material.MapColor.QUARTZ)
                        .strength(1.5f, 6f)
                        .sound(net.minecraft.world.level.block.SoundType.AMETHYST)
                        .lightLevel(state -> 15).setId(key)));
        ModItems.registerBlockItem("whole_light", WHOLE_LIGHT, ModTab.WORLDS, 0);
    }

    static void registerEntities() {
        // The type is valid only on the prism threshold block. Its supplier is called when this
        // factory runs, so PRISM_THRESHOLD must already be set.
        THRESHOLD_ENTITY = ModBlockEntities.BLOCK_ENTITIES.register("prism_threshold",
                key -> new net.minecraft.world.level.block.entity.BlockEntityType<>(
                        PrismThresholdBlockEntity::new,
                        java.util.Set.of(PRISM_THRESHOLD.get())));
    }
}
